/*
 * Static helpers read and write typed values in two private SharedPreferences files, answering
 * from the in-memory caches when they can. A getter falls back to the file when its cache lacks
 * the key; a setter returns true without writing when its cache already holds an equal value,
 * otherwise it writes, updates the cache and commits synchronously, returning the commit result.
 * Every method catches any exception, prints it and returns the default, null or false. Objects
 * are kept as Base64 strings made by Base64Serializer under keys of the primary file.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLog;

/**
 * Reads and writes shared preferences through per-type caches held in memory. Each cache is filled
 * on the first read of a stored key and updated on every write; the secondary file has its own cache.
 */
public class PreferenceStore {

    /**
     * Name of the primary file; it is public and not final, so changing it redirects later file
     * reads, while values already cached stay in use.
     */
    public static String prefsName = "RTFPreferences";
    public static String secondaryPrefsName = "RTFPreferences2";

    private static final ConcurrentHashMap<String, Long> longCache = new ConcurrentHashMap<String, Long>();
    private static final ConcurrentHashMap<String, String> stringCache= new ConcurrentHashMap<String, String>();
    private static final ConcurrentHashMap<String, Object> objectCache= new ConcurrentHashMap<String, Object>();
    private static final ConcurrentHashMap<String, Integer> intCache= new ConcurrentHashMap<String, Integer>();
    private static final ConcurrentHashMap<String, Boolean> boolCache= new ConcurrentHashMap<String, Boolean>();
    private static final ConcurrentHashMap<String, String> secondaryStringCache= new ConcurrentHashMap<String, String>();

    /**
     * Only the primary file is emptied; the secondary file keeps its keys, but its cache is
     * dropped so later secondary reads reload them from that file.
     */
    public static boolean clearAll(Context context) {
        try {
            longCache.clear();
            stringCache.clear();
            objectCache.clear();
            intCache.clear();
            boolCache.clear();
            secondaryStringCache.clear();
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            boolean ok = editor.commit();
            // Clearing again after the commit drops any value that a read running meanwhile cached
            // from the file before it was emptied.
            longCache.clear();
            stringCache.clear();
            objectCache.clear();
            intCache.clear();
            boolCache.clear();
            secondaryStringCache.clear();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean getBoolean(String key, Context context, boolean def) {
        try {
            // A cached value wins over the file, so edits made to the file by other code are not
            // seen once a key is cached.
            if (boolCache.containsKey(key)) {
                return boolCache.get(key);
            };

            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // An absent key's default is not cached, so a later putBoolean with that same value
            // still writes the key.
            Boolean val = prefs.getBoolean(key, def);
            if (prefs.contains(key)) {
                boolCache.put(key, val);
            }
            return val;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static int getInt(String key, Context context, int def) {
        try {
            if (intCache.containsKey(key)) {
                return intCache.get(key);
            }

            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // A key stored as another type makes getInt throw ClassCastException; the catch below
            // turns that into def.
            Integer val = prefs.getInt(key, def);
            if (prefs.contains(key)) {
                intCache.put(key, val);
            }
            return val;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static Long getLong(String key, Context context, long def) {
        try {
            if (longCache.containsKey(key)) {
                return longCache.get(key);
            }

            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // Caching only stored keys means a missing key reaches the file on every call and
            // returns the caller's def, which may differ from call to call.
            Long val = prefs.getLong(key, def);
            if (prefs.contains(key)) {
                longCache.put(key, val);
            }
            return val;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String getString(String key, Context context, String def) {
        try {
            if (stringCache.containsKey(key)) {
                return stringCache.get(key);
            }

            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // For a stored key the value is non-null, which the cache needs since
            // ConcurrentHashMap rejects null values.
            String val = prefs.getString(key, def);
            if (prefs.contains(key)) {
                stringCache.put(key, val);
            }

            return val;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * This has a cache of its own, so one key in both files returns the secondary file's value.
     */
    public static String getSecondaryString(String key, Context context, String def) {
        try {
            if (secondaryStringCache.containsKey(key)) {
                return secondaryStringCache.get(key);
            }

            SharedPreferences prefs = context.getSharedPreferences(secondaryPrefsName, Context.MODE_PRIVATE);

            String val = prefs.getString(key, def);
            if (prefs.contains(key)) {
                secondaryStringCache.put(key, val);
            }

            return val;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static Object getObject(String key, Context context) {
        try {
            // The cached object is the same instance each time, so changes a caller makes to it
            // show up in later reads without being saved.
            if (objectCache.containsKey(key)) {
                return objectCache.get(key);
            }

            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            Object ret = null;
            try {
                // An absent key gives a null string, which deserialize returns as null without
                // decoding; an empty string does the same.
                ret = Base64Serializer.deserialize(prefs.getString(key, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null results, from a missing key or a failed read, are not cached, so each call
            // tries the file again.
            if (ret != null) {
                objectCache.put(key, ret);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean putObject(String key, Serializable val, Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            try {
                AppLog.log("Setting value on Preferences : " + key + ":" + val);
                // If serializing fails, the old stored string and cached value stay, and false is
                // returned.
                editor.putString(key, Base64Serializer.serialize(val));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // The cache holds the caller's own object, not a decoded copy, and is set before
            // commit, so it keeps the value even if commit returns false. A null val makes this
            // put throw, so nothing is committed and false is returned.
            objectCache.put(key, val);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean putBoolean(String key, boolean val, Context context) {
        try {
            Boolean cached = boolCache.get(key);
            // Example: after getBoolean read a stored true, putBoolean with true returns true with
            // no log and no write. Only a cached value can skip the write.
            if (cached != null && cached.equals(val)) {
                return true;
            }
            AppLog.log("Setting value on Preferences : " + key + ":" + val);
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, val);
            // The cache is updated before commit, so a failed commit still leaves the new value in
            // the cache for later reads.
            boolCache.put(key, val);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean putInt(String key, Integer val, Context context) {
        try {
            Integer cached = intCache.get(key);
            if (cached != null && cached.equals(val)) {
                return true;
            }
            AppLog.log("Setting value on Preferences : " + key + ":" + val);
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null val throws on unboxing here, before the cache changes; the catch returns
            // false and the editor is never committed.
            editor.putInt(key, val);
            intCache.put(key, val);

            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean putLong(String key, Long val, Context context) {
        try {
            Long cached = longCache.get(key);
            if (cached != null && cached.equals(val)) {
                return true;
            }
            AppLog.log("Setting value on Preferences : " + key + ":" + val);
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // As in putInt, a null val fails here on unboxing and the method returns false.
            editor.putLong(key, val);
            longCache.put(key, val);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean putString(String key, String val, Context context) {
        try {
            String cached = stringCache.get(key);
            if (cached != null && cached.equals(val)) {
                return true;
            }
            AppLog.log("Setting value on Preferences : " + key + ":" + val);

            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null val passes this call but makes the following cache put throw, so the edit is
            // dropped uncommitted and false is returned.
            editor.putString(key, val);
            stringCache.put(key, val);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean putSecondaryString(String key, String val, Context context) {
        try {
            // The check uses the secondary file's own cache, so a primary value never skips this
            // write.
            String cached = secondaryStringCache.get(key);
            if (cached != null && cached.equals(val)) {
                return true;
            }
            AppLog.log("Setting value on Preferences : " + key + ":" + val);

            SharedPreferences prefs = context.getSharedPreferences(secondaryPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The secondary file gets its own editor, and as with putString a null val ends in
            // false with nothing committed.
            editor.putString(key, val);
            secondaryStringCache.put(key, val);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
