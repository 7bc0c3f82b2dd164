package com.tallavia.prodigi.common.menu;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility delegate for menu lists that drops window content change events.
 */
public class AccessibilityEventFilter extends View.AccessibilityDelegate {
    public AccessibilityEventFilter(MenuListView list) {
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        // Content-change events return before they are sent; all other types are sent normally.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return;
        }
        super.sendAccessibilityEventUnchecked(host, event);
    }
}
