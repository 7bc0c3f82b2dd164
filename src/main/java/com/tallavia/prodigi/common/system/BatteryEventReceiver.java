package com.tallavia.prodigi.common.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.ui.events.AccessibilityFlags;


import com.tallavia.prodigi.common.application.CommonActivity;

import java.util.concurrent.TimeUnit;

/**
 * Tracks battery broadcasts in a lazily created singleton and forwards level or charging changes
 * to the current activity.
 */
public class BatteryEventReceiver extends BroadcastReceiver {

	public final static String tag = BatteryEventReceiver.class.getSimpleName();

	public static BatteryEventReceiver instance = null;

	public long lastChangeNanos = System.nanoTime();

	public final BatteryState state = new BatteryState();

	private BatteryEventReceiver(){}

	/**
	 * Synchronized so concurrent first calls create only one receiver instance.
	 */
	public synchronized static BatteryState getState() {
		if(instance==null)
			instance = new BatteryEventReceiver();

		return instance.state;
	}

	public static class BatteryState {
		public boolean plugged = false;
		/**
		 * -1 means the level is unknown, either before any broadcast or after a report without
		 * power information.
		 */
		public int level = -1;
		public ChargingState chargingState = ChargingState.UNKNOWN;
		public boolean present = false;
	}

	public enum ChargingState {
		UNKNOWN,
		CHARGING,
		BATTERY
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		int chargerStatus;
		int plugged;
		int level;
		boolean charging;
		boolean stateChanged;

		ChargingState newState = ChargingState.BATTERY;

		final long FIVE_SECONDS = TimeUnit.SECONDS.toMillis(5);

		final CommonActivity commonActivity = CommonActivity.instance;

		//Extract relevant state from the Intent
		state.present = intent.getBooleanExtra("present", false);
		chargerStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		state.plugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;

		//Process the charger status only if there is actual information about power
		if(chargerStatus != BatteryManager.BATTERY_STATUS_UNKNOWN && state.present) {
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// Charging requires both an AC or USB plug and a charging or full status; wireless
			// power counts as battery.
			charging = state.plugged && (chargerStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargerStatus == BatteryManager.BATTERY_STATUS_FULL);

			// Reduce the charger status to the new charging state, depending on the last charging state.
			switch (state.chargingState) {
				case UNKNOWN:
					if(charging){
						newState = ChargingState.CHARGING;
					} else {
						newState = ChargingState.BATTERY;
						lastChangeNanos = System.nanoTime();
					}
					break;
				case CHARGING:
					if(charging){
						newState = ChargingState.CHARGING;
					} else {
						newState = ChargingState.BATTERY;
						lastChangeNanos = System.nanoTime();
					}
					break;
				case BATTERY:
					if(charging){
						newState = ChargingState.CHARGING;
					} else {
						newState = ChargingState.BATTERY;
					}
					break;
			}
			// Compared against the old state before it is overwritten below.
			stateChanged = newState != state.chargingState;

			// Only update the stored data when the charging state or the battery level changed
			if(stateChanged || state.level != level) {
				if (stateChanged) {
					state.chargingState = newState;
				}

				// Update battery level
				if(state.level != level){
					state.level = level;
				}

				// Notify the current activity
				if( commonActivity!= null && !commonActivity.onPowerStateChanged(level, newState == ChargingState.CHARGING, stateChanged)){

					if(!stateChanged) return;
					if(charging==false) return;
					if(!state.plugged) return;
					// We skip this if accessibility is enabled and the last change is less than five seconds old
					if(AccessibilityFlags.enabled && (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-lastChangeNanos)<FIVE_SECONDS)) return;
				}
			}

		} else {
			// Without usable power information the level and state go back to their unknown values
			// and the activity refocuses.
			state.level = -1;
			state.chargingState = ChargingState.UNKNOWN;
			// Notify the current activity, if any
			if(commonActivity!=null)
				commonActivity.onResetFocus();
		}
	}
}
