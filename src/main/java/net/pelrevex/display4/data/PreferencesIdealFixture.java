/*
 * Serializable record of one fixture entry inside PreferencesIdeal.fixtures: id, code,
 * description, name and an Integer-keyed map of PreferencesIdealDisplay entries, created empty.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesIdealFixture implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public String code;

	public String description;

	public String name;

	public ConcurrentHashMap<Integer, PreferencesIdealDisplay> displays = new ConcurrentHashMap<Integer, PreferencesIdealDisplay>();
}
