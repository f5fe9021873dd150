/*
 * Caches typed values from one named SharedPreferences file, reached through TheApp's context, in
 * four per-type ConcurrentHashMaps. A get returns the cached value if there is one; otherwise it
 * reads the file with the given default and caches the result. A put updates the cache first and
 * then writes the file synchronously with commit. Every method is synchronized on the instance, so
 * a cache check-then-fill cannot interleave with a put on the same store. Caches belong to one
 * instance, so once a key is cached, changes made to the file by other code are not seen.
 */
package display.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.core.TheApp;

public class PreferenceStore {

    private String prefsName;

    /**
     * Each value type has its own map, so a key read both as int and as long is cached separately
     * in each map.
     */
    private ConcurrentHashMap<String, Long> longCache = new ConcurrentHashMap();
    private ConcurrentHashMap<String, String> stringCache = new ConcurrentHashMap();
    private ConcurrentHashMap<String, Integer> intCache = new ConcurrentHashMap();
    private ConcurrentHashMap<String, Boolean> boolCache = new ConcurrentHashMap();

    public PreferenceStore(String prefsName) {

        this.prefsName = prefsName;

    }

    synchronized public boolean getBoolean(String key, boolean defaultB) {

        // A first read of a missing key caches the default. For example, getInt("x", 0) followed
        // by getInt("x", 5) returns 0 both times.
        if (boolCache.containsKey(key)) {
            return boolCache.get(key);
        }

        Boolean returnBool = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultB);
        boolCache.put(key, returnBool);

        return returnBool;
    }

    synchronized public int getInt(String key, int defaultI) {

        if (intCache.containsKey(key)) {
            return intCache.get(key);
        }

        Integer returnInt = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultI);
        intCache.put(key, returnInt);

        return returnInt;
    }

    synchronized public long getLong(String key, long defaultL) {

        if (longCache.containsKey(key)) {
            return longCache.get(key);
        }

        Long returnLong = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, defaultL);
        longCache.put(key, returnLong);

        return returnLong;
    }

    synchronized public String getString(String key, String defaultS) {

        if (stringCache.containsKey(key)) {
            return stringCache.get(key);
        }

        String returnString = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultS);
        // ConcurrentHashMap rejects null values, so a missing key read with a null default throws
        // NullPointerException here instead of returning null.
        stringCache.put(key, returnString);

        return returnString;
    }

    synchronized public boolean putBoolean(String key, boolean value) {

        // The cache changes before the disk write, so later reads see the new value even when
        // commit returns false.
        this.boolCache.put(key, value);

        SharedPreferences.Editor edit = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

        edit.putBoolean(key, value);

        // commit writes synchronously and returns true only if the new value reached persistent
        // storage.
        return edit.commit();
    }

    synchronized public boolean putInt(String key, Integer value) {

        this.intCache.put(key, value);

        SharedPreferences.Editor edit = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

        edit.putInt(key, value);

        return edit.commit();
    }

    synchronized public boolean putLong(String key, Long value) {

        this.longCache.put(key, value);

        SharedPreferences.Editor edit = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

        edit.putLong(key, value);

        return edit.commit();
    }

    synchronized public boolean putString(String key, String value) {

        // A null value throws NullPointerException from the cache before anything is written to
        // the file.
        this.stringCache.put(key, value);

        SharedPreferences.Editor edit = TheApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

        edit.putString(key, value);

        return edit.commit();
    }

}
