/*
 * Base for a Runnable that schedule runs repeatedly on the main thread: first after initDelay ms,
 * then every interval ms, until cancel. Calling schedule again cancels the previous cycle first.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class RepeatingTask implements Runnable {

    /**
     * The message code shared with RepeatHandler; only messages with this code run the task.
     */
    static final int WHAT = 7000;
    public Handler handler;

    public void schedule(int initDelay, int interval) {
        cancel();
        handler = new RepeatHandler(this, Looper.getMainLooper(), this, interval);
        Message message = handler.obtainMessage(WHAT);
        handler.sendMessageDelayed(message, initDelay);
    }

    public void cancel() {
        if (handler != null) {
            handler.removeMessages(WHAT);
            handler = null;
        }
    }
}
