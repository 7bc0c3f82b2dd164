package com.tallavia.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.callback.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;

/**
 * This class is built upon Apache HttpClient and resumes
 * large file downloads after the device reconnects.
 */
public class LargeFileDownloader {

    /**
     * This logging tag.
     */
    public static final String TAG = LargeFileDownloader.class.getName();

    /**
     * This application context.
     */
    public final Context context;

    /**
     * This listener used for download progress callbacks.
     */
    public final ProgressListener listener;

    /**
     * The number of bytes successfully downloaded.
     */
    public long downloadedBytes = 0;

    /**
     * The number of bytes for which we want to call the listener next.
     */
    public long nextProgressBytes = 0;

    /**
     * This default constructor.
     *
     * @param context  the context.
     * @param listener the listener notified of the download progress.
     */
    public LargeFileDownloader(final Context context, final ProgressListener listener) {
        super();

        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * This method downloads a file to the given location.
     *
     * @param urlAsString the URL of the resource we want to download.
     * @param file        the local file to save.
     * @return the result of the download.
     */
    public DownloadResult download(final String urlAsString, final File file) {
        DownloadResult result = DownloadResult.ERROR_CANT_CONNECT;
        downloadedBytes = 0;
        nextProgressBytes = 0;
        do {
            // Each pass starts as a failure; only the SUCCESS return or an early error return
            // leaves the loop, and any exception falls through to the connectivity check below.
            result = DownloadResult.UNKNOWN_FAILURE;
            InputStream inputStream = null;
            DefaultHttpClient client = null;
            FileOutputStream outputStream = null;
            try {
                final File folder = file.getParentFile();
                folder.mkdirs();
                if (!folder.isDirectory()) {
                    Log.e(TAG, "Failed to create folder: " + folder);
                } else {
                    client = new DefaultHttpClient();
                    final HttpEntity entity;
                    try {
                        // Set a socket timeout for 1 min to avoid downloads to hang indefinitely.
                        client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 60 * 1000);
                        final HttpGet httpGet = new HttpGet(urlAsString);
                        // Asking for bytes from downloadedBytes onward lets a retry after a
                        // disconnect continue where the last pass stopped instead of starting
                        // over.
                        httpGet.addHeader(new BasicHeader("Range", "bytes=" + downloadedBytes + "-"));
                        final HttpResponse httpResponse = client.execute(httpGet);
                        final StatusLine statusLine = httpResponse.getStatusLine();
                        final int statusCode = statusLine.getStatusCode();
                        if (statusCode >= 400) {
                            Log.e(TAG, "HTTP error " + statusCode);
                            return DownloadResult.ERROR_HTTP;
                        }
                        // A server that ignores the range answers 200 with the whole resource,
                        // which is then written afresh.
                        if (statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                            downloadedBytes = 0;
                            nextProgressBytes = 0;
                        }
                        entity = httpResponse.getEntity();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return DownloadResult.ERROR_CANT_CONNECT;
                    }
                    // The length counts only the bytes of this response, so after a resume it is
                    // the remaining part, not the whole file; the space check compares against
                    // that remainder.
                    final long resourceSize = entity.getContentLength();
                    final long usableSpace = folder.getUsableSpace();
                    if (usableSpace < resourceSize) {
                        return DownloadResult.ERROR_MISSING_SPACE;
                    }
                    // Example: 4,000 bytes already written and 6,000 reported now gives a total of
                    // 10,000 used for the percentage.
                    final long totalBytes = downloadedBytes + resourceSize;
                    inputStream = entity.getContent();
                    // The file is written afresh on the first pass; after a drop within this call,
                    // when the server sends the rest, it is opened in append mode so bytes from
                    // earlier passes are kept and new ones follow them.
                    outputStream = new FileOutputStream(file, downloadedBytes > 0);
                    final byte[] buffer = new byte[16 * 1024];
                    int bytesRead;
                    // A callback fires roughly once per 1% of the total; with 10,000 total bytes
                    // the step is 100.
                    final long step = totalBytes / 100;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;
                        // nextProgressBytes moves by one step per callback, so a single large read
                        // produces one callback, and later reads catch the threshold up over
                        // several iterations.
                        if (nextProgressBytes < downloadedBytes) {
                            nextProgressBytes += step;
                            final int percent = (int) (downloadedBytes * 100 / totalBytes);
                            listener.onProgress(percent);
                        }
                    }
                    return DownloadResult.SUCCESS;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Cleanup runs on every exit, including the early returns inside the try, so
                    // the connection and both streams are released before any retry or return.
                    if (client != null) client.getConnectionManager().shutdown();
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (result == DownloadResult.UNKNOWN_FAILURE) {
                // A failure while still connected is treated as final; only a lost connection
                // leads to waiting and retrying.
                if (isConnected()) {
                    Log.w(TAG, "Download failed while connected");
                    return DownloadResult.UNKNOWN_FAILURE;
                } else {
                    Log.w(TAG, "Disconnected, waiting for connection...");
                    // The receiver is registered before waiting so a reconnection wakes this
                    // thread through notify instead of waiting the full three minutes.
                    final BroadcastReceiver broadcastReceiver = new ReconnectionReceiver();
                    context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    synchronized (this) {
                        try {
                            // Waits up to three minutes; the wait ends either on the receiver's
                            // notify or on the timeout, and the connectivity check below decides
                            // which case applies.
                            wait(3 * 60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            context.unregisterReceiver(broadcastReceiver);
                            return DownloadResult.UNKNOWN_FAILURE;
                        }
                    }
                    context.unregisterReceiver(broadcastReceiver);
                }
                // After waking, the loop retries only if the network is back; otherwise the
                // download gives up.
                if (isConnected()) {
                    // Try again immediately
                } else {
                    Log.w(TAG, "Disconnected delay expired");
                    return DownloadResult.ERROR_CANT_CONNECT;
                }
            }
        } while (true);
    }

    /**
     * This method evaluates whether the device has a connected network.
     *
     * @return true if the active network is connected.
     */
    public boolean isConnected() {
        boolean result = false;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = manager != null ? manager.getActiveNetworkInfo() : null;
        if (active != null) {
            result = active.isConnected();
        }
        return result;
    }

    /**
     * This inner class is a broadcast receiver used
     * to be waken up when the device reconnects.
     */
    public class ReconnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast that reports a connected network wakes the waiting download;
            // broadcasts about disconnection are ignored.
            if (isConnected()) {
                // notify must hold the same monitor the download thread waits on, which is this
                // outer instance.
                synchronized (LargeFileDownloader.this) {
                    LargeFileDownloader.this.notify();
                }
            }
        }
    }

    /**
     * This enumeration stores download results.
     */
    public enum DownloadResult {
        SUCCESS,
        UNKNOWN_FAILURE,
        ERROR_MISSING_SPACE,
        ERROR_CANT_CONNECT,
        ERROR_HTTP, // For HTTP errors (error code >= 400)
        ERROR_FORMAT,
        ERROR_PRIVILEGES,
        ERROR_TIMEOUT_EXPIRED
    }
}
