/*
 * Stores contrast as a float from 38 to 178 and shows it as a 0 to 100 percent level that moves in
 * steps of 5. getLevel and setLevel convert between the two, and activate and toggle change the
 * level through setLevel. The item's menu action is set to the no-op action.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.menu.MenuNavigator;
import app.settings.prefs.FloatPreference;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigiupdater.R;

public class ContrastPref extends FloatPreference {

    public ContrastPref(SharedPreferences p, PrefsRegistry r) {
        super(p, "contrastBrightnessPref", r, R.string.settings_contrast);
        this.action = MenuNavigator.NO_OP_ACTION;
        // The default of 108 is level 50, since (108 - 38) / 140 = 0.5.
        setDefaultValue(108f);
        saveFloat(preferences.getFloat("contrastBrightnessPref", 108f));
        saveFloat(preferences.getFloat(key, defaultValue));
    }

    @Override
    public boolean activate(boolean cycle) {
        int n = getLevel() + 5;

        boolean changed = true;
        // Above 100, cycling wraps to 0. Otherwise the level clamps at 100 and returns false.
        if(n > 100) {
            if(cycle) {
                n = 0;
            } else {
                n=100;
                changed = false;
            }
        }
        setLevel(n);
        return changed;
    }

    public int getLevel() {
        // Example: a stored 73 gives round(100 * 35 / 140) = 25.
        return Math.round(100 * ((getValue() - 38f) / 140));
    }

    public final void setLevel(int n) {
        // Rounds to the nearest multiple of 5: 62 gives round(12.4) = 12, and 12 * 10 / 2 = 60.
        if (n > 1){
            n = Math.round(((n * 2f) / 10)) * 10 / 2;
        }
        else if (n < 1) {
            n = 0;
        }
        // Level 0 stores 38 and level 100 stores 178.
        saveFloat((n / 100f) * 140f + 38f);
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return new LocalizedString(getLevel() + "%");
    }

    @Override
    public boolean toggle(boolean cycle) {
        int n = getLevel() - 5;
        boolean changed = true;
        // Below 0, cycling wraps to 100. Otherwise the level clamps at 0 and returns false.
        if (n < 0) {
            if(cycle){
                n=100;
            } else {
                n = 0;
                changed = false;
            }
        }
        setLevel(n);
        return changed;
    }
}
