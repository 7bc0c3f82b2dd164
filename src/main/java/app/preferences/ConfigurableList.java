package app.preferences;

import app.menu2.MenuItem;
import app.speech.verbosity.LocalizedString;

/**
 * A menu item backed by a list of entries, one of which is selected; an always-spoken one is voiced in silent mode too.
 */
public interface ConfigurableList extends MenuItem {
    Iterable<LocalizedString> getEntries();

    boolean isAlwaysSpoken();

    void select(int index);
}
