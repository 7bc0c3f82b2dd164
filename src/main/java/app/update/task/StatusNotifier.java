/*
 * Receives progress plus status messages given as a string resource id with format arguments.
 */
package app.update.task;

import app.callback.ProgressListener;

public interface StatusNotifier extends ProgressListener {
	
	void showStatus(int messageId, Object... formatArgs);
}
