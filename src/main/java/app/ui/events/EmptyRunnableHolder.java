/*
 * Pairs an int code with a sparse map of runnables, whose key 0 starts out holding the shared
 * runnable that does nothing.
 */
package app.ui.events;

import android.util.SparseArray;

public class EmptyRunnableHolder {
    public static final Runnable noOp = new Runnable() {
        @Override
        public void run() {

        }
    };

    public final int code;

    public final SparseArray<Runnable> runnables;

    public EmptyRunnableHolder(int code) {
        this.code = code;
        this.runnables = new SparseArray<>();
        this.runnables.put(0, noOp);
    }
}
