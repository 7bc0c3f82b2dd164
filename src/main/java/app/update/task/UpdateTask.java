package app.update.task;

import com.tallavia.updateservice.service.UpdateService;

/**
 * Base class for the tasks run by the update service
 */
public abstract class UpdateTask {

    /**
     * Log tag for this class
     */
    public final String TAG = getClass().getName(); 

    /**
     * Update service instance
     */
    public final UpdateService service;

    /**
     * Create a new UpdateTask from an update service
     * @param service the update service running
     */
    public UpdateTask(UpdateService service) {
        this.service = service;
    }

    /**
     * Block the execution thread until an event causes it to be resumed by the {@link #resumeUpdate}
     * method
     */
    public void waitForEvent() {
        // A waiter woken by an interrupt returns with the thread's interrupt flag set again, so the
        // caller can tell it from the event. A notify sent before wait() starts is lost.
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Resume execution of a thread blocked by the {@link #waitForEvent} method
     */
    public void resumeUpdate() {
        synchronized (this) {
            // Wakes only one waiter, which is enough because each task blocks a single thread.
            notify();
        }
    }

    /**
     * Run the task to completion
     */
    public abstract void execute();
}
