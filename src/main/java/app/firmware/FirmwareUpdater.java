/*
 * Flashing is driven by USB mode changes and media broadcasts, not by direct calls.
 * enableMassStorage first sets USB mode 0, then registers MediaEventReceiver, then sets USB mode
 * 2. The receiver handles each broadcast on the shared executor. A mount of the "HW" volume runs
 * copyFirmware, which writes the archive entry, checks its SHA-256 against the manifest attribute
 * and unmounts the volume. The resulting unmount broadcast unregisters the receiver and passes
 * relativePath to installer.update. An unmountable disk triggers one installer.reformat; if that
 * fails, the receiver repartitions the disk and restarts mass storage. relativePath, mediaReceiver
 * and reformatDone carry state between broadcasts, and every failure path ends in abort.
 */
package app.firmware;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Base64;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.dordanor.DordaNorAdapter;
import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.application.CommonApplication;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.Attributes;

/**
 * Drives a firmware copy onto a mass-storage volume labeled "HW", then starts the install through
 * DordaNorAdapter, using hidden StorageManager APIs found by reflection.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class FirmwareUpdater {
    /**
     * This is the application context, and the receiver is both registered and unregistered on it.
     */
    public final Context context;
    public final DordaNorAdapter installer;
    /**
     * This holds the jar file, the entry and the manifest attributes read by copyFirmware. The
     * attributes must include SHA-256-Digest.
     */
    public final ZipFileUtils.ZipEntryInfo firmwareSource;
    public final StorageManager storageManager;

    public final static String TAG = "c.c.c.a";

    /**
     * copyFirmware sets this to the firmware path relative to the volume root, and the unmount
     * branch reads it. It stays null if no external media directory lay under the mounted volume.
     */
    public String relativePath;
    /**
     * This is non-null only while registered. Every unregister call sets it back to null, so abort
     * and the unmount branch never unregister the same receiver twice.
     */
    public MediaEventReceiver mediaReceiver;

    /**
     * This is set on the first unmountable broadcast whether or not the reformat succeeds, so
     * installer.reformat runs at most once per instance.
     */
    public boolean reformatDone = false;

    public FirmwareUpdater(Context context, DordaNorAdapter installer,
                           ZipFileUtils.ZipEntryInfo firmwareSource)
    {
        this.context = context.getApplicationContext();
        this.installer = installer;
        this.firmwareSource = firmwareSource;
        this.storageManager =
                this.context.getSystemService(StorageManager.class);
    }

    /**
     * Maps a public StorageVolume to the hidden volume object by taking its id and calling
     * findVolumeById, then reads that volume's disk label. The method returns null on any
     * reflection failure or when there is no disk, and the receiver treats that as "not HW".
     */
    public static String volumeLabel(FirmwareUpdater instance,
                                     StorageManager storageManager, StorageVolume storageVolume)
    {
        String volumeLabel = null;
        try
        {
            final String volumeUuid = (String)
                    storageVolume.getClass().getMethod("getId").invoke(storageVolume);
            Object volume = storageManager.getClass().
                    getMethod("findVolumeById", String.class).invoke(storageManager, volumeUuid);
            volumeLabel = instance.getDiskLabel(volume);
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
        }
        return volumeLabel;
    }

    /**
     * This can run more than once. A null message logs nothing, which suits callers that print
     * their own exception.
     */
    public void abort(String message)
    {
        if (message != null)
        {
            Log.e(TAG, message);
        }

        if (mediaReceiver != null)
        {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        // USB mode 1 is the mode restored after every failure, before the update is reported as a
        // generic failure.
        installer.setUsbMode(1);

        UpdateManager.getInstance().finishUpdate(context, UpdateStatus.ERROR_GENERIC_FAILURE, null);
    }

    /**
     * Unregisters the receiver before repartitioning. The caller then runs enableMassStorage,
     * which registers a fresh receiver, so only one is ever live. Reflection errors propagate up
     * to the receiver's catch, which aborts.
     */
    public final void partitionDisk(Object volume)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException
    {
        if (mediaReceiver != null)
        {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        String diskId = (String) volume.getClass().
                getDeclaredMethod("getDiskId").invoke(volume);
        storageManager.getClass().getDeclaredMethod("partitionPublic", String.class)
                .invoke(storageManager, diskId);
    }

    /**
     * Reads the label field of the volume's disk directly. Any exception is logged and gives null,
     * so a lookup failure looks the same as an unlabeled disk.
     */
    public final String getDiskLabel(Object volume)
    {
        String diskLabel = null;
        try
        {
            Object disk = volume.getClass().getMethod("getDisk").invoke(volume);
            if (disk != null)
            {
                Field labelField = disk.getClass().getDeclaredField("label");
                diskLabel = (String) labelField.get(disk);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
        }
        return diskLabel;
    }

    /**
     * Walks the hidden volume list through reflective size and get calls and returns the first
     * volume whose disk label equals the label, or null. The label must be non-null because equals
     * is called on it. A null result passed on to partitionDisk throws, and the receiver's catch
     * then aborts.
     */
    public final Object findVolumeByLabel(StorageManager storageManager, String label)
    {
        Object volumeFound = null;
        try
        {
            Object volumeList = storageManager.getClass().
                    getMethod("getVolumes").invoke(storageManager);
            Integer volumeCount = (Integer)
                    volumeList.getClass().getDeclaredMethod("size").invoke(volumeList);
            Method getMethod = volumeList.getClass().
                    getDeclaredMethod("get", int.class);
            for(int i = 0; i < volumeCount; i++)
            {
                Object volume = getMethod.invoke(volumeList, i);
                if (label.equals(getDiskLabel(volume)))
                {
                    volumeFound = volume;
                    break;
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
        }

        return volumeFound;
    }

    /**
     * The path is the mounted volume's root. The method returns true only when the copy is
     * written, matches its digest and the volume unmounts. Each false return has already called
     * abort. A missing SHA-256-Digest attribute throws out of this method.
     */
    public final boolean copyFirmware(Object volume, File path)
            throws IllegalAccessException, NoSuchMethodException,
                    InvocationTargetException
    {
        Log.i(TAG, "Firmware ready");
        boolean isCopied = false;

        final String firmwareFileName =
                firmwareSource.entry.getName();
        final File[] externalDirs = context.getExternalMediaDirs();
        File outputPath = null;
        // Picks the app's external media directory that lies on this volume, and the last match
        // wins. Example: path /storage/X and media dir /storage/X/Android/media/app give split
        // parts "" and "/Android/media/app", so relativePath becomes "/Android/media/app/fw.bin"
        // for an entry named fw.bin.
        for(File mediaDir: externalDirs)
        {
            if (mediaDir.getPath().startsWith(path.getPath()))
            {
                relativePath = mediaDir.getAbsolutePath().
                        split(path.getPath())[1] + "/" + firmwareFileName;
                outputPath = mediaDir;
            }
        }

        final File destination = new File(outputPath, firmwareFileName);
        boolean isWritten = false;
        InputStream inputStream = null;
        try
        {
            inputStream = firmwareSource.jarFile.getInputStream(firmwareSource.entry);
            try (final FileOutputStream fileOutputStream =
                         new FileOutputStream(destination))
            {
                final byte[] buffer = new byte[8192];
                int read;
                while((read = inputStream.read(buffer)) > 0)
                {
                    fileOutputStream.write(buffer, 0, read);
                }
                inputStream.close();

                Log.i(TAG, "Copy finished.");
            }
            // This is reached only when the whole entry was written without an IOException.
            isWritten = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (isWritten)
        {
            // The manifest stores the entry's SHA-256 as Base64, so the file written to the volume
            // is read back and hashed the same way for comparison.
            final String expectedDigest = firmwareSource.attributes.
                    get(new Attributes.Name("SHA-256-Digest")).toString();
            String actualDigest = null;
            try
            {
                //Using SHA-256
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                try (final InputStream fileInputStream = new FileInputStream(destination))
                {
                    // read the whole file through the digest, discarding the bytes
                    IOUtils.copy(new DigestInputStream(fileInputStream, messageDigest),
                            new NullOutputStream());
                }

                byte[] digest = messageDigest.digest();
                // NO_WRAP keeps line breaks out of the Base64 text, which would otherwise make the
                // equals check fail.
                actualDigest = new String(Base64.encode(digest, Base64.NO_WRAP));

                if (expectedDigest.equals(actualDigest))
                {
                    isCopied = true;
                    Log.i(TAG, "Copy verified.");
                }
                else
                {
                    Log.e(TAG, "Copy differs");
                    // A mismatched file is removed so it is never installed. isCopied stays false,
                    // and abort follows.
                    if (destination.delete())
                    {
                        Log.i(TAG, "Corrupted file removed");
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch(NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }

        // Unmounting the verified volume produces the unmount broadcast, and the receiver's
        // unmount branch starts the install.
        if (isCopied)
        {
            // Here the volume is the public StorageVolume passed in by the receiver, not the
            // hidden volume object.
            String volumeId =
                    (String) volume.getClass().getDeclaredMethod("getId").invoke(volume);
            {
                boolean unmounted = false;
                try
                {
                    storageManager.getClass().getDeclaredMethod("unmount", String.class)
                            .invoke(storageManager, volumeId);
                    unmounted = true;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                if (unmounted)
                {
                    return true;
                }
                else
                {
                    abort("Failed to unmount");
                }
            }
        }
        else
        {
            abort("Failed to copy firmware");
        }
        return false;
    }

    /**
     * Receives the mount, unmount and unmountable broadcasts registered in registerMediaReceiver.
     * onReceive only queues the work on the shared executor, so reflection, copying and hashing
     * run off the thread that delivers broadcasts.
     */
    public class MediaEventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The broadcast data is a file URI naming the volume's mount point, and
                        // that mount point serves as the volume root in copyFirmware.
                        File path = new File(intent.getData().getPath());
                        StorageVolume v = storageManager.getStorageVolume(path);
                        if (v != null)
                        {
                            String volumeLabel = volumeLabel(FirmwareUpdater.this, storageManager, v);
                            // Broadcasts for any volume not labeled "HW", or whose label cannot be
                            // read, are ignored.
                            if (! "HW".equals(volumeLabel))
                            {
                                return;
                            }

                            boolean needIcReformat = false;
                            //unmountable disk: check if it was already reformatted
                            if (!reformatDone && Intent.ACTION_MEDIA_UNMOUNTABLE.equals(intent.getAction()))
                            {
                                Log.w(TAG, "Calling iCatch reformat.");

                                // needIcReformat becomes true only if the installer's reformat
                                // reports failure.
                                needIcReformat = ! installer.reformat();
                                reformatDone = true;
                            }

                            if (needIcReformat)
                            {
                                Log.w(TAG, "Using deprecated format method.");

                                // Fallback: repartition the disk through StorageManager, then
                                // restart mass storage, which registers a new receiver. The return
                                // skips the mount and unmount handling for this broadcast.
                                Object volumeFound = findVolumeByLabel(storageManager, "HW");
                                partitionDisk(volumeFound);
                                enableMassStorage();
                                return;
                            }

                            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
                            {
                                copyFirmware(v, path);
                            }
                            else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))
                            {
                                // Unregistering before the install starts means no later media
                                // event re-enters this flow.
                                FirmwareUpdater.this.context.unregisterReceiver(mediaReceiver);
                                mediaReceiver = null;

                                Log.i(TAG, "Firmware update starts");
                                // relativePath is null when no media directory matched the volume,
                                // or when an unmount arrives before any mount was handled.
                                if (relativePath != null)
                                {
                                    installer.update(relativePath);
                                }
                                else
                                {
                                    abort("File path is null");
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception, including reflection failures from copyFirmware or
                        // partitionDisk, aborts with no message and is then printed.
                        abort(null);
                        e.printStackTrace();
                    }
                }
            };
            CommonApplication.executorService.execute(runnable);
        }
    }

    /**
     * The "file" data scheme is required because media broadcasts carry a file URI, and a filter
     * without a data scheme would not match them. This replaces the mediaReceiver field without
     * unregistering the old receiver, so callers must unregister any previous one first.
     */
    public final void registerMediaReceiver()
    {
        mediaReceiver = new MediaEventReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        intentFilter.addDataScheme("file");

        context.registerReceiver(mediaReceiver, intentFilter);
    }

    /**
     * The receiver is registered between the two mode changes, so it is already listening when
     * mode 2 exposes the volume. If mode 2 fails, abort also unregisters that receiver.
     */
    public final boolean enableMassStorage()
    {
        if (installer.setUsbMode(0))
        {
            registerMediaReceiver();

            if (! installer.setUsbMode(2))
            {
                abort("Failed to load mass storage");
                return false;
            }
            return true;
        }
        else
        {
            abort("Failed change usb mode");
            return false;
        }
    }
}
