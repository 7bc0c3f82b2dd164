package com.tallavia.updateservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Tablet application should extend this class and overriding the right methods to start checking
 * for updates onReceive.
 *
 * This class monitors the network connection.
 * - If it detects that the internet connexion is active, it starts its checking process.
 * - If it does not have internet connexion, it does nothing.
 */
@Deprecated
public abstract class AbstractAutomaticUpdateCheck extends BroadcastReceiver {

    public static final String logTag = AbstractAutomaticUpdateCheck.class.getName();
    /**
     * Only day precision is kept, so checks are compared per calendar day. SimpleDateFormat is not
     * thread safe and this instance is shared.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static boolean registered = false;

    public abstract void performUpdateCheck(Context context);

    /**
     * Postpone next checking to {@code nbDays} days
     *
     * @param nbDays  The number of days to not check updates.
     * @param context To retrieve the application preferences.
     */
    public static void postponeCheckByDays(int nbDays, Context context) {

        // Uses the formatter's own calendar, which changes that shared state.
        Calendar lastCheckCalendar = dateFormat.getCalendar();
        lastCheckCalendar.setTime(new Date());
        // Example: on 2 with nbDays 5 the stored date is 5 days later; add rolls the month and
        // year as needed.
        lastCheckCalendar.add(Calendar.DAY_OF_MONTH, nbDays);

        String lastCheckDate = dateFormat.format(lastCheckCalendar.getTime());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastCheckDate", lastCheckDate);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Check for network availability
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // With no connected network no check runs, but the screen-on registration below still
        // happens.
        if ((networkInfo != null) && networkInfo.isConnected()) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Preference can tell us to always perform update checking
            if (prefs.getBoolean("alwaysCheck", false)) {
                performUpdateCheck(context);
            } else {
                // Check if the last check date has passed
                String lastCheckDateString = prefs.getString("lastCheckDate", "1970-01-01");

                Date lastCheckDate;
                try {
                    lastCheckDate = dateFormat.parse(lastCheckDateString);
                } catch (ParseException e) {
                    Log.e(logTag, "Error parsing " + lastCheckDateString);

                    // An unparsable date is treated as the epoch, which forces a check.
                    lastCheckDate = new Date(0); // Date year: 1970
                }

                Date today = new Date();

                // The stored date parses to its midnight, so a check runs on any time after that
                // day starts, including the stored day itself.
                if (today.after(lastCheckDate)) {
                    performUpdateCheck(context);
                }
            }
        }

        // The static flag registers this receiver for screen-on at most once per process.
        if (!registered) {
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            context.getApplicationContext().registerReceiver(this, screenFilter);
            registered = true;
        }
    }
}
