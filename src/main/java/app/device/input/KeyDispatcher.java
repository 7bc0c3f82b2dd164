package app.device.input;

import java.lang.ref.WeakReference;

public class KeyDispatcher {
    public static final String TAG = "c.c.b.a.i.g";
    public WeakReference<MediaControls> listenerRef;
    public KeyPressState state = new KeyPressState();
    public boolean keyConsumed = false;
    public boolean keyRepeating = false;

    /**
     * Only key codes 43 and 45 are handled, mapped to plus and minus; any other code returns false
     * so the caller can handle it.
     */
    public final boolean dispatchKey(int i, MediaControls mediaControls) {
        if (i == 43) {
            mediaControls.onPlusKey();
            return true;
        } else if (i != 45) {
            return false;
        } else {
            mediaControls.onMinusKey();
            return true;
        }
    }
}
