/*
 * Handler for the Yes choice of the forget dialog: it asks the connector to remove networks by the
 * dialog's SSID and, on success, tells the callback so the list refreshes; on failure it shows a
 * notice offering OK or more details.
 */
package app.wifi;

import android.util.Log;

import app.menu2.ChoiceMenuGroup;
import app.menu2.ItemAction;

import com.tallavia.prodigiupdater.R;

public class ForgetNetworkConfirmAction implements ItemAction {

    public final ForgetNetworkDialog dialog;

    /**Constructs a new ForgetNetworkConfirmAction
     * @param dialog The associated dialog
     * */
    public ForgetNetworkConfirmAction(final ForgetNetworkDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // The stored configuration's SSID is passed as it is; the boolean result alone picks the
        // branch.
        if (dialog.wifiConnector.removeNetworksBySsid(dialog.configuration.SSID)) {
            Log.i(dialog.TAG, dialog.configuration.SSID + " network has been deleted");
            dialog.callback.onDeleted();
        } else {
            Log.i(dialog.TAG, " Failed to delete the network :" + dialog.configuration.SSID);
            // OK goes to the callback's dismiss path and More details opens a second notice; the
            // notice is registered with the navigator before it is shown.
            final ChoiceMenuGroup failedDialog = new ChoiceMenuGroup(R.string.settings_forget_network_sub_cat,
                    R.string.settings_forget_network_failed_sub_cat,
                    R.string.settings_ok, R.string.settings_more_details, true);
            failedDialog.firstOption.handler = new ForgetNetworkCancelAction(dialog);
            failedDialog.secondOption.handler = new ForgetNetworkDetailsAction(dialog);
            dialog.dialogManager.registerMenu(failedDialog);
            dialog.dialogManager.showMenu(failedDialog, true);
        }
    }
}
