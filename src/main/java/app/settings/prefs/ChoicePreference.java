/*
 * Base for settings picked from a localized list, with the chosen position stored as an int.
 * Subclasses fill the list in populateItems, which runs inside this constructor before any
 * subclass constructor body, so it must not use fields the subclass sets there. activate steps
 * forward and toggle steps back, wrapping or clamping at the ends, and refresh rebuilds the list.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.preferences.ConfigurableList;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;

public abstract class ChoicePreference extends DefaultIntPreference implements ConfigurableList {

	public ArrayList<LocalizedString> items = new ArrayList<LocalizedString>();
	public boolean wrapAround = false;
	
	public ChoicePreference(SharedPreferences settings, String key,
			PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
    	populateItems(items);
    	// The default is already known here because DefaultIntPreference assigned it earlier in
    	// construction. A stored index past the list, for example 5 with three items, is reset
    	// through saveValue, so any subclass override of it runs during construction.
    	if (getLastIndex() < getValue()) {
    		restoreDefault();
    	}
	}
	
	public abstract void populateItems(ArrayList<LocalizedString> items);

	@Override
	public Iterable<LocalizedString> getEntries() {
		return items;
	}

	@Override
	public boolean activate(boolean isPressed) {
		boolean changed = true;
		// A press forces wrapping even when wrapAround is off. With three items at index 2,
		// wrapping gives 0; without wrapping the index stays 2, nothing is saved and false is
		// returned.
		boolean wrap = isPressed || wrapAround;
		int newIndex = getValue() + 1;
		// past the last entry: wrap to the first or stay on the last
		if (getLastIndex() < newIndex) {
			newIndex = wrap ? 0 : getLastIndex();
		}
		changed = getValue() != newIndex;
		if (changed) {
			saveValue(newIndex);
		}
		return changed;
	}

	@Override
	public boolean toggle(boolean isPressed) {
		boolean changed = true;
		boolean wrap = isPressed || wrapAround;
		int newIndex = getValue() - 1;
		if (newIndex < 0) {
			newIndex = wrap ? getLastIndex() : 0;
		}
		changed = getValue() != newIndex;
		if (changed) {
			saveValue(newIndex);
		}
		return changed;
	}

	public int getLastIndex() {
		return items.size() - 1;
	}

	@Override
	public LocalizedString getCurrentTitle() {
		return items.get(getValue());
	}

	@Override
	public void refresh() {
		super.refresh();
		items.clear();
    	populateItems(items);
	}
	
	@Override
	public void select(int index) {
		saveValue(index);
	}

	@Override
	public boolean isAlwaysSpoken() {
		return false;
	}

}
