/*
 * Menu entry for one scanned Wi-Fi network, drawn with security and signal icons, whose submenu is
 * built on first open from the device's saved configurations and current connection. Depending on
 * those, the submenu offers a direct connect, a password form, proxy settings and a forget dialog.
 * The item also receives the connector's outcome callbacks and the forget dialog's callbacks; each
 * connection outcome clears its children so the next open rebuilds them, then shows a notice or
 * returns to the network list.
 */
package app.wifi;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.wifiLocation.ListNetworksActivity;
import com.tallavia.prodigiupdater.R;

import c.c.b.a.display.ColorHelper;
import c.c.b.a.display.ScreenInfo;
import app.menu.MenuNavigator;
import app.menu.MenuTouchListener;
import app.menu.MenuTouchProvider;
import app.menu2.ActionMenuItem;
import app.menu2.BaseMenuItem;
import app.menu2.InputMenuItem;
import app.menu2.ItemAction;
import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.menu2.PasswordMenuItem;
import app.menu2.SingleActionGroup;
import app.menu2.SubmenuItem;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;
import app.support.SoundPlayer;
import app.wifi.proxy.AdvancedWifiSettings;
import app.wifi.proxy.ProxyConfig;
import tts.client.TtsClientApi;
import tts.service.Interruptibility;

import java.util.Objects;
import java.util.Vector;

/**
 * Equality and hashing use only the SSID, so two scan entries with the same name count as one item
 * in collections.
 */
public class WifiNetworkItem extends SubmenuItem implements NetworkItemListener,
        NetworkCallback {

    public static final String TAG = WifiNetworkItem.class.toString();
    public final String ssid;
    public final WifiConnector.SecurityType security;
    public final WifiConnector wifiConnector = WifiConnector.getInstance();
    /**
     * Bucket derived once from the strength given to the constructor; it picks the signal icon.
     */
    public final WifiConnector.SignalLevel signalLevel;

    public final MenuNavigator navigator;
    public final ListNetworksActivity activity;
    /**
     * Set by getItems when a configured network matches this SSID and cleared by onDeleted; it
     * decides which actions the submenu offers.
     */
    public boolean savedNetwork;
    /**
     * Assigned only when getItems builds the submenu for an unsaved network not currently
     * connected; the password form passes it to the connector.
     */
    public ProxyConfig proxyConfig;
    /**
     * The network list menu holding this item; outcome handlers return to it.
     */
    public final MenuContainer listItem;

    /**
     * When true, dismissing the success notice finishes the activity unless the connector reports
     * a camera connection.
     */
    public boolean autoFinish;

    /**
     * Configuration matched by getItems for this SSID; handed to the forget dialog.
     */
    public WifiConfiguration savedConfig;

    public WifiNetworkItem(final String networkSsid,
                           final int signalStrength,
                           final WifiConnector.SecurityType networkSecurity,
                           final boolean secured,
                           final MenuNavigator navigator,
                           final ListNetworksActivity activity,
                           final MenuContainer listItem,
                           final boolean autoFinish) {
        // The label adds localized secured and signal words to the SSID, while the custom title
        // keeps the bare SSID.
        super(new LocalizedString(networkSsid, buildLabel(networkSsid, secured, signalStrength)));
        customTitle = new LocalizedString(networkSsid, networkSsid);
        Log.i(TAG, "Found network " + networkSsid);
        this.ssid = networkSsid;
        this.security = networkSecurity;
        this.navigator = navigator;
        // Thresholds in dBm: above -50 is excellent, -50 down to -65 is good, anything lower is
        // weak; for example -58 gives GOOD and -70 gives WEAK.
        WifiConnector.SignalLevel sl = WifiConnector.SignalLevel.WEAK;
        if (signalStrength > -50)
            sl = WifiConnector.SignalLevel.EXCELLENT;
        else if (signalStrength >= -65)
            sl = WifiConnector.SignalLevel.GOOD;
        this.signalLevel = sl;
        this.activity = activity;
        this.listItem = listItem;
        this.autoFinish = autoFinish;
    }

    /**
     * Joins the SSID, the secured word when secured, and the signal word with comma and space; its
     * buckets match the constructor's, so -40 with secured true gives the SSID, the secured word,
     * then the excellent word.
     */
    private static String buildLabel(final String networkSsid,
                                     final boolean secured,
                                     final int signalStrength) {
        String text = networkSsid;
        if (secured) {
            text = text +
                    ", " +
                    CommonApplication.resourceHelper.getLocalized(R.string.settings_secured_wifi).display;
        }

        final WifiConnector.SignalLevel level;
        if (signalStrength > -50) {
            level = WifiConnector.SignalLevel.EXCELLENT;
        } else if (signalStrength < -65) {
            level = WifiConnector.SignalLevel.WEAK;
        } else {
            level = WifiConnector.SignalLevel.GOOD;
        }

        return text +
                ", " +
                CommonApplication.resourceHelper.getLocalized(level.stringResId).display;
    }

    @Override
    public void bindView(final View view,
                         final ColorScheme colorScheme,
                         final boolean ellipsize,
                         final boolean wrapText,
                         final MenuTouchProvider touchProvider) {
        bindText(view, colorScheme, ellipsize, wrapText);
        MenuTouchListener menuTouchListener = touchProvider.getTouchListener();
        view.setBackground(menuTouchListener.listView.topGradient);
        view.setOnTouchListener(menuTouchListener);
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(
                ((ColorScheme) ColorHelper.currentColorScheme()).menuBackground,
                PorterDuff.Mode.SRC_IN);
        final ImageView securityIcon = view.findViewById(R.id.wifi_security);
        if (security != WifiConnector.SecurityType.NONE) {
            securityIcon.setColorFilter(filter);
            securityIcon.setVisibility(View.VISIBLE);
            // Icon widths scale with the raw screen height: a height of 1000 px gives 200 px
            // icons.
            securityIcon.getLayoutParams().width = ScreenInfo.rawScreenHeight / 5;
        } else {
            // GONE rather than INVISIBLE, so open networks reserve no space for the security icon.
            securityIcon.setVisibility(View.GONE);
        }

        final ImageView signalIcon = view.findViewById(R.id.wifi_signal_strength);
        signalIcon.getLayoutParams().width = ScreenInfo.rawScreenHeight / 5;
        final int signalDrawableId;

        switch (signalLevel) {
            case EXCELLENT:
                signalDrawableId = R.drawable.wifi_excellent_signal;
                break;
            case GOOD:
                signalDrawableId = R.drawable.wifi_good_signal;
                break;
            default:
                signalDrawableId = R.drawable.wifi_weak_signal;
        }

        signalIcon.setImageDrawable(CommonApplication.resourceHelper.getDrawable(signalDrawableId));
        signalIcon.setColorFilter(filter);
    }

    /**
     * Builds children lazily: when the child list is empty it checks saved configurations and the
     * current connection, adds the matching actions and returns the rebuilt list; otherwise the
     * existing children come back untouched, which is why refreshItem empties the list after a
     * connection outcome.
     */
    @Override
    public Vector<MenuItem> getItems() {
        final Vector<MenuItem> items = super.getItems();

        if (items.isEmpty()) {

            WifiInfo info = wifiConnector.wifiManager.getConnectionInfo();
            if (wifiConnector.wifiManager.getConfiguredNetworks() != null) {
                // Configured SSIDs are stored with surrounding quotes, so a scanned name Home is
                // compared with the quoted form; the first match wins.
                for (WifiConfiguration configuration : wifiConnector.wifiManager.getConfiguredNetworks()) {
                    final String ssid = configuration.SSID;
                    if (ssid != null && ssid.equals("\"" + this.ssid + "\"")) {
                        savedConfig = configuration;
                        savedNetwork = true;
                        break;
                    }
                }
            }

            // The connection info SSID is quoted too, and the substring strips its first and last
            // characters; when the device is already on this network, no connect action or proxy
            // settings are added.
            if (TextUtils.isEmpty(info.getSSID())
                    || !this.ssid.equals(info.getSSID().substring(1, info.getSSID().length() - 1))) {
                final BaseMenuItem action;
                // Saved networks reconnect from their stored configuration; unsaved secured ones
                // need the password form; unsaved open ones connect directly.
                if (savedNetwork) {
                    final ActionMenuItem actionItem =
                            new ActionMenuItem(R.string.settings_connect_wifi_sub_cat);
                    actionItem.handler = new ConnectSecuredNetworkAction(this);
                    action = actionItem;
                } else {
                    if (security != WifiConnector.SecurityType.NONE) {
                        action = new PasswordEntryItem();
                    } else {
                        final ActionMenuItem actionItem =
                                new ActionMenuItem(R.string.settings_connect_wifi_sub_cat);
                        actionItem.handler = new ConnectOpenNetworkAction(this);
                        action = actionItem;
                    }
                }
                addChild(action);
                    // Proxy settings are offered only for new networks; proxyConfig stays
                    // null otherwise.
                    if (!savedNetwork) {
                    // The advanced submenu is built with this ProxyConfig and registered so the
                    // navigator can open it.
                    proxyConfig = new ProxyConfig();
                    final AdvancedWifiSettings advanced = new AdvancedWifiSettings(proxyConfig);
                    addChild(advanced);
                    navigator.registerMenu(advanced);
                }
            }
            // Forget is offered for any saved network, connected or not, with this item as its
            // callback.
            if (savedNetwork) {
                final ForgetNetworkDialog forgetDialog = new ForgetNetworkDialog(savedConfig,
                        navigator, this);
                navigator.registerMenu(forgetDialog);
                addChild(forgetDialog);

            }

            // Read again after adding so the newly built children are returned.
            return super.getItems();
        }

        return items;
    }

    /**
     * Connector callback for a failed attempt: children are cleared at once, while building and
     * showing the notice is posted to the UI thread.
     */
    public void onConnectionFailed() {
        refreshItem();
        Log.i(TAG, "Connection to the network failed");

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideKeyboard();
                activity.dismissDialogs();

                final SingleActionGroup failedDialog = new SingleActionGroup(
                        R.string.settings_wifi_connection_failed,
                        R.string.settings_ok);

                failedDialog.actionItem.handler = new ItemAction() {
                    @Override
                    public void run() {
                        activity.refreshList();
                        activity.hideSystemUi();

                        navigator.showMenu(listItem, true);
                    }
                };
                navigator.registerMenu(failedDialog);
                navigator.showMenu(failedDialog, true);
            }
        });
    }

    /**
     * The success notice is created here, its OK handler is attached on the UI thread, and the
     * notice itself is shown 500 ms later after hiding the keyboard and closing dialogs.
     */
    public void onConnectionSucceeded() {
        refreshItem();
        Log.i(TAG, "Connection to the network succeed");

        final SingleActionGroup succeedDialog = new SingleActionGroup(
                R.string.settings_wifi_connection_succeed,
                R.string.settings_ok);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                succeedDialog.actionItem.handler = new ItemAction() {
                    @Override
                    public void run() {
                        // A camera connection keeps the list open even when autoFinish is set.
                        if (autoFinish && !WifiConnector.getInstance().isConnectedToCamera()) {
                            activity.finish();
                        } else {
                            activity.refreshList();
                            activity.hideSystemUi();
                            navigator.showMenu(listItem, true);
                        }
                    }
                };
            }
        });

        CommonActivity.postDelayedToUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideKeyboard();
                activity.dismissDialogs();

                navigator.registerMenu(succeedDialog);
                navigator.showMenu(succeedDialog, true);
            }
        }, 500);
    }

    /**
     * Children are cleared, then ConnectionAuthFailedTask on the UI thread offers a new password
     * entry.
     */
    public void onAuthenticationFailed() {
        refreshItem();
        Log.i(TAG, "Authentication to the network failed");
        this.activity.runOnUiThread(new ConnectionAuthFailedTask(this));
    }

    /**
     * Empties the submenu so the next getItems call rebuilds it from current state, and resets the
     * navigator's state for this item.
     */
    public final void refreshItem() {
        clearChildren();
        navigator.resetMenuState(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiNetworkItem)) {
            return false;
        }
        final WifiNetworkItem that = (WifiNetworkItem) o;
        return Objects.equals(ssid, that.ssid);
    }

    @Override
    public MenuType getType() {
        return MenuType.NETWORK;
    }

    /**
     * Equal items share an SSID, so hashing the SSID with a constant type keeps equals and
     * hashCode consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ssid, MenuType.NETWORK);
    }

    /**
     * Interrupts current speech only when asked, and lets later speech cut this off.
     */
    @Override
    public void speak(final TtsClientApi ttsApi, final boolean interrupt) {
        ttsApi.speak(getTitleText().display, interrupt, Interruptibility.INTERRUPTIBLE);
    }

    /**
     * Reached from the forget failure notice's OK and from closing its details: returns to the
     * list, then resets this item's menu state while keeping its children.
     */
    @Override
    public void onDismissed() {
        this.navigator.showMenu(this.listItem, true);
        this.navigator.resetMenuState(this);
    }

    /**
     * savedNetwork is cleared before refreshItem so the rebuilt submenu offers connect options
     * unless the configuration is still found.
     */
    @Override
    public void onDeleted() {
        savedNetwork = false;
        refreshItem();
        this.activity.refreshList();
        this.navigator.showMenu(this.listItem, true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.wifi_item;
    }

    @Override
    public int getTextViewId() {
        return R.id.wifi_item_SSID;
    }

    /**
     * Credential form with an identity field for EAP networks and a password field; finishing
     * entry on the keyboard hands them to the connector with the enclosing item as listener. The
     * constructor registers the form with the navigator, so each new instance is ready to show.
     */
    public class PasswordEntryItem extends SubmenuItem implements TextView.OnEditorActionListener {
        public final InputMenuItem identityField;
        public final InputMenuItem passwordField;

        /**
         * Constructs a new PasswordEntryItem instance
         */
        public PasswordEntryItem() {
            super(R.string.settings_connect_wifi_sub_cat);
            customTitle = CommonApplication.resourceHelper.getLocalized(R.string.settings_wifi_networks_connect);
            // The identity field always exists but becomes a child only for EAP, so other security
            // types never show it.
            this.identityField =
                    new InputMenuItem(R.string.settings_wifi_identity,
                            "", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT, this);
            if (security == WifiConnector.SecurityType.EAP) {
                addChild(this.identityField);
            }
            this.passwordField =
                    new PasswordMenuItem(R.string.settings_wifi_password, this);
            addChild(this.passwordField);
            navigator.registerMenu(this);
        }

        @Override
        public void onLeave() {
            activity.refreshList();
            EditText editText = this.passwordField.editTextRef.get();
            this.passwordField.setValue("");
            if (editText != null) {
                editText.setText("");
            }

            activity.hideKeyboard();
            activity.hideSystemUi();
        }

        @Override
        public LocalizedString getTitleText() {
            return customTitle;
        }

        /**
         * NEXT only checks input: an empty field plays an error beep, and the event is consumed.
         * DONE or SEARCH attempts the connection; any other action returns false so default
         * handling runs.
         */
        @Override
        public boolean onEditorAction(final TextView v,
                                      final int actionId,
                                      final KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    navigator.menuView.clearFocus();
                    final boolean valid = v.length() > 0;
                    if (!valid) {
                        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);
                    }
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    return true;
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_DONE:
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    if (passwordField != null && passwordField.value != null) {
                        String identity = "";
                        // For EAP, a missing identity value or one whose speech is null or empty
                        // moves the navigator up and skips the connection.
                        if (security == WifiConnector.SecurityType.EAP) {
                            if (identityField == null) {
                                navigator.moveUp();
                                break;
                            } else if (identityField.value == null) {
                                navigator.moveUp();
                                break;
                            } else if (identityField.value.speech == null
                                    || identityField.value.speech.equals("")) {
                                navigator.moveUp();
                                break;
                            } else {
                                identity = identityField.value.speech;
                            }
                        }
                        // The typed speech text is sent as the password; networks other than EAP
                        // send an empty identity.
                        activity.showAccessibleDialog(false);
                        wifiConnector.connectNewNetwork(ssid,
                                passwordField.value.speech,
                                identity,
                                security,
                                proxyConfig,
                                WifiNetworkItem.this);
                    }
                    break;
                default:
                    return false;
            }
            // DONE and SEARCH also end here, so they return false even after starting a
            // connection.
            return false;
        }
    }
}
