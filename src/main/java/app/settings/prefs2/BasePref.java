package app.settings.prefs2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;

/**
 * The class holds a preferences handle for subclasses; nothing here opens an editor.
 */
@SuppressLint("CommitPrefEdits")
public abstract class BasePref<T> implements ValueSource<T> {
    public final SharedPreferences prefs;
    public T value;
    public final String key;

    /**
     * Registers this preference under key unless the key is already taken, so the first instance
     * wins; a null registry skips registration.
     */
    public BasePref(SharedPreferences prefs, String key, PrefsRegistry registry) {
        this.prefs = prefs;
        this.key = key;

        if (registry != null && !registry.items.containsKey(key)) {
            registry.items.put(key, this);
        }
    }
}
