package dordanor;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Stand-in for the vendor "dordaNor" system service (the link to the camera module, a device that
 * cannot be had here). It holds the USB mode and menu colour it is set to, counts reformats, and
 * on update(path) answers as the device does when flashing ends: the broadcast
 * com.tallavia.prodigiupdater.ICATCH_UPDATE. register(Context) makes
 * Context.getSystemService("dordaNor") return it, as the vendor framework does on the device;
 * unregister() takes it out again.
 */
public class DordaNorService {
    public final Context context;
    public int usbMode = 1;
    public int menuColors;
    public int reformats;
    public String updatedPath;

    public DordaNorService(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getSystemInterfaceVersion() {
        return 1;
    }

    public boolean reformat() {
        reformats++;
        return true;
    }

    public void setUsbMode(int mode) {
        usbMode = mode;
    }

    public void setMenuColors(int index) {
        menuColors = index;
    }

    public void update(String path) {
        updatedPath = path;
        context.sendBroadcast(new Intent("com.tallavia.prodigiupdater.ICATCH_UPDATE"));
    }

    /** Adds the service under the name "dordaNor" to the framework's table of system services. */
    public static DordaNorService register(Context context) throws Exception {
        final DordaNorService service = new DordaNorService(context);
        Class<?> fetcher = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
        Object proxy = Proxy.newProxyInstance(fetcher.getClassLoader(), new Class<?>[] {fetcher},
                (p, method, args) -> method.getName().equals("getService") ? service : null);
        fetchers().put("dordaNor", proxy);
        return service;
    }

    /** Takes the service out of the table again. */
    public static void unregister() throws Exception {
        fetchers().remove("dordaNor");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fetchers() throws Exception {
        Field fetchers = Class.forName("android.app.SystemServiceRegistry").getDeclaredField("SYSTEM_SERVICE_FETCHERS");
        fetchers.setAccessible(true);
        return (Map<String, Object>) fetchers.get(null);
    }
}
