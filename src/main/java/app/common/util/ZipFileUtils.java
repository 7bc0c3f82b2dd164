/*
 * Filesystem helpers: a filter for names ending in .zip, recursive emptying of a directory, a file
 * copy that reports percent progress, and a manifest lookup in a JAR. The lookup opens the archive
 * with signature verification and returns the first manifest section whose name matches a pattern.
 * That section comes back as its entry, its attributes and the still-open JarFile. Whoever
 * receives that JarFile holds it open and is responsible for closing it.
 */
package app.common.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public class ZipFileUtils {

    public static final String TAG = ZipFileUtils.class.getName();

    public static class ZipNameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // The check ignores case, so ARCHIVE.ZIP also passes. The directory argument is never
            // consulted.
            return (name != null)&&(name.toLowerCase().endsWith(".zip"));
        }

    }

    /**
     * Clears a directory of all it's contents.
     * @param targetDir The directory to clean
     */
    static public void clearDirectory(@NonNull final File targetDir) {
        // Missing paths and plain files are left untouched.
        if(targetDir.exists()&&(targetDir.isDirectory())) {
            deleteContents(targetDir);
        }
    }

    /**
     * Deletes the contents of a directory
     * @param dir A File from which each file will be deleted
     */
    public static void deleteContents(@NonNull final File dir) {
        // listFiles returns null when dir is not a directory or cannot be read, which ends this
        // branch of the recursion.
        final File[] files = dir.listFiles();
        if (files == null)
            return;

        for (final File file : files) {

            // Subdirectories are emptied first because File.delete only removes empty directories.
            // The boolean result of delete is not checked.
            if (file.isDirectory())
                deleteContents(file);

            file.delete();
        }
    }

    /**
     * Simply copies a file
     * @param sourceFile The file to get contents from
     * @param destinationFile The file to add the contents
     * @param progressListener Receives the copy progress in percent, may be null
     */
    public static void copyFile(@NonNull final File sourceFile, @NonNull final File destinationFile, @Nullable final ProgressListener progressListener) throws IOException {
        if (!sourceFile.exists()) {
            throw (new IOException("Source does not exist: " + sourceFile.getAbsolutePath()));
        }


        // destinationFile must have a parent path. A bare name gives getParent() == null, and this
        // constructor then throws NullPointerException.
        final File targetFolder = new File(destinationFile.getParent());

        // Create target folder if not exists
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        final byte[] buffer;
        FileInputStream  in  = null;
        FileOutputStream out = null;
        int byteSize = 0;
        long sourceFileSize;

        try {
            in   = new FileInputStream(sourceFile);
            out  = new FileOutputStream(destinationFile);
            sourceFileSize = sourceFile.length();
            // The buffer holds about one percent of the file, so each full read advances progress
            // by roughly one percent. For a 250-byte file, ceil(2.5) gives a 3-byte buffer. For an
            // empty source the buffer has length zero, read returns 0, and the loop ends at once.
            buffer = new byte[(int) Math.ceil(sourceFileSize / 100f)];
            long totalRead = 0;
            while( (byteSize = in.read(buffer)) > 0 ){
                out.write(buffer, 0, byteSize);

                if (progressListener != null) {
                    totalRead += byteSize;

                    // Multiplying in long before dividing keeps precision. For example, 150 of 250
                    // bytes gives 15000 / 250 = 60.
                    int percent = (int) ((totalRead * 100 / sourceFileSize));
                    progressListener.onProgress(percent);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Output is flushed and synced to the storage device through its file descriptor
            // before closing, so the copied bytes are on disk when the method returns normally.
            if (in != null) in.close();
            if (out != null) {
                out.flush();
                out.getFD().sync();
                out.close();
            }
        }
    }

    /**
     * Bundles a lookup result: the archive entry, its manifest attributes, and the open JarFile it
     * was read from.
     */
    public static final class ZipEntryInfo {

        public ZipEntryInfo(final ZipEntry zipEntry, final Attributes attributes, final JarFile jarFile) {
            entry = zipEntry;
            this.attributes = attributes;
            this.jarFile = jarFile;
        }

        public final Attributes attributes;

        public final JarFile jarFile;

        public final ZipEntry entry;

    }

    /**
     * Returns null in three cases: the archive has no manifest, no section both matches and exists
     * as an entry, or an IOException occurs.
     */
    @Nullable
    public static ZipEntryInfo findManifestEntry(@NonNull final Pattern pattern, @Nullable final File targetFile){
        try {
            // Opens with signature verification on; the JarFile stays open inside the returned
            // info and is closed here when nothing matches.
            final JarFile jarFile = new JarFile(targetFile, true);

            final Manifest manifest = jarFile.getManifest();

            if(manifest == null) {
                Log.e(TAG, "Zip has no manifest");
                jarFile.close();
                return null;
            }

            final Map<String, Attributes> entries = manifest.getEntries();

            // Keys are manifest section names and are visited in the map's iteration order. find()
            // lets the pattern match anywhere within the name, not only the whole name.
            for (final String entryName : entries.keySet()) {
                if (pattern.matcher(entryName).find()) {
                    final ZipEntry entry = jarFile.getEntry(entryName);
                    // A section naming a file absent from the archive is skipped, and the search
                    // continues.
                    if (entry!=null) {
                        final Attributes attrs = entries.get(entryName);
                        return new ZipEntryInfo(entry, attrs, jarFile);
                    }
                }
            }
            jarFile.close();

        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
