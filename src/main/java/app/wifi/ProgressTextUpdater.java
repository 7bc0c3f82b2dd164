/*
 * Repeating task that announces download progress by voice: each run reads the shared download
 * state's current progress, so the number spoken is whatever it is at that moment.
 */
package app.wifi;

import com.tallavia.prodigi.common.wifiLocation.AbstractDownloadActivity;

import app.support.RepeatingTask;
import tts.service.Interruptibility;

public class ProgressTextUpdater extends RepeatingTask {

    public final AbstractDownloadActivity.DownloadState owner;

    /**
     * Constructs a new ProgressTextUpdater instance
     *
     * @param state the download state to call back to
     */
    public ProgressTextUpdater(final AbstractDownloadActivity.DownloadState state) {
        this.owner = state;
    }

    @Override
    public void run() {
        final String percentString = AbstractDownloadActivity.NEGATIVE_PARENS_FORMAT.format(this.owner.progress) + " %";
        // Does not cut off current speech, but is marked interruptible so later speech can cut it
        // off.
        this.owner.activity.speechStrategy.speak(percentString, false, Interruptibility.INTERRUPTIBLE);
    }
}
