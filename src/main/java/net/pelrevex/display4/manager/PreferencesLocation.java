/*
 * Serializable location record with identity, version and access fields, plus three configuration
 * blobs, each paired with an int id. It also holds five concurrent integer-keyed maps: fixtures,
 * remote devices, controllers, sensor pads and request log entries. No serialVersionUID is
 * declared, so the JVM derives one from the class shape, and changing the fields changes it.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesLocation implements Serializable
{
	public int id;
	public String key;
	public String code;
	public int version;
	public int version_curr;
	public long version_date;
	
	public String name;
	public String address;
	
	public int access;
	/**
	 * Starts at -1 on a new instance; a deserialized instance keeps its stored value.
	 */
	public int nextNewSensorPadID = -1;
	
	public int conf_remoteds_id;
	public byte[] conf_remoteds;
	
	public int conf_controllerman_id;
	public byte[] conf_controllerman;
	
	public int conf_controllernoman_id;
	public byte[] conf_controllernoman;	

	public ConcurrentHashMap<Integer,PreferencesFixture> fixtures;
	public ConcurrentHashMap<Integer,PreferencesRemoteDS> remoteds;
	public ConcurrentHashMap<Integer,PreferencesController> controllers;
	public ConcurrentHashMap<Integer,PreferencesSensorPad> sensorpads;
	public ConcurrentHashMap<Integer,PreferencesRequestLog> requestlog;
	
	/**
	 * All five maps start empty and non-null here. Deserialization skips this constructor and
	 * restores the maps from the stream.
	 */
	public PreferencesLocation()
	{
		fixtures =  new ConcurrentHashMap<Integer,PreferencesFixture>();
		remoteds = new ConcurrentHashMap<Integer,PreferencesRemoteDS>();
		controllers =  new ConcurrentHashMap<Integer,PreferencesController>();
		sensorpads =  new ConcurrentHashMap<Integer,PreferencesSensorPad>();
		requestlog = new ConcurrentHashMap<Integer,PreferencesRequestLog>();
	}
}
