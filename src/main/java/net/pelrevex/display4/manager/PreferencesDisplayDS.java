/*
 * Serializable record pairing its own id with a display id, plus mac, code, name, model, tag and
 * manufacturer.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;

public class PreferencesDisplayDS implements Serializable
{
	public int id;
	public int displayid;
	public String mac;
	public String code;
	public String name;
	public String model;
	public String tag;
	public String manufacturer;
}
