/*
 * Wraps a list of banner items and forwards label, message, description, state and selection calls
 * to the item at selectedIndex.
 */
package app.banner.item;

import java.util.ArrayList;
import java.util.List;

public class CompositeBannerItem extends BannerItem {

    /** List of BannerItem that combined together. */
    public List<BannerItem> items;

    /** Index of currently selected BannerItem */
    public int selectedIndex = 0;

    /**
     * The list starts empty. Every method except onSelected calls items.get(selectedIndex) without
     * a size check, so they need a non-empty list and a selectedIndex within range.
     */
    public CompositeBannerItem() {
        items = new ArrayList<>();
    }

    @Override
    public void onSelected(boolean interrupt) {
        if (items != null && items.size() > 0) {
            items.get(selectedIndex).onSelected(interrupt);
        }
    }

    @Override
    public String getLabel() {
        if (items != null) {
            // Returns the composite's own title when it holds two or more items, and the single
            // child's label when it holds one. "Error" is returned only when items is null.
            if(items.size()>1)
                return title;
            else
                return items.get(selectedIndex).getLabel();
        } else
            return "Error";
    }

    @Override
    public String getMessage(int state) {
        if (items != null)
            return items.get(selectedIndex).getMessage(state);
        else
            return new String();
    }

    @Override
    public String getDescription(int direction) {
        if (items != null)
            return items.get(selectedIndex).getDescription(direction);
        else
            return null;
    }

    @Override
    public boolean applyState(int direction, boolean firstLetter, boolean firstTime) {
        if (items != null)
            return items.get(selectedIndex).applyState(direction, firstLetter, firstTime);
        else
            return false;
    }
}
