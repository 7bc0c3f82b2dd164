/*
 * Gathers diagnostic text and packages it for a report the user sends. saveCrashLog prepares a
 * fixed folder on external storage and writes one timestamped file into it. That file holds the
 * given message, the logcat dump from readLogcat and the ANR traces from readTraces. sendReport
 * later takes such a file and opens a share chooser with it attached and an HTML body filled with
 * the app version, a device label, a serial number and a settings flag. The readers return null on
 * I/O failure, and PrintWriter prints null as the text "null".
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.tallavia.prodigi.common.application.CommonApplication;

import app.common.util.SystemPropertyUtils;
import app.common.util.ZipFileUtils;
import app.preferences.SettingsManager;
import app.ui.events.AccessibilityFlags;

import org.apache.commons.io.output.StringBuilderWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReporter {
    public static final String TAG = "c.c.b.a.l.b";

    /**
     * Runs "logcat -d", which dumps the current log buffer and exits, and collects each output
     * line followed by "\n\r". Returns null if the command cannot start or reading fails.
     */
    public static String readLogcat() {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
                log.append("\r");
            }
            return log.toString();
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the whole file into memory as UTF-8 in 4096-char chunks. A missing or unreadable file
     * raises an IOException, since FileNotFoundException is a subclass, and the method returns
     * null.
     */
    public static String readTraces() {
        try {
            File traces = new File("/data/anr/traces.txt");
            FileInputStream fis = new FileInputStream(traces);
            StringBuilderWriter output = new StringBuilderWriter();
            Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString();
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to read the xml : ", e );
            return null;
        }
    }

    /**
     * The folder is created if absent and then passed to ZipFileUtils.clearDirectory before the
     * new file is added to it.
     */
    public static File saveCrashLog(String msg) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProdigiCrashLogs");
        file.mkdirs();
        ZipFileUtils.clearDirectory(file);
        // Hyphens separate the time fields, so 14:05:09 becomes 14-05-09 in the file name.
        // Locale.ENGLISH keeps the digits the same whatever the device locale.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH);
        File logFile = new File(file, "crashLog" + date.format(new Date()) + ".txt");
        // Sections are written in a fixed order: the message, a separator, the logcat dump, a
        // separator, then the traces.
        try {
            FileOutputStream fos = new FileOutputStream(logFile);
            PrintWriter printWriter = new PrintWriter(fos);
            printWriter.print(msg);
            printWriter.println("\n\r\n\r---------- COMPLETE LOGS BELOW --------------\n\r\n\r");
            printWriter.print(readLogcat());
            printWriter.println("\n\r\n\r---------- TRACES.TXT --------------\n\r\n\r");
            printWriter.print(readTraces());
            printWriter.flush();
            printWriter.close();
            fos.close();
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        }
        catch (IOException e) {
            Log.e(TAG, "error to save crash logs to disk");
        }
        // Returned whether or not writing succeeded, because both failure paths only log.
        return logFile;
    }

    public static void sendReport(Activity activity, File logFile) {
        Uri logFileUri = Uri.fromFile(logFile);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "crash.reports@mail.example"
        });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Prodigi error log");
        sendIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
        // The version is read from a fixed package name, not necessarily the caller's own package.
        // If that package is not installed, versionName stays empty.
        PackageManager manager = CommonApplication.context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(
                    "com.tallavia.iris.activity", 0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // The placeholders are filled by plain string replacement below, and the values are not
        // HTML-escaped before Html.fromHtml.
        String template = "<p><b>Version: </b>__VERSION__<br>" +
                "</s><p><b>Device: </b>__DEVICE__<br>" +
                "</s><p><b>Serial number: </b>__SN__<br>" +
                "</s><p><b>APH: </b>__APH_VENDOR__<br>" +
                "</s><p><b>Describe your steps here: </b></p><br>" +
                "<br>";

        template = template.replace("__VERSION__", versionName);
        // The device label is chosen by priority: isReveal wins over isConnect, and if neither is
        // set a generic label is used.
        template = template.replace("__DEVICE__", AccessibilityFlags.isReveal ?
                "Reveal 16i" : (AccessibilityFlags.isConnect ? "Connect 12" : "Samsung"));
        template = template.replace("__APH_VENDOR__", SettingsManager.getInstance().uiMode.isVendorAphEnabled() ? "Yes" : "No");
        // The serial source is the first flag that matches. usesRilSerial reads "ril.serialnumber"
        // through reflection, isReveal reads "ro.serialno", and usesBuildSerial uses Build.SERIAL.
        // Any failure, or no flag, leaves "Unknown".
        String serial = "Unknown";
        if (AccessibilityFlags.usesRilSerial) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method method = c.getMethod("get", String.class, String.class);
                // get is a static method, so the receiver argument is ignored. The second argument
                // is the default returned when the property is unset.
                serial = (String) method.invoke(c, "ril.serialnumber", "Unknown");
            }
            catch (Exception e) {
                // Ignore
            }
        }
        else if (AccessibilityFlags.isReveal) {
            serial = SystemPropertyUtils.getProperty("ro.serialno", "Unknown");
        }
        else if (AccessibilityFlags.usesBuildSerial) {
            serial = Build.SERIAL;
        }
        template = template.replace("__SN__", serial);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(template));
        activity.startActivity(Intent.createChooser(sendIntent, "Report Prodigi error"));
    }
}
