package app.update.task;

import android.os.Bundle;
import android.util.Log;

import app.common.util.SystemPropertyUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is used to read the contents of a system properties (etc/system.prop) file
 */
public class PropertyReader {

    public static final String TAG = PropertyReader.class.getName();

    /**
     * Get the properties from a zip file containing a system.prop file
     * @param propertyPath in-package path of the system.prop file
     * @param source zip file from which to read the system.prop
     * @param keys desired system properties
     * @return First value of the desired system properties in the zip file, or null if
     * not found
     */
    public static Bundle readProperties(String propertyPath, File source, String... keys) {
        // Returns null when the zip cannot be opened or the entry is missing; a Bundle, possibly
        // empty, when the entry exists.
        ZipFile zip = null;
        try {
            zip = new ZipFile(source);
            ZipEntry prop = zip.getEntry(propertyPath);

            if (prop != null) {
                InputStream input = zip.getInputStream(prop);
                Bundle values = parseProperties(input, keys);
                input.close();
                return values;
            }
        } catch (Exception e) {
            // Errors are only logged, with the exception's name since its message can be null.
            Log.e(TAG, e.toString());
        } finally {
            SystemPropertyUtils.closeQuietly(zip);
        }
        return null;
    }

    /**
     * Extract keys from a property stream
     * @param in input stream of a system.properties file
     * @param keys keys to get
     * @return first values of given keys in the stream
     */
    public static Bundle parseProperties(InputStream in, String... keys) {
        Bundle result = new Bundle();
        // A mutable copy lets keys be removed once they are found.
        LinkedList<String> keyList = new LinkedList<String>(Arrays.asList(keys));
        Scanner input = new Scanner(in);

        while (input.hasNext()) {
            String line = input.nextLine();
            for (String key : keyList) {
                // Assumes the "key=value" form: the key must be followed by '=', so "ro.a" does not
                // match "ro.ab=1". An empty value is skipped.
                if (line.startsWith(key + "=") && line.length() > key.length() + 1) {
                    result.putString(key, line.substring(key.length() + 1));
                    // Removing the key and then breaking at once avoids a
                    // ConcurrentModificationException.
                    keyList.remove(key);
                    break;
                }
            }

            // Stops reading once every key is found; only the first occurrence of each key is
            // kept.
            if (keyList.isEmpty()) {
                // We already got our results. Skip the rest of the file
                break;
            }
        }

        input.close();

        for (String key : keyList) {
            Log.w(TAG, "Property not found : " + key);
        }
        return result;
    }

    /**
     * Gets the current system locale
     * @return current system locale
     */
    public static Locale getSystemLocale() {
        // Locale is stored as system properties
        String lang = SystemPropertyUtils.getProperty("persist.sys.language", "en");
        String country = SystemPropertyUtils.getProperty("persist.sys.country", "US");
        return new Locale(lang, country);
    }

    /**
     * @return incremental version number of the current system image
     */
    public static String getIncrementalVersion() {
        // Passed through from SystemPropertyUtils with no default given.
        return SystemPropertyUtils.getProperty("ro.build.version.incremental");
    }
}
