/*
 * Int preference under a fixed key, kept out of the registry, that falls back to 0 when nothing is
 * stored.
 */
package app.settings.prefs2;

import android.content.SharedPreferences;

public class ButtonBannerPref extends IntPref {

    public ButtonBannerPref(SharedPreferences prefs) {
        super(prefs, "buttonBannerListPref", null);
        value = 0;
    }
}
