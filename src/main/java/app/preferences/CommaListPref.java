/*
 * A string preference that holds a comma-separated list. Each instance registers itself in a
 * static map by its key. getItems splits the stored text and drops empty entries.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.settings.prefs2.StringPref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CommaListPref extends StringPref {

    /**
     * A later instance with the same key replaces the earlier one in this map.
     */
    public static final Map<String, CommaListPref> instances = new HashMap<>();

    static final Pattern RECENT_PATTERN = Pattern.compile("\\d+_([\\w.]+)\\.apk(,?)");

    public CommaListPref(SharedPreferences p, PrefsRegistry r, String key, String defaultResourceName) {
        super(p, key, r);
        instances.put(key, this);
    }

    public List<String> getItems() {
        List<String> list=null;
        if(getValue() != null){
            list = new ArrayList(Arrays.asList(getValue().split(",")));
        }
        // A null stored value gives null, not an empty list.
        if(list == null) {
            return null;
        }
        Iterator<String> i = list.iterator();
        // Removes empty pieces. Example: ",a,,b" splits to ["", "a", "", "b"] and comes back as
        // [a, b].
        while (i.hasNext()) {
            String s = i.next();
            if(s == null || s.isEmpty()) {
                i.remove();
            }
        }

        return list;
    }

}
