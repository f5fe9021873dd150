/*
 * Serializable fixture record holding an id, key, code and name. It also carries nine
 * configuration blobs, each with its own int id, and two concurrent integer-keyed maps of display
 * entries.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesFixture implements Serializable
{
	public int id;
	public String key;
	public String code;
	public String name;
	
	public int conf_manager_id;
	public byte[] conf_manager;
	
	public int conf_nomanager_id;
	public byte[] conf_nomanager;
	
	public int conf_nomanager_id_ios;
	public byte[] conf_nomanager_ios;
	
	public int conf_manager_id_ios;
	public byte[] conf_manager_ios;
	
	public int conf_standalone_id;
	public byte[] conf_standalone;
	
	public int conf_nomanager_id_bb;
	public byte[] conf_nomanager_bb;
	
	public int conf_manager_id_bb;
	public byte[] conf_manager_bb;
	
	public int conf_nomanager_id_wp;
	public byte[] conf_nomanager_wp;
	
	public int conf_manager_id_wp;
	public byte[] conf_manager_wp;
	
	public ConcurrentHashMap<Integer,PreferencesDisplay> displays;
	public ConcurrentHashMap<Integer,PreferencesDisplayDS> displayds;
	
	
	/**
	 * Both maps are created here, so a newly built fixture never has null maps. Deserialization
	 * does not run this constructor and takes the maps from the stream instead.
	 */
	public PreferencesFixture()
	{
		displays = new ConcurrentHashMap<>();
		displayds = new ConcurrentHashMap<>();
	}
}
