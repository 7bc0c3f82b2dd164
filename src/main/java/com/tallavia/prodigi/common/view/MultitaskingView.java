/*
 * Draws a thick stroked rectangle outline, in the theme's selected colour, around the left half of
 * the raw screen.
 */
package com.tallavia.prodigi.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.ui.themes.ThemeUtils;
import c.c.b.a.display.ScreenInfo;

public class MultitaskingView extends View {
    public Paint paint;

    public MultitaskingView(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.paint = new Paint();
        this.paint.setColor(ThemeUtils.getSelectedColor());
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(15.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left edge at -1 pushes that side's stroke partly off the canvas, and the right edge
        // is half the raw width by integer division, so a width of 1080 gives 540.
        canvas.drawRect(-1.0f, 0.0f, ScreenInfo.rawScreenWidth / 2, ScreenInfo.rawScreenHeight, this.paint);
    }
}
