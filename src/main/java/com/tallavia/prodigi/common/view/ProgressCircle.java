/*
 * A ProgressBar drawn as a ring: its indeterminate spinner drawable is chosen from the theme
 * colour and clipped to the band between an inner and an outer circle. onSizeChanged computes the
 * centre and radii that onDraw uses, and the software layer lets the two saveLayer passes
 * composite with SRC_OUT and SRC_IN. A repeating task plays a tick sound while the view is visible
 * and shown; it is scheduled with 2000 and 1500 and cancelled when the view is hidden or detached.
 */
package com.tallavia.prodigi.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import app.ui.themes.ThemeUtils;
import app.preferences.SettingsManager;
import app.support.RepeatingTask;
import app.support.SoundPlayer;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

public class ProgressCircle extends ProgressBar {
    public final Paint circlePaint = new Paint();
    public final Point center = new Point();
    /**
     * Both radii stay 0 until a size change arrives while the view is visible; with both at 0 the
     * ring mask is empty and the spinner is not drawn.
     */
    public int innerRadius;
    public int outerRadius;
    public final Paint srcInPaint = new Paint();
    public final Paint srcOutPaint = new Paint();
    public final RepeatingTask visibilityTimer;

    public ProgressCircle(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.circlePaint.setAntiAlias(true);
        applyThemeDrawable();
        this.srcOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        this.srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Software layer, so the saveLayer and PorterDuff compositing
        // in onDraw are drawn in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.visibilityTimer = new RepeatingTask() {
            @Override
            public void run() {
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.TICK);
            }
        };
    }

    public boolean isVisibleState() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Maps the theme's selected colour to a progress drawable, falling back to the red one for any
     * colour not listed; the whole method does nothing until SettingsManager is initialized, so
     * the current drawable stays.
     */
    public void applyThemeDrawable() {
        if (SettingsManager.isInitialized()) {
            int newProgressDrawable;
            switch (ThemeUtils.getSelectedColor()) {
                case Color.BLUE:
                    newProgressDrawable = R.drawable.hw_progress_bar_blue;
                    break;
                case -16728065:
                    newProgressDrawable = R.drawable.hw_progress_bar_light_blue;
                    break;
                case Color.GREEN:
                    newProgressDrawable = R.drawable.hw_progress_bar_green;
                    break;
                case -940800:
                    newProgressDrawable = R.drawable.hw_progress_bar_hw_orange;
                    break;
                case Color.YELLOW:
                    newProgressDrawable = R.drawable.hw_progress_bar_yellow;
                    break;
                case -6283024:
                    newProgressDrawable = R.drawable.hw_progress_bar_purple;
                    break;
                default:
                    newProgressDrawable = R.drawable.hw_progress_bar_red;
                    break;
            }
            Drawable newDrawable = CommonApplication.resourceHelper.getDrawable(newProgressDrawable);
            Drawable oldDrawable = getIndeterminateDrawable();
            // Copies the previous drawable's bounds, so the swap keeps the spinner's size and
            // position until the next layout.
            if (oldDrawable != null) {
                newDrawable.setBounds(oldDrawable.getBounds());
            }
            setIndeterminateDrawable(newDrawable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelled before detaching, so the tick sound does not keep playing for a view that has
        // left the window.
        this.visibilityTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // Cut the inner circle out of the outer one and clip the spinner to the resulting ring
        canvas.drawCircle(this.center.x, this.center.y, this.innerRadius, this.circlePaint);
        // This first layer is composited back with SRC_OUT, so on restore only the part outside
        // the inner circle just drawn survives, and that circle itself is erased from the base.
        canvas.saveLayer(this.center.x - this.outerRadius, this.center.y - this.outerRadius, this.center.x + this.outerRadius, this.center.y + this.outerRadius, this.srcOutPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawCircle(this.center.x, this.center.y, this.outerRadius, this.circlePaint);
        // The second layer uses SRC_IN, so the spinner drawn into it survives only where the outer
        // circle covers the first layer.
        canvas.saveLayer(this.center.x - this.outerRadius, this.center.y - this.outerRadius, this.center.x + this.outerRadius, this.center.y + this.outerRadius, this.srcInPaint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The restores pair with the two saveLayer calls in reverse order: first the spinner is
        // masked to the outer circle, then that result has the inner circle cut out of it.
        canvas.restore();
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes that arrive while the view is not visible are ignored, and the previous geometry
        // stays in place.
        if (isVisibleState()) {
            // Example: a 200 x 100 view gives a diameter of 100, an outer radius of 50, an inner
            // radius of 30 and a centre at (100, 50), so the ring is 20 pixels wide.
            double diameter = Math.min(w, h);
            this.outerRadius = (int) (diameter * 0.5d);
            this.innerRadius = (int) (diameter * 0.3d);
            this.center.x = w / 2;
            this.center.y = h / 2;
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The timer is cancelled whenever the view is hidden or not shown, and in
        // onDetachedFromWindow.
        if (!isVisibleState()) {
            this.visibilityTimer.cancel();
            return;
        }
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // visible view inside a hidden parent gets no ticks.
        if (isShown() && SettingsManager.isInitialized()) {
            this.visibilityTimer.schedule(2000, 1500);
        } else {
            this.visibilityTimer.cancel();
        }
    }
}
