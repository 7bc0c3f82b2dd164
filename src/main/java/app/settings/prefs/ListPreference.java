/*
 * Base for list settings that store the chosen entry's key string rather than its position.
 * Subclasses fill items in populate during construction. index caches the position of the stored
 * key and is recomputed by updateIndex whenever the value is read or saved. activate and toggle
 * move one entry forward or back, wrapping around at both ends.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.preferences.ConfigurableList;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ListPreference extends PreferenceItem<ListEntry> implements ConfigurableList {

	public int index = -1;
	public int defaultIndex = 0;
	public ArrayList<ListEntry> items;

	public ListPreference(SharedPreferences settings, String key, PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
		items = new ArrayList<ListEntry>();
		populate(items);
		// populate must add at least defaultIndex + 1 entries, or updateIndex fails with an index
		// error.
		updateIndex();
	}

	@Override
	public Iterable<LocalizedString> getEntries() {
		List<LocalizedString> values = new LinkedList<>();
		for (ListEntry item : items) {
			values.add(item.item);
		}
		return values;
	}

	public abstract void populate(ArrayList<ListEntry> items);

	@Override
	public boolean activate(boolean isPressed) {
		// Needs at least two entries. With one or none, nothing changes and false is returned.
		if (1 < items.size()) {
			saveValue(index + 1);
			return true;
		}
		return false;
	}

	public int indexOfKey(String key) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).key.equals(key)) {
				return i;
			}
		}
		// A key that is not in the list falls back to the default position, so a stored key that
		// has been removed from the list reads as the default entry.
		return defaultIndex;
	}

	@Override
	public ListEntry getValue() {
		updateIndex();
		return items.get(index);
	}

	public final void updateIndex() {
		String def = items.get(defaultIndex).key;  // if key is not found else where, default entry
		index = indexOfKey(preferences.getString(key, def));
	}


	public void setDefaultValue(ListEntry value) {
		defaultIndex = indexOfKey(value.key);
	}

	@Override
	public void select(int index) {
		saveValue(index);
	}

	/**
	 * The check is against the cached index, so selecting the current position writes nothing.
	 */
	public void saveValue(int entryIndex) {
		if (index == entryIndex) {
			return;
		}
		// calculate i mod items.size()
		// this is just i = i % items.size() within multiples of items.size() added
		int mod = items.size();
		// Example with 4 items: toggle at index 0 passes -1, and ((-1 % 4) + 4) % 4 = 3 selects
		// the last entry. Activate at 3 passes 4, which gives 0.
		int i = ((entryIndex % mod) + mod) % mod;
		String newKey = items.get(i).key;
		SharedPreferences.Editor settingsEditor = preferences.edit();
		settingsEditor.putString(key, newKey);
		settingsEditor.commit();
		updateIndex();
	}
	
	@Override
	public LocalizedString getCurrentTitle() {
		return getValue().item;
	}

	/**
	 * The cached index is not recomputed here; the next getValue does that.
	 */
	@Override
	public void refresh() {
		super.refresh();
		items.clear();
		populate(items);
	}

	@Override
	public boolean toggle(boolean isPressed) {
		if (1 < items.size()) {
			saveValue(index - 1);
			return true;
		}
		return false;
	}
}
