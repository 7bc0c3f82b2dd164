/*
 * Runs a task on the given looper and posts it again after each run, so runs are interval
 * milliseconds apart, counted from the end of the previous run. It reschedules through
 * owner.handler rather than through itself, so once RepeatingTask.cancel sets that field to null
 * the chain stops after the current run.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RepeatHandler extends Handler {

    public final RepeatingTask owner;
    public final Runnable task;
    public final int interval;

    public RepeatHandler(RepeatingTask owner, Looper looper, Runnable task, int interval) {
        super(looper);
        this.owner = owner;
        this.task = task;
        this.interval = interval;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == RepeatingTask.WHAT) {
            task.run();
            if (owner.handler != null) {
                owner.handler.sendMessageDelayed(owner.handler.obtainMessage(RepeatingTask.WHAT), interval);
            }
        }
    }
}
