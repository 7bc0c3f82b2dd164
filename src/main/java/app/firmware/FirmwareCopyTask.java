/*
 * Copies each zip archive found in the vendor acapela directory into the app's voices directory
 * under the same file name. It runs as a plain Runnable, and the activity is used only to reach
 * the application context.
 */
package app.firmware;

import app.common.util.ZipFileUtils;
import app.update.task.VoicesInstallTask;

import com.tallavia.prodigiupdater.InitializationActivity;

import java.io.File;
import java.io.IOException;

public class FirmwareCopyTask implements Runnable
{
    public final InitializationActivity activity;

    public FirmwareCopyTask(final InitializationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        try
        {
            final File dir = new File("/vendor/acapela");
            final File[] voiceImports =
                    dir.listFiles(new ZipFileUtils.ZipNameFilter());
            // listFiles returns null when the directory is missing or unreadable, so a null result
            // and an empty one both skip copying.
            if (null != voiceImports && voiceImports.length > 0)
            {
                for (final File voiceImportEntry : voiceImports)
                {
                    // The voices directory is looked up again for each archive and keeps the
                    // vendor file name, so an existing file with that name is the copy target.
                    final File target = new File(
                            VoicesInstallTask.getVoicesDirectory(
                                    activity.getApplicationContext()),
                            voiceImportEntry.getName());

                    ZipFileUtils.copyFile(voiceImportEntry, target, null);
                }
            }
        }
        catch (IOException e)
        {
            // The first IOException ends the loop, so later archives are not copied, and the
            // failure is only printed.
            e.printStackTrace();
        }
    }
}
