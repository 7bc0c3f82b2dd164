/*
 * Static helpers for the UI, mostly for recoloring images. Lookup tables of 256 entries map each
 * input level to an ARGB color. applyFilter picks either a two-color contrast table or a general
 * ramp and runs the native filter with it. The drawable builders pass the current color scheme's
 * menu colors through that path, or tint layered icons directly. Other helpers read an update
 * channel name from the default shared preferences for the task description, size folders before a
 * media scan, read and write JSON values, convert between percentages and ranges, and shrink text
 * to fit a width.
 */
package app.ui.themes;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import c.c.b.a.display.ColorHelper;
import c.c.b.a.display.ScreenInfo;
import c.c.b.a.j.presets.Resolution;
import c.c.b.a.j.presets.ViewportSize;
import app.ui.events.AccessibilityFlags;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.settings.store.SettingsHolder;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.ui.enhancedcontrast.LutFilterNative;
import com.tallavia.prodigiupdater.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeUtils {
    /**
     * Every entry is fully opaque. Indexes up to midPoint - halfRange hold sourceColor, indexes
     * from midPoint + halfRange hold targetColor, and the indexes between them step each channel
     * by (target - source) / desiredRange per index. For example, range 100 and midpoint 128 give
     * halfRange 50, so 0..78 are source, 179..255 are target, and 79..178 are blended.
     */
    public static int[] createColorRamp(int sourceColor, int targetColor, int desiredRange, int midPoint) {
        int[] colorRamp = new int[256];
        float[] incrementsArray = new float[3];

        int halfRange = (desiredRange / 2);
        // halfRange is capped at midPoint so the lower edge never goes below 0. With midpoint 20
        // and range 100, halfRange becomes 20 and only index 0 holds pure source.
        midPoint = Math.min(Math.max(midPoint, 0), 255);

        if (halfRange > midPoint) {
            halfRange = midPoint;
        }

        // When desiredRange is 0 or 1, halfRange is 0, so every index is either ≤ midPoint or ≥
        // midPoint. The blending branch, which would use these infinite steps, is then never
        // reached.
        incrementsArray[0] = (Color.blue(targetColor) - Color.blue(sourceColor)) / ((float) (desiredRange));
        incrementsArray[1] = (Color.green(targetColor) - Color.green(sourceColor)) / ((float) (desiredRange));
        incrementsArray[2] = (Color.red(targetColor) - Color.red(sourceColor)) / ((float) (desiredRange));

        for (int i = 0; i < 256; ++i) {
            if (i <= midPoint - halfRange) {
                // OR-ing in 0xff000000 forces full alpha whatever alpha the input color had.
                colorRamp[i] = sourceColor | 0xff000000;
            } else if (i >= midPoint + halfRange) {
                colorRamp[i] = targetColor | 0xff000000;
            } else {
                // Each channel is truncated to an int rather than rounded.
                colorRamp[i] = Color.argb(
                        255,
                        ((int) (Color.red(sourceColor) + incrementsArray[2] * (i - midPoint + halfRange))),
                        ((int) (Color.green(sourceColor) + incrementsArray[1] * (i - midPoint + halfRange))),
                        ((int) (Color.blue(sourceColor) + incrementsArray[0] * (i - midPoint + halfRange)))
                );
            }
        }

        return colorRamp;
    }

    /**
     * Entries below the band are blue and entries above it are yellow; invert swaps the two.
     * Inside the band, the blue channel (below the midpoint) or the red and green channels (above
     * it) equal maxValue at the midpoint and rise with distance from it. For example, range 100,
     * midpoint 108 and max 128 give halfRange 50 and slope 2.54, so i = 88 gets value
     * (int)(2.54*20+128) = 178, which is color (0,0,178).
     */
    public static int[] createContrastLut(int desiredRange, int midPoint, int maxValue, boolean invert) {
        int[] lut = new int[256];

        int halfRange = (desiredRange / 2);
        maxValue = Math.min(Math.max(maxValue, 0), 255);
        midPoint = Math.min(Math.max(midPoint, 0), 255);

        if (halfRange > midPoint) {
            halfRange = midPoint;
        }

        // If halfRange is 0, this slope is infinite or NaN, but the band branch that reads it is
        // then unreachable.
        double slope = (255.0 - maxValue) / halfRange;

        int colorBelow = Color.BLUE;
        int colorAbove = Color.YELLOW;
        if (invert) {
            colorBelow = Color.YELLOW;
            colorAbove = Color.BLUE;
        }

        for (int i = 0; i < 256; ++i) {
            if (i <= midPoint - halfRange) {
                lut[i] = colorBelow;
            } else if (i >= midPoint + halfRange) {
                lut[i] = colorAbove;
            } else {
                int value = (int) (slope * Math.abs(midPoint - i) + maxValue);
                if (i < midPoint) {
                    if (invert) {
                        lut[i] = Color.argb(255, value, value, 0);
                    } else {
                        lut[i] = Color.argb(255, 0, 0, value);
                    }
                } else {
                    if (invert) {
                        lut[i] = Color.argb(255, 0, 0, value);
                    } else {
                        lut[i] = Color.argb(255, value, value, 0);
                    }
                }
            }
        }

        return lut;
    }

    /**
     * Returns a new bitmap of the same size and config and leaves the input untouched. Pure
     * blue/yellow pairs, in either order, use the contrast table, which is driven by the width of
     * resolution. Any other pair uses a ramp driven by the height of resolution. midPoint is
     * passed as the table's midpoint, and 128 as its floor.
     */
    public static Bitmap applyFilter(Bitmap image, int colorBelow, int colorAbove, Resolution resolution, int midPoint) {
        Bitmap outputImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        ViewportSize size = resolution.size;

        int[] lut;
        // The colors are compared for exact equality with the Color constants, so any other shade
        // of blue or yellow takes the ramp path.
        if (colorBelow == Color.BLUE && colorAbove == Color.YELLOW) {
            lut = createContrastLut(size.width, midPoint, 128, false);
        } else if (colorBelow == Color.YELLOW && colorAbove == Color.BLUE) {
            lut = createContrastLut(size.width, midPoint, 128, true);
        } else {
            lut = createColorRamp(colorBelow, colorAbove, size.height, midPoint);
        }
        LutFilterNative.directFilter(image, outputImage, lut);

        return outputImage;
    }

    /**
     * A stored branch name is returned as it is. Only when it is empty is a name taken from the
     * remote URL, by removing the fixed update prefix and every slash, so a path of Beta/ under
     * that prefix gives Beta. The release URL, a missing URL and a URL that is set but empty all
     * give an empty string.
     */
    public static String getUpdateChannel(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String remoteAppcastUrl = pref.getString("remoteAppcastUrl", null);
        String currentChannel = pref.getString("appcastBranchName", "");

        if (currentChannel.isEmpty() && !TextUtils.isEmpty(remoteAppcastUrl)) {
            if (!"http://updates.example/web/Vendor/Device/Update/Release/".equals(remoteAppcastUrl)) {
                currentChannel = remoteAppcastUrl;
                currentChannel = currentChannel.replace("http://updates.example/web/Vendor/Device/Update/", "");
                currentChannel = currentChannel.replace("/", "");
            }
        }
        return currentChannel;
    }

    /**
     * narrowIcons is checked before heightBasedIcons and wins over it. Integer division applies,
     * so a raw width of 1920 gives 320 by default and 274 with narrow icons.
     */
    public static int getIconSize() {
        int iconSize;
        if (AccessibilityFlags.narrowIcons) {
            iconSize = ScreenInfo.rawScreenWidth / 7;
        } else if (AccessibilityFlags.heightBasedIcons) {
            iconSize = ScreenInfo.rawScreenHeight / 4;
        } else {
            iconSize = ScreenInfo.rawScreenWidth / 6;
        }
        return iconSize;
    }

    /**
     * The input can be recycled right away because applyFilter writes into a new bitmap. handLow
     * selects the UI resolution with midpoint 208; otherwise HI_RES is used with midpoint 108.
     */
    public static Drawable createFilteredDrawable(int drawableId, int colorBelow, int colorAbove, boolean handLow) {
        Bitmap input = BitmapFactory.decodeResource(CommonApplication.resourceHelper, drawableId);
        Bitmap output;
        if (handLow) {
            output = applyFilter(input, colorBelow, colorAbove, Resolution.UI, 208);
        } else {
            output = applyFilter(input, colorBelow, colorAbove, Resolution.HI_RES, 108);
        }
        input.recycle();
        return new BitmapDrawable(CommonApplication.resourceHelper, output);
    }

    /**
     * invert only swaps which scheme color fills the levels below the midpoint and which fills
     * those above it.
     */
    public static Drawable createTintedDrawable(int drawableId, boolean invert, boolean handLow) {
        ColorScheme scheme = (ColorScheme) ColorHelper.currentColorScheme();
        if (invert) {
            return createFilteredDrawable(drawableId, scheme.menuText, scheme.menuBackground, handLow);
        } else {
            return createFilteredDrawable(drawableId, scheme.menuBackground, scheme.menuText, handLow);
        }
    }

    /**
     * Returns {normal, selected}. Both layers share the same oval and icon10font instances. The
     * key layer is tinted 20% of the way from menuText toward menuBackground, and it appears only
     * in the selected drawable, between the oval and the glyph.
     */
    public static Drawable[] createLayeredDrawables(int icon10fontId, int iconKeyId, int iconSize) {
        ColorScheme scheme = (ColorScheme) ColorHelper.currentColorScheme();

        Drawable icon10font = CommonApplication.resourceHelper.getDrawable(icon10fontId);
        icon10font.setTint(scheme.menuText);
        icon10font.setTintMode(PorterDuff.Mode.SRC_IN);

        Drawable iconKey = CommonApplication.resourceHelper.getDrawable(iconKeyId);
        ArgbEvaluator evaluator = ColorHelper.evaluator;
        iconKey.setTint((Integer) evaluator.evaluate(0.2f, scheme.menuText, scheme.menuBackground));

        GradientDrawable selectionShape = new GradientDrawable();
        selectionShape.setColor(scheme.menuBackground);
        selectionShape.setShape(GradientDrawable.OVAL);
        selectionShape.setGradientRadius(iconSize / 2.0f);

        Rect iconBounds = new Rect(0, 0, iconSize, iconSize);

        LayerDrawable normalDrawable = new LayerDrawable(new Drawable[] { selectionShape, icon10font });
        normalDrawable.setBounds(iconBounds);

        LayerDrawable selectedDrawable = new LayerDrawable(new Drawable[] { selectionShape, iconKey, icon10font });
        selectedDrawable.setBounds(iconBounds);

        return new Drawable[] { normalDrawable, selectedDrawable };
    }

    /**
     * Get a system color from the index of the selected color.
     *
     * @return A color (32-bit ARGB integer)
     */
    public static int getSelectedColor() {
        // Maps the stored index 0..6 to a color. Any other index falls back to red, the same color
        // as index 0.
        int result = Color.RED;
        switch (SettingsManager.getInstance().locatorColor.getValue()) {
        case 0: result = Color.RED;         break;
        case 1: result = 0xFFF1A500;        break;
        case 2: result = Color.YELLOW;      break;
        case 3: result = 0xFFA020F0;        break;
        case 4: result = 0xFF00BFFF;        break;
        case 5: result = Color.GREEN;       break;
        case 6: result = Color.BLUE;        break;
        default: result = Color.RED;        break;
        }
        return result;
    }

    /**
     * A null settings object, a key that no object contains, and any JSONException all return null
     * after printing a stack trace where one is thrown.
     */
    public static Object getJsonValue(SettingsHolder settings, String key) {
        if (settings == null) {
            return null;
        }

        try {
            JSONObject json = settings.findObjectWithKey(key);
            if (json == null) {
                // A missing key is thrown into the catch below so that it shares the logging and
                // the null return.
                throw new JSONException(String.format("No properties contain the parameter \"%s\"", key));
            }
            return json.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calculates the size of a file or a folder.
     *
     * @param folder A File object representing the folder to calculate, or a file.
     * @return The size in bytes of the folder and its subfolders.
     */
    public static long getFolderSize(File folder) {
        // Recurses into every subfolder. A directory whose listing returns null counts as 0, and
        // so does a path that does not exist, because length() returns 0 for it.
        long size = 0;
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += getFolderSize(file);
                }
            }
        } else {
            size = folder.length();
        }
        return size;
    }

    /**
     * Check if alternate hardware flavor exists.
     * @return true if `rawScreenWidth` differs from `screenWidth`.
     */
    public static boolean hasAltFlavor() {
        return ScreenInfo.rawScreenWidth != ScreenInfo.screenWidth;
    }

    /**
     * Asks the Android media scanner to index the given file or folder
     * if it is not empty.
     */
    public static void scanMediaFile(File mediaDirectory) {
        // A total size of zero skips the broadcast. This covers missing paths, empty folders, and
        // folders that hold only empty files.
        if (ThemeUtils.getFolderSize(mediaDirectory) != 0L) {
            Uri pictureFolder = Uri.fromFile(mediaDirectory);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureFolder);
            CommonApplication.context.sendBroadcast(scanFileIntent);
        }
    }

    /**
     * Linear interpolation rounded to the nearest int, with no clamping. For example, 25% of
     * 100..200 gives 125, and 150% gives 250.
     */
    public static int interpolatePercent(int percentage, int min, int max) {
        return Math.round(min + (((max - min) * percentage) / 100.0f));
    }

    /**
     * Checks if the Prodigi application is installed
     * @return True if Prodigi is installed, false otherwise
     */
    public static boolean isProdigiInstalled() {
        // The package name comes from a string resource. NameNotFoundException leaves packageInfo
        // null, so the method returns false.
        String prodigiPackageName = CommonApplication.resourceHelper.getString(R.string.prodigi_package_name);
        PackageManager pm = CommonApplication.context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(prodigiPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return packageInfo != null;
    }

    /**
     * Adjusts a text view to set its text size to the specified value to comply
     * with the allowed width of the text in the view.
     *
     * @param view View in which the text to resize is contained.
     * @param textSize Desired text size. This value might be changed if the
     * text doesn't fit in the view. Complies with setTextSize, i.e. pixel size.
     * @param textWidth Desired maximum width of the text to print.
     */
    public static void fitTextToWidth(TextView view, float textSize, float textWidth) {
        // Empty text returns at once and leaves the text size untouched.
        String text = view.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // adjust the text width to fit textWidth dimension
        Paint paint = view.getPaint();
        float realTextSize = paint.getTextSize();
        float realWidth = paint.measureText(text);
        // Scales the size by textWidth / measured width. At size 40, text that measures 500 px
        // against a width of 400 gives 32. Text that already fits keeps textSize.
        float proposedSize = realTextSize / (realWidth / textWidth);

        // set back the text size only if it's smaller than proposed value
        if (realTextSize > proposedSize)
        {
            paint.setTextSize(proposedSize);
            view.getPaint().set(paint);
        }
    }

    /**
     * Inverse of interpolatePercent, also without clamping. For example, 125 in 100..200 gives 25.
     */
    public static int toPercent(float value, float min, float max) {
        return Math.round((value - min) / (max - min) * 100.0f);
    }

    /**
     * Shows the app name, followed by " (channel)" when the channel is not empty. Any exception is
     * printed and swallowed, which leaves the task description as it was.
     */
    public static void updateTaskDescription(Activity activity) {
        try
        {
            String baseName = activity.getString(R.string.prodigi_updater_app_name);
            String channelName = ThemeUtils.getUpdateChannel(activity);

            if (!channelName.isEmpty()) {
                StringBuilder appName = new StringBuilder();
                appName.append(baseName);
                appName.append(" (").append(channelName).append(")");
                baseName = appName.toString();
            }

            ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(baseName);
            activity.setTaskDescription(description);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false instead of throwing when put rejects the value, for example a NaN or infinite
     * double.
     */
    public static boolean putJsonValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
