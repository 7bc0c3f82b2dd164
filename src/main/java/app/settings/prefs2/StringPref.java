/*
 * String preference whose getValue reads SharedPreferences on every call and falls back to the
 * value field when the key is absent. The registry goes to BasePref, which registers this under
 * its key only if that key is free.
 */
package app.settings.prefs2;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;

public class StringPref extends BasePref<String> {
    public StringPref(SharedPreferences prefs, String key, PrefsRegistry registry) {
        super(prefs, key, registry);
    }

    @Override
    public String getValue() {
        return prefs.getString(key, value);
    }
}
