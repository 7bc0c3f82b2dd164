/*
 * Tints the whole screen with a coloured, non-touchable system overlay at one of five levels, held
 * in a lazily created singleton. setLevel adds the overlay window the first time it gets a
 * non-zero level and paints it with that level's colour from levelColors; a level of 0 calls hide,
 * which removes the window. filterShown records whether the overlay is attached, so the window is
 * added once and removed once. If the draw-over-apps permission is missing, setLevel opens
 * DrawOverAppsPermissionActivity from the current CommonActivity, while hide only logs a warning.
 */
package app.overlay.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.view.DrawOverAppsPermissionActivity;

import java.util.HashMap;
import java.util.Map;

public class BlueLightFilter {
    public static final String TAG = BlueLightFilter.class.getName();

    public boolean filterShown = false;

    /**
     * Alpha rises with the level: 0, 25, 51, 102 and 127 out of 255. Level 4 therefore covers the
     * screen at about half opacity (127/255 ≈ 0.5). The level 0 colour is never painted, because
     * setLevel(0) hides the overlay instead.
     */
    public static final int LEVEL_0_COLOR = Color.argb(0, 255, 255, 255);
    public static final int LEVEL_1_COLOR = Color.argb(25, 255, 125, 65);
    public static final int LEVEL_2_COLOR = Color.argb(51, 255, 120, 10);
    public static final int LEVEL_3_COLOR = Color.argb(102, 255, 140, 25);
    public static final int LEVEL_4_COLOR = Color.argb(127, 255, 131, 9);

    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;

    public final LinearLayout overlayLayout;

    public static BlueLightFilter instance;

    public static final Map<Integer, Integer> levelColors = new HashMap<>();

    static {
        levelColors.put(0, LEVEL_0_COLOR);
        levelColors.put(1, LEVEL_1_COLOR);
        levelColors.put(2, LEVEL_2_COLOR);
        levelColors.put(3, LEVEL_3_COLOR);
        levelColors.put(4, LEVEL_4_COLOR);
    }

    @SuppressLint("ClickableViewAccessibility")
    public BlueLightFilter() {
        windowManager = (WindowManager) CommonApplication.context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        // The window is twice the display size. With FLAG_LAYOUT_NO_LIMITS below, it may extend
        // past the screen edges.
        layoutParams.width = displayMetrics.widthPixels * 2;
        layoutParams.height = displayMetrics.heightPixels * 2;

        // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and key input pass through to the
        // windows underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.START;

        overlayLayout = new LinearLayout(CommonApplication.context);
    }

    public static BlueLightFilter getInstance() {
        synchronized (BlueLightFilter.class) {
            if (instance == null) {
                instance = new BlueLightFilter();
            }
            return instance;
        }
    }

    public void hide() {
        try {
            if (windowManager == null) {
                return;
            }
            if (filterShown) {
                // The flag is cleared before removeView, so it stays false even if removeView
                // throws.
                filterShown = false;
                windowManager.removeView(overlayLayout);
            }
        } catch (SecurityException ex) { //there was a security exception thrown if the user has not granted the draw over other apps system alert window permission.
            Log.w(TAG, "BlueLightFilter -> hide() : Draw over other apps not granted");
        }
    }

    /**
     * For example, setLevel(3) while hidden adds the window, sets filterShown and paints alpha
     * 102. A level outside 0–4, such as 9, still attaches the window but leaves its colour
     * unchanged.
     */
    public void setLevel(int level) {
        if (level == 0) {
            hide();
            return;
        }

        try {
            if (!filterShown) {
                // The flag is set only after addView returns, so a SecurityException leaves it
                // false and the next call tries again.
                windowManager.addView(overlayLayout, layoutParams);
                filterShown = true;
            }
            if (levelColors.containsKey(level)) {
                overlayLayout.setBackgroundColor(levelColors.get(level));
            }
        } catch (SecurityException ex) { //there was a security exception thrown if the user has not granted the draw over other apps system alert window permission.
            if (CommonActivity.instance != null) {
                Intent i = new Intent(CommonActivity.instance, DrawOverAppsPermissionActivity.class);
                CommonActivity.instance.startActivity(i);
            }
        }
    }
}
