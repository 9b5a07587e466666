/*
 * Caches one SharedPreferences instance and one editor per preferences name in a static map, so
 * every caller gets the same object for the same name. getInstance goes through a synchronized
 * lookup. putString stages values in the shared editor, which callers must commit or apply
 * themselves.
 */
package fun.calrania.android.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

public final class PrefsCache {

    /**
     * Keyed by name only; the context passed on the first request for a name is the one used.
     */
    private static HashMap<String, PrefsCache> instances = new HashMap<>();

    public SharedPreferences.Editor editor;

    public SharedPreferences preferences;

    public static PrefsCache getInstance(Context context, String name) {
        return getOrCreate(context, name);
    }

    private static synchronized PrefsCache getOrCreate(Context context, String name) {
        PrefsCache prefsCache = instances.get(name);
        if (prefsCache == null) {
            prefsCache = new PrefsCache(context, name);
            instances.put(name, prefsCache);
        }
        return prefsCache;
    }

    private PrefsCache(Context context, String name) {
        // Prefers the application context, then a wrapper's base context, then the given context.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null && (context instanceof ContextWrapper)) {
            applicationContext = ((ContextWrapper) context).getBaseContext();
        }
        if (applicationContext != null) {
            context = applicationContext;
        }
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // One editor per name is created up front and reused, so puts from all callers accumulate
        // in it.
        this.editor = this.preferences.edit();
    }

    /**
     * Only stages the value in the editor and never commits or applies it. An empty key or null
     * preferences is silently ignored.
     */
    public final PrefsCache putString(String key, String value) {
        if (!(this.preferences == null || TextUtils.isEmpty(key))) {
            if (this.editor == null) {
                this.editor = this.preferences.edit();
            }
            this.editor.putString(key, value);
        }
        return this;
    }
}
