/*
 * Serializable device record with id, mac, code, name, model, tag and manufacturer, plus a
 * concurrent integer-keyed display map that each new instance creates empty.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesRemoteDS implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int id;
	public String mac;
	public String code;
	public String name;
	public String model;
	public String tag;
	public String manufacturer;

	public ConcurrentHashMap<Integer,PreferencesDisplay> displays = new ConcurrentHashMap<Integer, PreferencesDisplay>();
}
