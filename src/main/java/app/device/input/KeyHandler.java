/*
 * Turns key down and up events into short and long presses. Key down posts a LongPressTask for the
 * key code to a Handler, and key up cancels it. If the key comes up while its task is still in
 * pendingLongPress, it is a short press, and for back onBackPressed goes to the callbacks held by
 * keyListener. If the delay runs out first, the task removes its entry so the later key up does
 * nothing, and for back it sends onBackLongPressed instead. Numpad enter also posts a RepeatTask
 * that clears ignoreVolumeUp.
 */
package app.device.input;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class KeyHandler {
    /**
     * Shared by all instances; the start value of -1 lets the first press through, because -1 +
     * 250 is below any event time after the first 249 ms of uptime.
     */
    public static long lastBackTime = -1;
    public static long lastVolumeTime = -1;
    public WeakReference<VolumeCallbacks> listenerRef;
    public VolumeButtonListener keyListener;
    /**
     * Created without a Looper argument, so tasks run on the thread that built this KeyHandler,
     * which must have a Looper.
     */
    public final Handler handler = new Handler();
    public final SparseArray<LongPressTask> pendingLongPress = new SparseArray<>();
    public final SparseArray<RepeatTask> pendingRepeat = new SparseArray<>();
    public final SparseArray<Long> keyDownTimes = new SparseArray<>();
    public boolean ignoreVolumeUp = false;
    public boolean longPressed = false;
    public String tag = KeyHandler.class.getSimpleName();

    public class LongPressTask implements Runnable {
        public final int keyCode;

        public LongPressTask(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // When longPressed is true the entry stays in place, so the following key up still
                // reports a short back press.
                if (!KeyHandler.this.longPressed) {
                    KeyHandler.this.pendingLongPress.delete(KeyEvent.KEYCODE_BACK);
                    // Reads the callbacks through keyListener, not through this class's
                    // listenerRef, so keyListener must be set before back events arrive.
                    VolumeCallbacks volumeCallbacks = KeyHandler.this.keyListener.listenerRef.get();
                    if (volumeCallbacks != null) {
                        Log.i(DefaultVolumeListener.TAG, "Back Button Long Press");
                        volumeCallbacks.onBackLongPressed();
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                KeyHandler.this.pendingLongPress.delete(KeyEvent.KEYCODE_NUMPAD_ENTER);
            } else {
                KeyHandler.this.pendingLongPress.delete(keyCode);
            }
        }
    }

    public class RepeatTask implements Runnable {
        public final int keyCode;

        public RepeatTask(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            // Always clears the numpad enter entry, whatever this task's key is.
            KeyHandler.this.pendingRepeat.delete(KeyEvent.KEYCODE_NUMPAD_ENTER);
            KeyHandler.this.ignoreVolumeUp = false;
        }
    }

    /**
     * Only the first down event schedules work; auto-repeats are ignored. A back press within 250
     * ms of lastBackTime is dropped. The delay longPressDelay sets when the long press fires.
     */
    public void onKeyDown(KeyEvent keyEvent, int longPressDelay) {
        if (keyEvent.getRepeatCount() == 0) {
            int keyCode = keyEvent.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_BACK || lastBackTime + 250 <= keyEvent.getEventTime()) {
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    this.ignoreVolumeUp = false;
                }
                LongPressTask longPressTask = new LongPressTask(keyCode);
                this.pendingLongPress.put(keyCode, longPressTask);
                this.handler.postDelayed(longPressTask, longPressDelay);
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER && lastVolumeTime + 250 <= keyEvent.getEventTime()) {
                    RepeatTask repeatTask = new RepeatTask(keyCode);
                    this.pendingRepeat.put(keyCode, repeatTask);
                    this.handler.postDelayed(repeatTask, longPressDelay);
                }
            }
        }
    }

    public void onKeyUp(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        // Keys with no pending task are ignored here, such as those whose long press already fired
        // or back presses dropped by the 250 ms check.
        LongPressTask longPressTask = this.pendingLongPress.get(keyCode);
        if (longPressTask != null) {
            this.pendingLongPress.delete(keyCode);
            this.handler.removeCallbacks(longPressTask);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                VolumeCallbacks volumeCallbacks = this.keyListener.listenerRef.get();
                if (volumeCallbacks != null) {
                    Log.i(DefaultVolumeListener.TAG, "Back Button Pressed");
                    volumeCallbacks.onBackPressed();
                }
            }
        }
    }
}
