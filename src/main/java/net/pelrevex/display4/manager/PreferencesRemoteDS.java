/*
 * Serializable remote device record with identifying strings, two configuration blobs each paired
 * with an int id, and a concurrent map of displays.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesRemoteDS implements Serializable
{
	public int id;
	public String mac;
	public String code;
	public String name;
	public String model;
	public String tag;
	public String manufacturer;
	
	public int conf_remotedsman_id;
	public byte[] conf_remotedsman;
	
	public int conf_remotedsnoman_id;
	public byte[] conf_remotedsnoman;
	
	public ConcurrentHashMap<Integer,PreferencesDisplay> displays;
	
	
	/**
	 * Creates the display map empty so that new instances never hold a null map.
	 */
	public PreferencesRemoteDS()
	{
		displays = new ConcurrentHashMap<>();
	}
}
