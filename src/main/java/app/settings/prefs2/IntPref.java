package app.settings.prefs2;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;

public class IntPref extends BasePref<Integer> {

    public IntPref(SharedPreferences prefs, String key, PrefsRegistry registry) {
        super(prefs, key, null);
    }

    @Override
    public Integer getValue() {
        // Reads storage on every call, with value as the default; value is unboxed, so it must be
        // non-null before this runs.
        return prefs.getInt(key, value);
    }
}
