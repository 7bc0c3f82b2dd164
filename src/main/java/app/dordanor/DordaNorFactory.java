/*
 * Lazily creates one shared adapter for the "dordaNor" system service. The adapter class is chosen
 * by the interface version the service reports through a reflective call. Creation happens under
 * the class lock, so concurrent first calls build only one adapter.
 */
package app.dordanor;

import android.util.Log;

import com.tallavia.prodigi.common.application.CommonApplication;

import java.lang.reflect.Method;

/**
 * Factory for DordaNorAdapter instances.
 */
public class DordaNorFactory {

    public static final String tag = "c.c.b.a.d.b";

    public static DordaNorAdapter instance;

    /**
     * Get the DordaNor adapter for the current system.
     *
     * @return Adapter for the current system.
     */
    public static DordaNorAdapter getInstance() {
        // Lazy synchronized singleton
        synchronized (DordaNorFactory.class) {
            if (instance == null) {
                Object dordaNorService = CommonApplication.context.getSystemService("dordaNor");
                // A missing service returns null without caching anything, so a later call tries
                // again.
                if (dordaNorService == null) {
                    Log.e(tag, "Failed to get CPU link service");
                    return null;
                } else {

                    // The version stays 0 if the reflective lookup or invoke throws, so the
                    // version 0 adapter is used.
                    int version = 0;
                    try {
                        Method method = dordaNorService.getClass().getMethod("getSystemInterfaceVersion");
                        version = (Integer) method.invoke(dordaNorService);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Example: version 3 gives V1 and version 0 gives V0. A negative version
                    // creates nothing, so null is returned and the next call retries.
                    if (version >= 1) {
                        instance = new DordaNorAdapterV1(dordaNorService);
                    } else if (version >= 0) {
                        instance = new DordaNorAdapterV0(dordaNorService);
                    }
                }
            }
        }

        return instance;
    }
}
