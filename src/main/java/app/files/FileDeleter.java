/*
 * Deletes a file or a directory tree and asks the media scanner to rescan each path that was
 * removed.
 */
package app.files;

import android.media.MediaScannerConnection;
import android.util.Log;

import app.ui.themes.ThemeUtils;

import com.tallavia.prodigi.common.application.CommonApplication;

import java.io.File;

/**
 * Helper class for deleting files
 */
public class FileDeleter {
    public static final String tag = "c.c.b.a.c.a";
    public final File file;

    public FileDeleter(File file) {
        this.file = file;
    }

    /**
     * Children are deleted before their parent, since a directory must be empty before it can be
     * deleted. With deleteRootToo false, a directory is emptied but kept.
     */
    public final void deleteRecursively(File file, boolean deleteRootToo) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error; in that case the children are skipped.
            if (files != null) {
                for (File child : files)
                    deleteRecursively(child, true);
            }
        }

        if (deleteRootToo) {
            Log.i(tag, "Deleting :" + file.getAbsolutePath());
            // Rescans run only after a successful delete; a failed delete is logged and the walk
            // continues.
            if (file.delete()) {
                ThemeUtils.scanMediaFile(file);
                MediaScannerConnection.scanFile(CommonApplication.context,
                        new String[] {
                                file.toString()
                        }, null, null);
            } else {
                Log.e(tag, "Delete Failed : " + file.getAbsolutePath());
            }
        }
    }
}
