/*
 * Reads an Android system property by running the getprop command and taking the first line it
 * prints. If nothing usable comes back, it returns a caller-given default. The one-argument
 * overload uses null as that default.
 */
package app.common.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemPropertyUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try{
            closeable.close();
        } catch (IOException ignored) {}
    }

    public static String getProperty(@Nullable final String key){
        return getProperty(key, null);
    }

    public static String getProperty(@Nullable final String key, @Nullable final String defaultValue){
        Process process = null;
        InputStreamReader isReader = null;
        BufferedReader bReader = null;
        try {
            // The key is appended to the command unquoted. A null key becomes the text "getprop
            // null" through string concatenation.
            process = Runtime.getRuntime().exec("getprop " + key);
            isReader = new InputStreamReader(process.getInputStream());
            bReader = new BufferedReader(isReader);

            String line;
            // The loop runs at most once. A non-empty first line is returned at once. A null line
            // (no output) or an empty one breaks out to the default.
            while (true) {
                line = bReader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    return line;
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(SystemPropertyUtils.class.getName(), "Failed to read " + key);
            e.printStackTrace();
        } finally {
            try{
                // If exec threw, process is still null here. This catch absorbs the resulting
                // exception, so the readers are still closed.
                process.destroy();
            } catch (Exception e){
                e.printStackTrace();
            }
            closeQuietly(bReader);
            closeQuietly(isReader);
        }

        // Reached on empty output or after an IOException.
        return defaultValue;
    }

}
