/*
 * Keeps the active row fixed under a locator frame and scrolls the items beneath it, instead of
 * moving a selection down the list. Here panOffset is the number of rows above the locator.
 * getMinPanOffset, getMaxVisibleRows and getHeaderCount all return panOffset, so setPanOffset
 * leaves it unchanged; only setBannerMode sets it, together with padding headers and footers that
 * let the first and last items reach the locator. Clicks are rerouted through this class, so the
 * position reported is the row under the locator, not the row touched. initList must run once the
 * parent holds R.id.menu_locator.
 */
package com.tallavia.prodigi.common.menu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.menu.MenuParentTouchListener;
import app.menu.MenuTouchListener;
import app.menu2.MenuItem;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.ui.themes.ThemeUtils;

import c.c.b.a.display.ColorHelper;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.ArrayList;

/**
 * Menu list that keeps a fixed locator frame and scrolls the items under it.
 * See {@link #initList()} for differences in setup.
 */
public class MenuListViewAccessible extends MenuListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Example: a 200 px row gives 200 / 13 = 15 px by integer division.
     */
    public final static int STROKE_WIDTH = MenuView.ROW_HEIGHT / 13;


    /**
     * Padding views that setBannerMode adds, kept so it can later remove exactly those.
     */
    public ArrayList<View> footerViews = new ArrayList<View>();
    /**
     * Leading padding rows; they are built with createFooterView too, so they look the same as the
     * trailing ones.
     */
    public ArrayList<View> headerViews = new ArrayList<View>();
    public ImageView locatorView;
    public int headerViewCount;
    /**
     * Y at ACTION_DOWN; onTouchEvent compares later moves against it to detect a drag.
     */
    public float lastTouchY;
    public boolean dragging;
    public AdapterView.OnItemClickListener userClickListener;
    public AdapterView.OnItemLongClickListener userLongClickListener;

    public MenuListViewAccessible(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuListViewAccessible(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLeadingRows() {
        return panOffset;
    }

    @Override
    public int getMinPanOffset() {
        return panOffset;
    }

    @Override
    public int getMaxVisibleRows() {
        return panOffset;
    }

    /**
     * ListView uses this value as the limit for one arrow-key scroll, so a key press moves at most
     * one row.
     */
    @Override
    public int getMaxScrollAmount() {
        return MenuView.ROW_HEIGHT;
    }

    @Override
    public int getHeaderCount() {
        return panOffset;
    }


    @Override
    public void applyColorTheme(ColorScheme colorScheme) {
        final float metricsDensity = CommonApplication.resourceHelper.getDisplayMetrics().density;
        // A 20 dp radius converted to pixels; the eight values give each of the four corners an x
        // and a y radius.
        final float radius = 20 * metricsDensity;
        RoundRectShape rr = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);

        ShapeDrawable bkg = new ShapeDrawable(rr);

        final Paint p = bkg.getPaint();
        p.setColor(ColorHelper.evaluateColor(colorScheme));

        bottomGradient = bkg;

        final GradientDrawable locatorBg = (GradientDrawable) locatorView.getDrawable();
        // mutate gives this drawable its own state, so the stroke does not change other views that
        // share the same drawable resource.
        locatorBg.mutate();
        locatorBg.setStroke(STROKE_WIDTH, ThemeUtils.getSelectedColor());
    }

    @Override
    public boolean isPanningEnabled() {
        return true;
    }

    @Override
    public void initList() {
        // Must come first, because setBannerMode and applyColorTheme below both dereference
        // locatorView.
        locatorView = ((ViewGroup) getParent()).findViewById(R.id.menu_locator);
        setBannerMode(BannerMode.REGULAR);
        // A friction of 3, far above the platform default, makes flings stop almost at once, so
        // scrolling moves row by row.
        setFriction(3f);
        applyColorTheme((ColorScheme) ColorHelper.currentColorScheme());
        setItemsCanFocus(true);
        setAccessibilityDelegate(new AccessibilityEventFilter(this));
    }

    @Override
    public MenuTouchListener createTouchListener() {
        return new MenuParentTouchListener(this);
    }

    @Override
    public boolean hasSelectableItems() {
        return true;
    }

    @Override
    public boolean handleTabPan() {
        int position = getTopVisiblePosition();
        // Uses the same end bound as the parent, but scrolls the content up one row instead of
        // moving the offset. Example: a 200 px row scrolls over 2.0 × 200 = 400 ms.
        if (position + panOffset < getAdapter().getCount() - 1 - extraRowCount) {
            smoothScrollBy(MenuView.ROW_HEIGHT, (int) (PANNING_FACTOR * MenuView.ROW_HEIGHT));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void cancelPendingCallbacks() {
        uiHandler.removeCallbacksAndMessages(null);
        // Also drops focus, so no focused row lingers once pending work is cancelled.
        clearFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores the tapped row: the reported adapter position is top visible plus panOffset.
        // Example: top 3, panOffset 1 gives 4, and MenuView subtracts the header count (1) to get
        // item 3.
        position = getTopVisiblePosition() + panOffset;
        id = getAdapter().getItemId(position);
        userClickListener.onItemClick(parent, view, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rewrites the position the same way as onItemClick, so a long press also acts on the row
        // under the locator.
        position = getTopVisiblePosition() + panOffset;
        id = getAdapter().getItemId(position);
        return userLongClickListener.onItemLongClick(parent, view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with dragging cleared, so only movement within the current
                // gesture counts.
                lastTouchY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // No dragging gesture allowed
                    return true;
                } else if (Math.abs(event.getY() - lastTouchY) > MenuView.ROW_HEIGHT) {
                    dragging = true;
                    // The move is passed on as ACTION_UP, so the superclass ends the touch here;
                    // later moves and the real up are swallowed.
                    event.setAction(MotionEvent.ACTION_UP);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean selectEntry(MenuItem item) {
        return getItemAdapter().setSelectedItem(item, false);
    }

    @Override
    public void clearEntry(MenuItem item) {
        // Always keep selection on.
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Stores the caller's listener and registers this object in its place, so every click goes
        // through onItemClick above.
        userClickListener = listener;
        super.setOnItemClickListener(this);
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        userLongClickListener = listener;
        super.setOnItemLongClickListener(this);
    }

    @Override
    public void setBannerMode(MenuListView.BannerMode mode) {
        switch (mode) {
            case REGULAR:
            case BUTTON_BANNER:
                // REGULAR and BUTTON_BANNER set the same counts: one header row above the locator
                // and two padding rows below.
                headerViewCount = 1;
                extraRowCount = 2;
                panOffset = 1;

                final android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locatorView.getLayoutParams();
                // Here the stroke sits outside the row. Example: a 200 px row and a 15 px stroke
                // give height 230 and topMargin 185.
                params.height = MenuView.ROW_HEIGHT + 2 * STROKE_WIDTH;
                params.topMargin = panOffset * MenuView.ROW_HEIGHT - STROKE_WIDTH;
                locatorView.setLayoutParams(params);
                break;
            case INPUT:
                headerViewCount = 0;
                extraRowCount = 3;
                panOffset = 0;
                updateLocatorPosition();
                break;
            case TWO_LINE_TITLE:
                extraRowCount = 1;
                headerViewCount = 1;
                panOffset = 1;
                updateLocatorPosition();
                break;
            case TWO_LINE_TITLE_BUTTON_BANNER:
                headerViewCount = 0;
                extraRowCount = 2;
                panOffset = 0;
                updateLocatorPosition();
                break;
        }

        // These loops add or remove views at the end until each list matches its count, so a
        // repeated call with the same mode changes nothing.
        while (headerViewCount > headerViews.size()) {
            View footer = createFooterView();
            headerViews.add(footer);
            addHeaderView(footer);
        }
        while (headerViewCount < headerViews.size()) {
            removeHeaderView(headerViews.remove(headerViews.size() - 1));
        }

        while (extraRowCount > footerViews.size()) {
            View footer = createFooterView();
            footerViews.add(footer);
            addFooterView(footer);
        }

        while (extraRowCount < footerViews.size()) {
            removeFooterView(footerViews.remove(footerViews.size() - 1));
        }
    }

    public final void updateLocatorPosition() {
        final android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locatorView.getLayoutParams();
        // Unlike REGULAR, the locator here is exactly one row high. Example: panOffset 1 and a 200
        // px row put its top 200 px down, over the second visible row.
        params.height = MenuView.ROW_HEIGHT;
        params.topMargin = panOffset * MenuView.ROW_HEIGHT;
        locatorView.setLayoutParams(params);
    }
}
