/*
 * A menu row showing battery level and charging state, taken from BatteryEventReceiver's shared
 * state. bindView compares that state, and the colour scheme recorded for the BatteryView, with
 * what the view last drew. Only on a change does it queue a BatteryIconUpdater on the shared
 * executor to redraw the icon. The spoken and shown subtitle is kept separately in batteryTitle,
 * which resetBattery or updateBatteryTitle must rebuild.
 */
package app.menu2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.menu.MenuTouchProvider;
import app.overlay.battery.BatteryIconUpdater;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigi.common.system.BatteryEventReceiver;
import com.tallavia.prodigi.common.view.BatteryView;
import com.tallavia.prodigiupdater.R;

public class BatteryMenuItem extends BaseMenuItem {

    /**
     * Starts empty, so the row shows only its title until a level is known.
     */
    public LocalizedString batteryTitle = LocalizedString.EMPTY;

    public BatteryMenuItem() {
        // A null action makes getAction return SCROLL_ACTION.
        super(R.string.settings_battery, null);
    }

    public int getLayoutId() {
        return R.layout.menu_item_battery;
    }


    @Override
    public void bindView(View view, ColorSchemePreference.ColorScheme scheme, boolean useBold, boolean underlined, MenuTouchProvider touchProvider) {
        bindText(view, scheme, useBold, underlined);

        final BatteryEventReceiver.BatteryState state = BatteryEventReceiver.getState();
        final BatteryView batteryView = view.findViewById(R.id.battery_view);


        /* Battery level not known yet */

        if (state.level == -1) {
            // While the level is unknown (-1), the view is given fixed placeholder values and an
            // icon is still decoded.
            batteryView.charging = true;
            batteryView.level = 0;
            final BatteryIconUpdater decodeTask = new BatteryIconUpdater(batteryView);
            CommonApplication.executorService.execute(decodeTask);


        } else {
            // The view's charging flag is set true when the state is anything other than CHARGING.
            final boolean newState = state.chargingState != BatteryEventReceiver.ChargingState.CHARGING;
            final short newLevel = (short) state.level;
            // A redraw happens only when the charging flag or level differs, or the colour scheme
            // changed for this view. This avoids queuing a decode on every rebind.
            if (batteryView.charging != newState || batteryView.level != newLevel ||
                    SettingsManager.getInstance().hasChanged(SettingsManager.getInstance().colorScheme, batteryView)) {
                batteryView.charging = newState;
                batteryView.level = newLevel;
                // A negative level other than -1 clears the icon instead of decoding one.
                if (newLevel < 0) {
                    batteryView.setImageDrawable(null);
                } else {
                    final BatteryIconUpdater decodeTask = new BatteryIconUpdater(batteryView);
                    CommonApplication.executorService.execute(decodeTask);
                }
            } else {
                // With nothing changed, the current scheme is recorded against the view so later
                // comparisons have a baseline.
                SettingsManager.getInstance().recordValue(SettingsManager.getInstance().colorScheme, batteryView);
            }
        }
    }

    public void updateBatteryTitle(int level, boolean charging) {
        final ProdigiResources resourceHelper = CommonApplication.resourceHelper;
        // The charging suffix is added only while charging below 100. For example, 80 and charging
        // gives "80% " followed by the formatted charging text, while 100 and charging gives "100%
        // " with a trailing space.
        final String chargingText = charging && level < 100 ? String.format(resourceHelper.getPlainString(R.string.settings_battery_charging_format),
                resourceHelper.getPlainString(R.string.settings_battery_charging)) : "";

        final String value = level + "% " + chargingText;
        batteryTitle = new LocalizedString(value);
    }

    /**
     * Rebuilds the title from the receiver's state; an unknown level clears it.
     */
    public void resetBattery() {
        final BatteryEventReceiver.BatteryState state = BatteryEventReceiver.getState();
        if (state.level == -1) {
            batteryTitle = LocalizedString.EMPTY;
        } else {
            updateBatteryTitle(state.level, state.chargingState == BatteryEventReceiver.ChargingState.CHARGING);
        }
    }

    @Override
    public MenuType getType() {
        return MenuType.BATTERY;
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return batteryTitle;
    }

    @Override
    public boolean activate(boolean toNext) {
        return false;
    }

    @Override
    public boolean toggle(boolean cw) {
        return false;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        final View result = super.createView(context, inflater, parent);
        final BatteryView batteryView = result.findViewById(R.id.battery_view);
        batteryView.setAdjustViewBounds(true);
        // The icon is capped at 40% of the row height, e.g. a 100 px row allows at most 40 px.
        batteryView.setMaxHeight((int) (MenuView.ROW_HEIGHT*0.4f));
        return result;
    }
}
