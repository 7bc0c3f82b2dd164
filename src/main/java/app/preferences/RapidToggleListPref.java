/*
 * A comma-list preference stored under "rapidToggleList". It is registered in
 * CommaListPref.instances under that key.
 */
package app.preferences;

import android.content.SharedPreferences;

public class RapidToggleListPref extends CommaListPref {

    public RapidToggleListPref(SharedPreferences p, PrefsRegistry r) {
        super(p, r, "rapidToggleList", "app_rapid_toggle_list.txt");
    }
}
