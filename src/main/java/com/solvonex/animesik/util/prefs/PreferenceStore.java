/*
 * Wraps the default SharedPreferences with an object cache so JSON values are decoded by Gson only
 * when the cache lacks them. The preferences and the cache are static, so every instance shares
 * them, whichever Context it holds. Reads go through get, which uses the cache or falls back to
 * loadObject. putObject writes the JSON and caches the object, and a change listener drops cached
 * entries for keys changed in the file.
 */
package com.solvonex.animesik.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import com.solvonex.animesik.R;

import java.util.HashMap;

public class PreferenceStore {
    protected static SharedPreferences preferences;
    protected static HashMap<String, Object> cache;
    /**
     * Kept in a static field because SharedPreferences holds its listeners only weakly, so a
     * listener without a strong reference could be collected.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener DROP_CACHED = (prefs, key) -> {
        if (cache != null) cache.remove(key);
    };
    protected Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * A cached value of another class is reloaded and replaces the cache entry. Null results are
     * not cached, so a missing key is reread from the file on every call.
     */
    public <T> T get(String name, Class<T> cls) {
        T t;
        Object obj = getCache().get(name);
        if (obj == null) {
            t = loadObject(name, cls);
        } else if (!cls.isInstance(obj)) {
            t = loadObject(name, cls);
        } else {
            return (T) obj;
        }
        if (t != null) {
            getCache().put(name, t);
        }
        return t;
    }

    public String getString(String name) {
        return get(name, String.class);
    }

    public String[] getAllowedLanguages() {
        return context.getResources().getStringArray(R.array.AllowedLanguageCodes);
    }

    public <T> T loadObject(String name, Class<T> cls) {
        // A key written as a raw long, int or boolean makes SharedPreferences.getString throw
        // ClassCastException here.
        return new Gson().fromJson(getPreferences().getString(name, ""), cls);
    }

    public SharedPreferences getPreferences() {
        if (preferences == null) {
            // Uses the Context of whichever instance first reaches here, and the listener is
            // registered only once.
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A key written or removed straight in the file is read from it again.
            preferences.registerOnSharedPreferenceChangeListener(DROP_CACHED);
        }
        return preferences;
    }

    protected HashMap<String, Object> getCache() {
        if (cache == null) {
            cache = new HashMap<>();
        }
        return cache;
    }

    public void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * The live object is cached, not a copy, so mutating it later changes what get returns until
     * the next putObject. A null object throws NullPointerException before anything is written.
     */
    public void putObject(String name, Object object) {
        getPreferences().edit().putString(name, new Gson().toJson(object, object.getClass())).apply();
        getCache().put(name, object);
    }
}
