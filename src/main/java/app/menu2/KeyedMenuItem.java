/*
 * Action menu item whose equality and hash depend only on tag, so two items with the same tag but
 * different titles are equal.
 */
package app.menu2;

import app.speech.verbosity.LocalizedString;

public class KeyedMenuItem extends ActionMenuItem {

    public final String tag;
    
    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof KeyedMenuItem)) {
            return false;
        }
        
        final KeyedMenuItem item = (KeyedMenuItem) obj;
        // tag must be non-null here and in hashCode; using only tag in both keeps them consistent
        // for maps and sets.
        return tag.equals(item.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    public KeyedMenuItem(final LocalizedString title, final String tag) {
        super(title);
        this.tag = tag;
    }
}
