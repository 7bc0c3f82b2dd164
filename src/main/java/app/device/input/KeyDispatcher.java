package app.device.input;

import java.lang.ref.WeakReference;

public class KeyDispatcher {
    public static final String TAG = "c.c.b.a.i.g";
    public WeakReference<MediaControls> listenerRef;
    public KeyPressState state = new KeyPressState();
    public boolean keyConsumed = false;
    public boolean keyRepeating = false;

    /**
     * Only the characters '+' and '-' are handled, mapped to plus and minus; any other character
     * returns false so the caller can handle it.
     */
    public final boolean dispatchKey(int unicodeChar, MediaControls mediaControls) {
        if (unicodeChar == '+') {
            mediaControls.onPlusKey();
            return true;
        } else if (unicodeChar != '-') {
            return false;
        } else {
            mediaControls.onMinusKey();
            return true;
        }
    }
}
