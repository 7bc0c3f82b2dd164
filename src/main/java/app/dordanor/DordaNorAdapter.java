package app.dordanor;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Adapter class for instances of the DordaNorService.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public abstract class DordaNorAdapter {

    /**
     * The service is held as a plain Object and reached only through reflection.
     */
    public final Object dordaNor;

    public DordaNorAdapter(Object dordaNor) {
        this.dordaNor = dordaNor;
    }

    /**
     * Attempt to reformat.
     *
     * @return True if reformat succeeded, false otherwise.
     */
    public boolean reformat() {
        try {
            // Any reflection or invocation failure, including a missing method, is reported as
            // false.
            Method method = dordaNor.getClass().getMethod("reformat");
            return (Boolean) method.invoke(dordaNor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Set the USB mode of the dordanor service
     *
     * @param mtpMode - mode passed to the service
     * @return True if mode switch succeeded, false otherwise.
     */
    public boolean setUsbMode(int mtpMode) {
        try {
            Method method = dordaNor.getClass().getMethod("setUsbMode", int.class);
            // The method's return value is discarded, so success means only that no exception was
            // thrown.
            method.invoke(dordaNor, mtpMode);

            // The result is ignored, so assume it worked if there are no exceptions
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ask the dordanor service to flash the firmware file at the given path
     *
     * @param path - path of the firmware file on the camera-module volume
     * @return True if the call succeeded, false otherwise.
     */
    public boolean update(String path) {
        try {
            Method method = dordaNor.getClass().getMethod("update", String.class);
            method.invoke(dordaNor, path);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
