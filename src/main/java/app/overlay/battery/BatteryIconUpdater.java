package app.overlay.battery;

import android.graphics.drawable.Drawable;

import app.ui.themes.ThemeUtils;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.view.BatteryView;
import com.tallavia.prodigiupdater.R;

/**
 * The BatteryIconUpdater class selects the proper icon for the battery indicator
 * based on the battery state and level, tints it with the selected color scheme
 * and sets it on the view from the UI thread.
 */
public class BatteryIconUpdater implements Runnable {
	
	public final BatteryView view;
	
	public BatteryIconUpdater(BatteryView view) {
		this.view = view;
	}

	@Override
	public void run() {
		// Select the proper icon drawable
		final int icon;
		// When charging is true a level icon is chosen, and when it is false the charging icon is
		// used; the branches follow the field as it stands.
		if (this.view.charging) {
			int level = this.view.level;
			// Bands: below 10 low, 10 to 35 quarter, 36 to 60 half, 61 to 85 three quarters, above
			// 85 full; a level of 35 shows the quarter icon.
			if (level < 10)
				icon = R.drawable.battery_low;
			else if (level <= 35)
				icon = R.drawable.battery_25;
			else if (level <= 60)
				icon = R.drawable.battery_50;
			else if (level <= 85)
				icon = R.drawable.battery_75;
			else
				icon = R.drawable.battery_full;
		} else {
			icon = R.drawable.battery_charging_fullres;
		}
		
		// Tint the icon with the selected color scheme
		final ColorSchemePreference.ColorScheme cs = SettingsManager.getInstance().colorScheme.getSelectedScheme();
		// The drawable is built on the calling thread, and only the finished result is handed to
		// the UI thread.
		final Drawable filteredIcon = ThemeUtils.createFilteredDrawable(icon, cs.menuBackground, cs.menuText, false);

        SettingsManager.getInstance().recordValue(SettingsManager.getInstance().colorScheme, this.view);

		// The view is touched only from the UI thread; the captured filteredIcon is final so the
		// posted task sees this run's drawable.
		CommonActivity.postToUiThread(new Runnable() {
			@Override
			public void run() {
				BatteryIconUpdater.this.view.setImageDrawable(filteredIcon);
			}
		});
	}
}
