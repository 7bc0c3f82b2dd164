/*
 * Maps preference keys to the objects that SettingsManager builds and passes this registry to.
 */
package app.preferences;

import java.util.HashMap;

public class PrefsRegistry {

    public HashMap<String,Object> items = new HashMap<String, Object>();

}
