/*
 * Launch screen that asks for storage permission, and also location when
 * extra_need_location_services is set. onCreate either proceeds at once or shows the permission
 * dialog, and the dialog's result also calls proceed. proceed then starts the firmware copy and
 * the update check unless extra_permission_only is set, and always finishes the screen.
 */
package com.tallavia.prodigiupdater;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import app.firmware.FirmwareCopyTask;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.wifiLocation.EnableWifiLocationActivity;

/**
 * The launcher: gets the runtime permissions the updater needs, then opens the update check.
 * With "extra_permission_only" it only gets the permissions (and, with
 * "extra_need_location_services", location too) and finishes.
 */
public class InitializationActivity extends Activity {

    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    public static final int PERMISSION_REQUEST = 1;

    public boolean permissionOnly;
    public boolean needLocation;

    public static boolean hasPermissions(String... perms) {
        // Before Android 6 permissions are granted at install time, so they count as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (CommonApplication.context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionOnly = getIntent().getBooleanExtra("extra_permission_only", false);
        needLocation = getIntent().getBooleanExtra("extra_need_location_services", false);
        String[] perms = storagePermissions;
        if (needLocation) {
            // Storage and location permissions are requested together in one dialog.
            perms = new String[] { storagePermissions[0], storagePermissions[1], locationPermissions[0], locationPermissions[1] };
        }
        if (hasPermissions(perms)) {
            proceed();
        } else {
            requestPermissions(perms, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read; proceed checks storage again and skips the update check
        // if it was denied.
        proceed();
    }

    public void proceed() {
        // isLocationEnabled exists only from API 28, so on older versions the location screen is
        // never opened.
        if (needLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            // Started without waiting for a result; this screen still goes on and finishes.
            startActivity(new Intent(this, EnableWifiLocationActivity.class).putExtra("LOCATION_REQUEST", true));
        }
        // Without storage access the check cannot run: it would only ask again
        if (!permissionOnly && hasPermissions(storagePermissions)) {
            // The copy runs on the shared executor, so it does not hold up starting the update
            // check.
            CommonApplication.executorService.execute(new FirmwareCopyTask(this));
            Intent check = new Intent(this, UpdateCheckActivity.class);
            // Started by the setup wizard: the check hands it the wizard's "next" intent
            if (getIntent().hasExtra("scriptUri")) {
                check.putExtra("setupWizard", getIntent());
            }
            startActivity(check);
        }
        finish();
    }
}
