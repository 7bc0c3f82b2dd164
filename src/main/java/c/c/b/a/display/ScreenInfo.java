/*
 * Reads the display sizes once, in a static initializer that runs on first use of the class, and
 * logs them. The plain sizes come from the display metrics, which can leave out system
 * decorations. The raw sizes come from the default display's real size.
 */
package c.c.b.a.display;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tallavia.prodigi.common.application.CommonApplication;

public class ScreenInfo {

    /**
     * Fixed for the life of the process; a later rotation or display change does not update these
     * values.
     */
    public static final int screenWidth;
    public static final int screenHeight;
    public static final int rawScreenWidth;
    public static final int rawScreenHeight;

    static {
        DisplayMetrics metrics = CommonApplication.resourceHelper.getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        WindowManager service = (WindowManager) CommonApplication.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = service.getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);

        rawScreenWidth = screenSize.x;
        rawScreenHeight = screenSize.y;

        String tag = ScreenInfo.class.getName();
        Log.i(tag, "Screen info:");
        Log.i(tag, "    width = " + screenWidth + ", height = " + screenHeight);
        Log.i(tag, "    raw width = " + rawScreenWidth + ", raw height = " + rawScreenHeight);
    }
}
