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
    public final String key2;

    /**
     * Registers this preference under key2 unless the key is already taken, so the first instance
     * wins; a null registry skips registration.
     */
    public BasePref(SharedPreferences prefs, String key2, PrefsRegistry registry) {
        this.prefs = prefs;
        this.key2 = key2;

        if (registry != null && !registry.items.containsKey(key2)) {
            registry.items.put(key2, this);
        }
    }
}
