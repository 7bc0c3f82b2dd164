/*
 * Turns the percentage for the package now in progress into an overall percentage, weighting each
 * package by fileSize, and forwards it to delegate; totalSize, completedSize and currentPackage
 * must be set first, and progress is dropped while currentPackage is null.
 */
package app.update.task;

import app.callback.ProgressListener;
import app.update.UpdateInfo;

public class PartProgressListener implements ProgressListener {
	
	public long totalSize = 0;
	public long completedSize = 0;
	public UpdateInfo currentPackage = null;
	public final ProgressListener delegate;
	
	public PartProgressListener(ProgressListener delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void onProgress(int progress) {
		if (currentPackage != null) {
			long currentCompletedSize = (currentPackage.fileSize * progress) / 100;
			// Example: totalSize 400, completedSize 100, current fileSize 200 at 50% gives 100 +
			// 100 = 200, so 50 is forwarded.
			delegate.onProgress((int)(((completedSize+currentCompletedSize)*100)/totalSize));
		}
	}
	
}
