/*
 * Records an uncaught exception before the process goes down. The stack trace is rendered to text
 * and handed to CrashReporter.saveCrashLog, which writes it to a file with the logcat dump and ANR
 * traces. The file path and a crash flag are then stored in the given SharedPreferences, where a
 * later launch can find them. Control passes on to the handler that was the default at
 * construction, or the process exits.
 */
package app.support;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final static String TAG = CrashHandler.class.getName();

    public Thread.UncaughtExceptionHandler defaultHandler;
    public SharedPreferences preferences;

    public CrashHandler(SharedPreferences preferences) {
        this.preferences = preferences;
        // Read once here, so this holds whatever handler was the default when the instance was
        // built, and every crash is forwarded to it afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "Error", e);

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        // saveCrashLog returns the file even when writing failed, so the path stored below can
        // point to a missing or partial file.
        File logs = CrashReporter.saveCrashLog(result.toString());
        Log.e(TAG, "Error log file saved to " + logs.getAbsolutePath());

        // commit() writes synchronously, since the process may die right after.
        preferences.edit().putBoolean("CRASHED_APP", true).commit();
        preferences.edit().putString("CRASHED_LOG_FILE", logs.getAbsolutePath()).commit();
        Log.e(TAG, "Error log preferences saved");

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
        else
            System.exit(1); // Force kill
    }
}
