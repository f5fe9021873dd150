/*
 * Serializable scheduled-device record holding its own id and a display id, identifying strings
 * including sku, and a one-byte type.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesScheduled implements Serializable
{
	private static final long serialVersionUID = 2L;

	public int id;
	public int displayid;

	public String mac;
	public String code;
	public String name;
	public String model;
	public String tag;
	public String sku;
	public String manufacturer;
	
	public byte type;
	
}
