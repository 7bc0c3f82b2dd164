/*
 * Builds the single overlay used for toasts: a transparent, full-width, full-height window that
 * never takes focus or touches. It holds a centered TextView capped at 70% of the raw screen
 * width. Show and hide code set showing and hideTimer and attach or detach container through
 * windowManager, so showing must match whether container is attached.
 */
package app.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.c.b.a.display.BannerLayout;
import c.c.b.a.display.LayoutManager;
import c.c.b.a.display.ScreenInfo;

import com.tallavia.prodigi.common.application.CommonApplication;

import java.util.Timer;

public class ToastView {
    /**
     * For a width of 1080, maxWidth is 756 and borderWidth is 3, since 756 * 0.004 = 3.024 is
     * truncated.
     */
    public static final int maxWidth = (int)(ScreenInfo.rawScreenWidth*0.7f);
    public static final int borderWidth = (int) (maxWidth*0.004f);
    public final WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public LinearLayout container;
    public TextView textView;
    public boolean showing = false;
    public Timer hideTimer;
    public final int textMaxWidth;

    public ToastView() {
        windowManager = (WindowManager) CommonApplication.context.getSystemService(Context.WINDOW_SERVICE);
        // Padding is one fiftieth of the raw width, rounded: a width of 1080 gives 22 px on each
        // side.
        int padding = Math.round(ScreenInfo.rawScreenWidth/50f);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ScreenInfo.rawScreenWidth;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // API level 25 uses the system alert window type, and every other version uses the toast
        // type.
        layoutParams.type = Build.VERSION.SDK_INT==Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.setTitle("Prodigi Toast");

        container = new LinearLayout(CommonApplication.context);
        container.setBackgroundColor(Color.TRANSPARENT);

        BannerLayout layout = LayoutManager.getInstance().getLayout();
        textView = new TextView(CommonApplication.context);
        textView.setTypeface(layout.fonts.regular);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, 0, padding, 0);
        textView.setMaxWidth(maxWidth);

        ViewGroup.LayoutParams par = new WindowManager.LayoutParams();
        par.width = WindowManager.LayoutParams.WRAP_CONTENT;
        par.height = WindowManager.LayoutParams.WRAP_CONTENT;
        textView.setLayoutParams(par);

        container.addView(textView);

        // Leaves the width available for text after padding, e.g. 756 - 22 - 22 = 712;
        // ToastManager fits single-line text against this value.
        textMaxWidth = maxWidth - textView.getPaddingLeft() - textView.getPaddingRight();
    }

}
