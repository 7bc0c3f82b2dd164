package com.tallavia.prodigiupdater;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.common.util.SystemPropertyUtils;
import app.firmware.UpdateNotifier;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.updateservice.AbstractAutomaticUpdateCheck;
import com.tallavia.updateservice.service.UpdateCheckService;


/**
 * Starts the update check service with this app's settings. Also the automatic check: started at
 * boot, then on each screen-on (see AbstractAutomaticUpdateCheck).
 */
public class UpdateCheck extends AbstractAutomaticUpdateCheck {

    /** The Release branch; the pref "remoteAppcastUrl" points the check elsewhere. */
    public static final String DEFAULT_UPDATE_URL = "http://updates.example/web/Vendor/Device/Update/Release/";
    /**
     * The same alias AppcastVerifierTest passes to AppcastVerifier.
     */
    public static final String KEY_ALIAS = "prodigi-appcast";
    /** Name of the panic file beside the appcast: while the server has it, nothing is installed. */
    public static final String PANIC_FILE_NAME = "panic";

    @Override
    public void performUpdateCheck(Context context) {
        // The automatic check looks both remotely and locally, and never offers older builds.
        launchUpdateCheck(context, true, true, false);
    }

    /**
     * @param remote look for the server's appcast
     * @param local look for packages in the local update folders
     * @param allowDowngrade offer older builds too (going back to the Release branch)
     */
    public static void launchUpdateCheck(Context context, boolean remote, boolean local, boolean allowDowngrade) {
        UpdateStatus.StatusHolder holder = UpdateStatus.getHolder();
        // Only one notifier is created and registered. Later checks reuse it instead of
        // registering a second one.
        if (holder.currentTask == null) {
            holder.currentTask = new UpdateNotifier();
            holder.register(holder.currentTask);
        }
        Intent intent = new Intent(context, UpdateCheckService.class);
        intent.putExtra("checkForSystemUpdates", true);
        intent.putExtra("checkForApplicationUpdates", true);
        intent.putExtra("checkForRemoteUpdates", remote);
        intent.putExtra("defaultUpdateUrl", DEFAULT_UPDATE_URL);
        // Read from the preferences on every launch, so a changed "remoteAppcastUrl" takes effect
        // on the next check.
        intent.putExtra("panicFileUrl", getPanicFileUrl());
        intent.putExtra("keyAliasExtra", KEY_ALIAS);
        // Without local, the folder extras are left out entirely, not sent empty.
        if (local) {
            intent.putExtra("applicationUpdateFolders", getApplicationUpdateFolders());
            // Joined with no separator, so this path is only right if getUpdatesDir ends with one.
            intent.putExtra("applicationUnzipFolder", UpdateCheckService.getUpdatesDir(context) + "bundled");
        }
        intent.putExtra("deviceCompatibilityGroup", getDeviceCompatibilityGroup());
        intent.putExtra("allowAppDowngrade", allowDowngrade);
        context.startService(intent);
    }

    /** The panic file sits beside the appcast of the current branch. */
    public static String getPanicFileUrl() {
        // Plain concatenation, so the preference must end with "/" as the default does: the
        // default gives ".../Update/Release/panic".
        return PreferenceManager.getDefaultSharedPreferences(CommonApplication.context)
                .getString("remoteAppcastUrl", DEFAULT_UPDATE_URL) + PANIC_FILE_NAME;
    }

    /** The storage roots where update packages can be dropped: USB disk, SD card, internal storage. */
    public static String[] getApplicationUpdateFolders() {
        return new String[] {
                UpdateCheckService.usbDir.getPath(),
                UpdateCheckService.sdCard1Dir.getPath(),
                UpdateCheckService.internalSdDir.getPath()
        };
    }

    /** The device's group, the property that system packages carry in their build.prop; -1 if none. */
    public static int getDeviceCompatibilityGroup() {
        // A value that is not a number is treated like a missing one: -1.
        try {
            return Integer.parseInt(SystemPropertyUtils.getProperty("device.compatibility_group", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
