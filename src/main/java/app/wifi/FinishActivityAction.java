/*
 * Menu action that closes the network list screen by finishing its activity; it holds no state
 * beyond that activity.
 */
package app.wifi;

import com.tallavia.prodigi.common.wifiLocation.ListNetworksActivity;

import app.menu2.ItemAction;

public class FinishActivityAction implements ItemAction {
    public final ListNetworksActivity activity;

    /** Constructs a new FinishActivityAction
     * @param activity The associated activity
     * */
    public FinishActivityAction(final ListNetworksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
