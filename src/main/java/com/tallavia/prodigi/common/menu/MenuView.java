/*
 * Shows one menu page: a title, a subtitle and a MenuListView whose adapter it fills from a
 * MenuContainer. showPage copies the visible items into the adapter, and applyColors restyles the
 * views and the list from the selected color scheme. The click handlers subtract the list's header
 * count to turn adapter positions into item indexes before passing items to the navigator held as
 * itemListener.
 */
package com.tallavia.prodigi.common.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.menu.MenuAdapter;
import app.menu.MenuNavigator;
import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference.ColorScheme;

import c.c.b.a.display.ColorHelper;
import c.c.b.a.display.ScreenInfo;

import java.util.Collection;

/**
 * A container to display a menu page in the UI.
 */
public class MenuView extends RelativeLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Read once when the class loads; list rows, padding rows and the locator are sized from it.
     * Example: a 1000 px screen gives 200 px rows.
     */
    public final static int ROW_HEIGHT = ScreenInfo.rawScreenHeight / 5;
    public TextView titleView;
    public TextView subtitleView;

    public MenuListView listView;

    public ItemActionListener itemListener;

    public interface ItemActionListener {
    }

    public MenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getTopRowIndex() {
        return listView.getTopVisiblePosition() - listView.getHeaderCount();
    }

    public void refreshItemView(int index) {
        // Converts the item index to an adapter position. Example: with 1 header, item 2 is
        // position 3, and if positions 2 to 5 are visible, child 1 is rebound in place; rows off
        // screen are skipped.
        index = listView.getHeaderCount() + index;

        final int first = listView.getFirstVisiblePosition();
        final int last = listView.getLastVisiblePosition();

        if (index >= first && last >= index) {
            final View child = listView.getChildAt(index - first);
            listView.getAdapter().getView(index, child, listView);
        }
    }

    public void applyColors() {

        final ColorScheme schemeItem = SettingsManager.getInstance().colorScheme.getSelectedScheme();
        // Text uses menuBackground and the root background uses menuText, the reverse of what the
        // field names suggest.
        final int fgColor = schemeItem.menuBackground;
        final int bkColor = schemeItem.menuText;

        int color = (int) ColorHelper.evaluator.evaluate(0.2f, bkColor, fgColor);
        titleView.setTextColor(fgColor);
        titleView.setBackgroundColor(color);
        subtitleView.setTextColor(fgColor);
        subtitleView.setBackgroundColor(color);

        listView.applyColorTheme(schemeItem);

        final MenuAdapter adapter = listView.getItemAdapter();
        // notifyDataSetChanged runs only when the adapter has rows.
        if (adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        }

        getRootView().setBackgroundColor(bkColor);
    }

    public void showPage(MenuContainer container) {
        container.invalidate();

        final MenuAdapter adapter = listView.getItemAdapter();
        final Collection<MenuItem> items = container.getItems();
        // The adapter's list is replaced in place, so indexes reported later count within this
        // filtered list, not within the container.
        adapter.items.clear();
        // Only visible items are shown
        for (MenuItem item : items) {
            if (item.isVisible()) {
                adapter.items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        final MenuItem item = (MenuItem) listView.getAdapter().getItem(index);
        // Padding rows are added without data, so their adapter item is null and clicks on them
        // are ignored.
        if (item != null) {
            ((MenuNavigator) itemListener).onItemSelected(item, index - listView.getHeaderCount());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        boolean consumed = false;
        final MenuItem item = (MenuItem) listView.getAdapter().getItem(index);
        if (item != null) {
            final int position = index - listView.getHeaderCount();
            final MenuNavigator navigator = (MenuNavigator) itemListener;
            // Nothing happens while the navigator is locked or the item has no override action;
            // the long press is then reported as not handled.
            if (!navigator.locked) {
                if (item.getOverrideAction() != null) {
                    item.getOverrideAction().performAction(navigator, item, position);
                    consumed = true;
                }
            }
        }
        return consumed;
    }
}
