/*
 * Serializable display record: an id, a one-byte type, identifying strings, and the padSCID and
 * ctlSCID strings.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;

public class PreferencesDisplay implements Serializable
{
	public int id;
	public byte type;
	public String mac;
	public String code;
	public String name;
	public String model;
	public String tag;
	public String manufacturer;
	
	public String padSCID;
	public String ctlSCID;
	
}
