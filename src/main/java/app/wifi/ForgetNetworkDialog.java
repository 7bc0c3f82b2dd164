/*
 * Yes/No confirmation for removing a saved network; it carries the configuration, navigator and
 * callback that the follow-up actions read through its public fields.
 */
package app.wifi;

import android.net.wifi.WifiConfiguration;

import app.menu.MenuNavigator;
import app.menu2.ChoiceMenuGroup;
import app.menu2.ItemAction;

import com.tallavia.prodigiupdater.R;

public class ForgetNetworkDialog extends ChoiceMenuGroup {

    public final String TAG = ForgetNetworkDialog.class.getName();
    public final MenuNavigator dialogManager;
    public final WifiConfiguration configuration;
    public final NetworkCallback callback;
    /**
     * Shared connector instance, read by the confirm action to perform the removal.
     */
    public final WifiConnector wifiConnector = WifiConnector.getInstance();

    /**
     * Constructs a new ForgetNetworkDialog
     *
     * @param configuration network configuration which is handled
     * @param dialogManager dialog manager
     * @param callback      refresh callback
     */
    public ForgetNetworkDialog(final WifiConfiguration configuration,
                               final MenuNavigator dialogManager,
                               final NetworkCallback callback) {
        super(R.string.settings_forget_network_sub_cat,
                R.string.settings_forget_network_question_line1,
                R.string.settings_yes, R.string.settings_no, false);
        setValueByIndex(R.string.settings_forget_network_question_line2);
        this.configuration = configuration;
        this.dialogManager = dialogManager;
        this.callback = callback;
        // Yes removes the network; No only steps the navigator back, so neither callback method
        // runs.
        this.firstOption.handler = new ForgetNetworkConfirmAction(this);
        this.secondOption.handler = new ItemAction() {
            @Override
            public void run() {
                dialogManager.goBack();
            }
        };
    }
}
