package app.ui.events;

import android.os.Build;

/**
 * Per-device flags, read once from the build's model and maker. Devices that are not named here
 * get none of them.
 */
public class AccessibilityFlags {
    /**
     * Read once when the class loads. Build.MODEL is checked for null first, so a missing model
     * gives false.
     */
    public static final boolean isReveal = Build.MODEL != null && Build.MODEL.contains("Reveal 16");
    public static final boolean isConnect = Build.MODEL != null && Build.MODEL.contains("Connect 12");
    public static final boolean usesRilSerial = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    public static final boolean usesBuildSerial = isConnect;
    public static final boolean enabled = isReveal || isConnect;

    /**
     * These start false and are not set in this class.
     */
    public static boolean unsupportedModel = false;
    public static boolean useColorMenu = false;
    public static boolean reverseLandscape = false;
    public static boolean compactBanner = false;
    public static boolean narrowIcons = false;
    public static boolean heightBasedIcons = false;
    public static boolean filterStationaryMoves = false;
}
