/*
 * An ImageView whose isSelected always returns false; loading the class also reads
 * AccessibilityFlags.enabled.
 */
package com.tallavia.prodigi.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.ui.events.AccessibilityFlags;

public class StartSplitScreenButton extends ImageView {
    static {
        boolean flag = AccessibilityFlags.enabled;
    }

    public StartSplitScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Never reported as selected
    @Override
    public boolean isSelected() {
        return false;
    }
}
