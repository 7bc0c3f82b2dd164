/*
 * Holds a current and a default JSON settings root and finds which one contains a key, checking
 * the current root first.
 */
package app.settings.store;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsHolder {

    public JSONObject currentRoot = null;
    public JSONObject defaultRoot = null;

    public SettingsHolder() {
    }

    public final JSONObject findObjectWithKey(String key) throws JSONException {

        if (currentRoot != null) {
            try {
                // JSONObject.get throws on a missing key rather than returning null, so a miss
                // here is caught and the default root is tried next.
                if (currentRoot.get(key) != null) {
                    return currentRoot;
                }
            } catch (JSONException e) {
            }

        }


        // A miss in the default root throws out of the method. Null is returned only when the
        // current root lacks the key and no default root is set.
        if (defaultRoot != null && defaultRoot.get(key) != null) {
            return defaultRoot;
        }

        return null;
    }

}
