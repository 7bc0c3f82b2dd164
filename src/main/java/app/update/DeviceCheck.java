package app.update;

import app.common.util.SystemPropertyUtils;

public class DeviceCheck {

    /**
     * Computed once, when the class loads, from the device system property.
     */
    public static final boolean IS_SUPPORTED_DEVICE;
    static {
        String device = SystemPropertyUtils.getProperty("ro.product.device");
        // Only the last name is compared case-insensitively; the others must match exactly.
        IS_SUPPORTED_DEVICE = "phoenix".equals(device) || "phoenixfips".equals(device)
            || "gryphon".equalsIgnoreCase(device);
    }

}
