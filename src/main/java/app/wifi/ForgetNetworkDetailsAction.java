/*
 * Shown from the forget failure notice: builds a two-line explanation dialog whose single OK
 * button ends the forget flow through the dialog's callback.
 */
package app.wifi;

import app.menu2.ItemAction;
import app.menu2.SingleActionGroup;

import com.tallavia.prodigiupdater.R;

public class ForgetNetworkDetailsAction implements ItemAction {

    public final ForgetNetworkDialog dialog;

    /**Constructs a new ForgetNetworkDetailsAction
     * @param dialog The associated dialog
     * */
    public ForgetNetworkDetailsAction(final ForgetNetworkDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        final SingleActionGroup failedDetailsDialog =
                new SingleActionGroup(R.string.settings_wifi_more_details_line_1,
                        R.string.settings_ok);
        // Adds the second explanation line as the dialog's value, the same way the forget dialog
        // adds its second question line.
        failedDetailsDialog.setValueByIndex(R.string.settings_wifi_more_details_line_2);
        failedDetailsDialog.actionItem.handler =
                new ForgetNetworkDetailsCloseAction(dialog);
        dialog.dialogManager.registerMenu(failedDetailsDialog);
        dialog.dialogManager.showMenu(failedDetailsDialog, true);
    }
}
