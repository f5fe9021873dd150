/*
 * Serializable record of one fixture: id, code and name, plus three Integer-keyed maps of its
 * displays, DS displays and scheduled entries.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesFixture implements Serializable {

    private static final long serialVersionUID = 2L;

    public int id;

    public String code;

    public String name;

    /**
     * The maps start empty, never null, on new instances; ConcurrentHashMap rejects null keys and
     * values with NullPointerException.
     */
    public ConcurrentHashMap<Integer, PreferencesDisplay> displays = new ConcurrentHashMap<Integer, PreferencesDisplay>();

    public ConcurrentHashMap<Integer, PreferencesDisplayDS> displayds = new ConcurrentHashMap<Integer, PreferencesDisplayDS>();

    public ConcurrentHashMap<Integer, PreferencesScheduled> scheduled = new ConcurrentHashMap<Integer, PreferencesScheduled>();
}
