/*
 * Holds device flags fixed at class load: whether the SDK predates Lollipop, and whether
 * ro.product.device names a supported product.
 */
package app.update;

import android.os.Build;

import app.common.util.SystemPropertyUtils;

public class DeviceCheck {

    /**
     * True below API 21, where PackageInstaller is not available.
     */
    public static final boolean isKitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    public static final boolean IS_SUPPORTED_DEVICE;
    static {
        String device = SystemPropertyUtils.getProperty("ro.product.device");
        // A null property never matches, and only the last name is compared ignoring case.
        IS_SUPPORTED_DEVICE = "phoenix".equals(device) || "phoenixfips".equals(device)
            || "gryphon".equalsIgnoreCase(device);
    }

}
