package app.wifi;

import app.menu2.ItemAction;

/**
 * OK on the failure dialog; hands control back through the dismissal callback.
 */
public class ForgetNetworkCancelAction implements ItemAction {

    public final ForgetNetworkDialog dialog;

    /**Constructs a new ForgetNetworkCancelAction
     * @param dialog The associated dialog
     * */
    public ForgetNetworkCancelAction(final ForgetNetworkDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.callback.onDismissed();
    }
}
