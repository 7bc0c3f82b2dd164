package app.preferences;

import app.menu2.MenuItem;
import app.speech.verbosity.LocalizedString;

/**
 * A menu item backed by a list of entries that can be removed and, if allowed, reordered.
 */
public interface ConfigurableList extends MenuItem {
    Iterable<LocalizedString> getEntries();

    boolean isReorderable();

    void remove(int index);
}
