/*
 * Backs a menu list with MenuItem objects, letting each item create and bind its own view. View
 * types follow the MenuType ordinal, so recycled views return to items of the same type. Each
 * bound view gets an accessibility delegate that, on focus, anchors the navigator on that item and
 * records the position in the shared MenuFocusState.
 */
package app.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;

import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.preferences.SettingsManager;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    public static final String TAG = MenuAdapter.class.getName();
    public final ArrayList<MenuItem> items;
    public final LayoutInflater inflater;
    public final Context context;
    /**
     * Must be set before any row gains accessibility focus, since the delegate reads it without a
     * null check.
     */
    public MenuFocusState focusState;
    public boolean focusOnSelect;
    public MenuItem selectedItem;
    public MenuAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
    }

    /**
     * Returns true only when a different item is stored, compared by reference, so callers can
     * tell whether the selection actually changed.
     */
    public boolean setSelectedItem(MenuItem selectedItem, boolean focusOnSelect) {
        if (this.selectedItem != selectedItem) {
            this.selectedItem = selectedItem;
            this.focusOnSelect = focusOnSelect;
            return true;
        } else {
            return false;
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return MenuType.values().length;
    }

    public int getItemViewType(int i) {
        // getViewTypeCount equals the number of MenuType values, so each ordinal returned here
        // falls within the range the list expects.
        return this.items.get(i).getType().ordinal();
    }

    public View getView(final int position, View convertView, ViewGroup group) {
        final MenuItem item = this.items.get(position);
        View retView = convertView;
        if (convertView == null) {
            // A recycled view is reused as is, because the list only hands back views of the same
            // type; bindView then refreshes its content.
            retView = item.createView(this.context, this.inflater, group);
        }

        // A new delegate is set on every bind, so it captures this position and item rather than
        // those from the view's earlier use.
        retView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean dispatchPopulateAccessibilityEvent(
                    View view,
                    AccessibilityEvent accessibilityEvent) {
                if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    MenuFocusState focusState = MenuAdapter.this.focusState;
                    focusState.controller.setAnchor(item.getParent(), item, position);
                    // The scroll action runs with the previously focused position before the new
                    // one is stored; -1 means there was no earlier focus, so the scroll is
                    // skipped.
                    if (focusState.focusedPosition != -1) {
                        MenuNavigator.SCROLL_ACTION.performAction(focusState.controller, null, focusState.focusedPosition);
                    }

                    focusState.focusedPosition = position;
                }

                return super.dispatchPopulateAccessibilityEvent(view, accessibilityEvent);
            }
        });
        // The parent group is cast to MenuTouchProvider, so the list hosting this adapter has to
        // implement it.
        item.bindView(
                retView,
                SettingsManager.getInstance().colorScheme.getSelectedScheme(),
                item.equals(this.selectedItem),
                this.focusOnSelect, (MenuTouchProvider) group);
        return retView;
    }
}
