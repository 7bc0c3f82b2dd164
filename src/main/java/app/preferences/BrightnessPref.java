/*
 * Stores brightness as a float and shows it as a 0 to 100 percent level that moves in steps of 5.
 * getLevel and setLevel convert between the level and the stored float, which runs from 0.3 to
 * about 1.7. activate raises the level and toggle lowers it, and both save through setLevel.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.settings.prefs.FloatPreference;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigiupdater.R;

public class BrightnessPref extends FloatPreference {

    public BrightnessPref(SharedPreferences p, PrefsRegistry r) {
        super(p, "colorBrightnessPref", r, R.string.settings_brightness);
        // The default of 1 is level 50, since (1 - 0.3) / 1.4 = 0.5.
        setDefaultValue(1f);
        saveFloat(preferences.getFloat("colorBrightnessPref", 1f));
        saveFloat(preferences.getFloat(key, defaultValue));
    }

    @Override
    public boolean activate(boolean cycle) {
        int n = getLevel() + 5;

        boolean changed = true;
        // Above 100, cycling wraps to 0. Otherwise the level clamps at 100 and returns false, so a
        // press at 100 reports no change.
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

    public int getLevel(){
        // Example: a stored 1.0 gives round(100 * 0.7 / 1.4) = 50.
        return Math.round(100 * ((getValue() - .3f) / 1.4000001f));
    }

    public final void setLevel(int n) {
        if (n > 1){
            // Rounds to the nearest multiple of 5 in integer arithmetic: 47 gives round(9.4) = 9,
            // and 9 * 10 / 2 = 45. A level of exactly 1 passes through unchanged.
            n = Math.round(((n * 2f) / 10)) * 10 / 2;
        }
        else if (n < 1) {
            n = 0;
        }
        // Level 0 stores 0.3 and level 100 stores about 1.7.
        saveFloat((n / 100f) * 1.4000001f  + .3f);
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return new LocalizedString(getLevel() + "%");
    }

    @Override
    public boolean toggle(boolean cycle) {
        int n = getLevel() - 5;
        boolean changed = true;
        // Below 0, the level clamps to 0 whatever cycle is, and the call returns false.
        if (n < 0) {
            n = 0;
            changed = false;
        }
        setLevel(n);
        return changed;
    }
}
