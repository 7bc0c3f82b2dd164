/*
 * An ImageView subclass that only adds two public fields, a charging flag and a short level that
 * starts at -1, and draws nothing of its own.
 */
package com.tallavia.prodigi.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryView extends ImageView {
    public boolean charging;
    public short level = -1;

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
