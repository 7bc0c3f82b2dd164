/*
 * A value key that pairs a name with a locale. Equality and hashing both come from the two fields,
 * so two keys with equal names and equal locales match in hash-based collections. Either field may
 * be null.
 */
package app.update;

import java.io.Serializable;
import java.util.Locale;

/**
 * Allows multiple keys for a locale
 */
public class LocaleKey implements Serializable {

    /**
     * Name property
     */
    public String name;
    /**
     * Locale property
     */
    public Locale locale;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a LocaleKey.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocaleKey other = (LocaleKey) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (locale == null) {
            if (other.locale != null) {
                return false;
            }
        } else if (!locale.equals(other.locale)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0; for example, with both fields null the result is 31*(31*1+0)+0 =
        // 961.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((locale == null) ? 0 : locale.hashCode());
        return result;
    }
}
