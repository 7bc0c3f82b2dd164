/*
 * Colour-scheme preference variant that stores the chosen index and then passes a colour value to
 * the DordaNor link object, when one is available.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.dordanor.DordaNorAdapter;
import app.dordanor.DordaNorFactory;
import app.preferences.PrefsRegistry;

public class ColorMenuPreference extends ColorSchemePreference {

	public ColorMenuPreference(SharedPreferences settings, PrefsRegistry registry) {
		super(settings, registry);
	}

	@Override
	public void saveValue(int index) {
		SharedPreferences.Editor settingsEditor = preferences.edit();
		settingsEditor.putInt(key, index);
		settingsEditor.commit();
		
		// Only the value sent is shifted; the stored index stays as chosen. For example, 1 stays
		// 1, 2 becomes 0 and 5 becomes 3.
		if (index >= 2) index -= 2;
	    DordaNorAdapter dordaNorAdapter = DordaNorFactory.getInstance();
	    if (dordaNorAdapter != null) {
	        // the link object's setMenuColors is called by reflection
	        try {
	            dordaNorAdapter.dordaNor.getClass().getMethod("setMenuColors", int.class).invoke(dordaNorAdapter.dordaNor, index);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
}
