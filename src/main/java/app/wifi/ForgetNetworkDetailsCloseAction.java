package app.wifi;

import app.menu2.ItemAction;

/**
 * Closes the failure-details dialog through the same dismissal callback as the OK button.
 */
public class ForgetNetworkDetailsCloseAction implements ItemAction {

    public final ForgetNetworkDialog dialog;

    /**Constructs a new ForgetNetworkDetailsCloseAction
     * @param dialog The associated dialog
     * */
    public ForgetNetworkDetailsCloseAction(final ForgetNetworkDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.callback.onDismissed();
    }
}
