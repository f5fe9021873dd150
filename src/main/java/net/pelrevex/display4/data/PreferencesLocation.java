/*
 * Root serializable record of a location. It holds an id, two version ints, identifying strings,
 * an int dds and a permissions string. It also holds five Integer-keyed maps of fixtures, remote
 * DS entries, controllers, sensor pads and SKUs. serialVersionUID 2 must stay stable for saved
 * streams to load.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesLocation implements Serializable {

    private static final long serialVersionUID = 2L;

    public int id;

    public int version;

    public int version_curr;

    public String code;

    public String key;

    public String name;

    public String address;

    public int dds;

    public String permissions;

    public ConcurrentHashMap<Integer, PreferencesFixture> fixtures = new ConcurrentHashMap<Integer, PreferencesFixture>();

    public ConcurrentHashMap<Integer, PreferencesRemoteDS> remoteds = new ConcurrentHashMap<Integer, PreferencesRemoteDS>();

    public ConcurrentHashMap<Integer, PreferencesController> controllers = new ConcurrentHashMap<Integer, PreferencesController>();

    public ConcurrentHashMap<Integer, PreferencesSensorPad> sensorpads = new ConcurrentHashMap<Integer, PreferencesSensorPad>();

    public ConcurrentHashMap<Integer, PreferencesSKU> skus = new ConcurrentHashMap<Integer, PreferencesSKU>();

    /**
     * Unlike the maps, these three start null, so readers must check them; qrcampaign reuses the
     * PreferencesIdeal type.
     */
    public PreferencesIdeal ideal;

    public PreferencesQR qr;

    public PreferencesIdeal qrcampaign;
}
