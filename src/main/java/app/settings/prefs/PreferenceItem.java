/*
 * Common base for menu items backed by one SharedPreferences key. The constructor records the
 * store and key, then registers the item under its key unless the registry is null or already
 * holds that key, so the first item built for a key is the one kept. Two items are equal when
 * their type and key match, and hashCode uses the same pair.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.menu2.BaseMenuItem;
import app.menu2.MenuType;
import app.preferences.PrefsRegistry;
import app.settings.prefs2.ValueSource;

import java.util.Objects;

public abstract class PreferenceItem<T> extends BaseMenuItem implements ValueSource {

	public SharedPreferences preferences;
	public String key;

	public PreferenceItem(SharedPreferences settings, String key, PrefsRegistry registry, int titleId) {
		super(titleId, null);
		this.preferences = settings;
		this.key = key;
		if (registry != null && !registry.items.containsKey(key)) {
			registry.items.put(key, this);
		}
	}
	
	@Override
	public MenuType getType() {
		return MenuType.ITEM;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof PreferenceItem<?>)) {
			return false;
		}
		PreferenceItem<?> other = (PreferenceItem<?>) obj;
		return getType() == other.getType() && Objects.equals(key, other.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, getType());
	}

	@Override
	public boolean isChecked() {
		return false;
	}
}
