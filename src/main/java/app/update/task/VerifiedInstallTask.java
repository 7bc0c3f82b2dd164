package app.update.task;

import android.os.Bundle;
import android.util.Log;

import app.update.AppcastVerifier;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.updateservice.service.UpdateCheckService;
import com.tallavia.updateservice.service.UpdateService;

import java.io.File;
import java.io.IOException;

/**
 * Task to deliver updates verified by a public key
 */
public class VerifiedInstallTask extends PackageUpdateTask {

    public final String publicKey;

    /**
     * Construct a new task
     * @param service Update service
     * @param info Update info
     * @param destination path to download the update
     * @param canCopy whether the update may be copied to the external memory
     * @param publicKey public key to verify the jar
     */
    public VerifiedInstallTask(UpdateService service, UpdateInfo info, String destination, boolean canCopy, String publicKey) {
        super(service, info, destination, canCopy);
        this.publicKey = publicKey;
    }

    @Override
    public boolean applyUpdate(UpdateInfo info) {
        File jar = info.getFile();
        boolean verified = false;

        AppcastVerifier verifier = null;
        try {
            // An IOException leaves verified false, so it is treated as an integrity failure. The
            // verifier is closed either way.
            verifier = new AppcastVerifier(publicKey, service);
            verified = verifier.verifyJar(jar);
        } catch (IOException e) {
            // Nothing to do
        } finally {
            if (verifier != null) {
                verifier.close();
            }
        }

        // On failure the downloaded jar is deleted, so a retry downloads it again.
        if (!verified) {
            Log.e("Security", "Integrity could not be verified");
            UpdateManager.getInstance().setStatus(service, UpdateStatus.ERROR_INTEGRITY_CHECK_FAILED, null);
            jar.delete();
        }

        return verified;
    }

    @Override
    public void execute() {
        if (!performUpdate()) {
            return;
        }

        // Checked after download and verification, so a panic file created during the download
        // still stops the install of a remote update.
        if (!update.isLocal && UpdateCheckService.isPanicFilePresent()) {
            Log.w(TAG, "Panic file found, aborting update");
            UpdateManager.getInstance().setStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
            return;
        }

        // Wait for iCatch's signal to resume the task
        Bundle bundle = new Bundle();
        // The "iCatchUpdateReady" extra tells status listeners that this UPDATE_READY is waiting
        // for iCatch. The task stays blocked until resumeUpdate() is called.
        bundle.putBoolean("iCatchUpdateReady", true);
        try {
            UpdateStatus.getHolder().updateStatus(service, UpdateStatus.UPDATE_READY, bundle);
            waitForEvent();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateManager.getInstance().setStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
        }
    }
}
