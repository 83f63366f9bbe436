/*
 * Downloads a URL with one blocking GET into a directory and returns the saved file's absolute
 * path, or null on failure. The file name comes from the URL path, and a missing name, a status
 * other than 200 or any IOException all give null.
 */
package com.quaronex.smarttown.viewactivity.ota;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking file download; call it off the main thread.
 */
public class HttpDownload {

    private static final String TAG = "HttpDownload";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Downloads url into dirPath, named after the last segment of the URL path.
     *
     * @return the saved file's path, or null on any failure
     */
    public static String downloadFile(String url, String dirPath) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            Log.d(TAG, "No file name in url: " + url);
            return null;
        }
        // FileOutputStream truncates an existing file of this name, so a new download replaces an
        // older one.
        File file = new File(dirPath, fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Any other status, even another 2xx such as 206, returns null before a file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Download failed, HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // The finally block closes both streams even when the copy throws; the exception then
            // reaches the catch below.
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.d(TAG, "Download failed: " + e);
            // Removes a partly written file so no truncated file is left behind; if the failure
            // came before the file was created, delete just returns false.
            file.delete();
            return null;
        } finally {
            // Runs on every exit, including the early null return after a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
