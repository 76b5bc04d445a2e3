/*
 * Runs as an AsyncTask. doInBackground streams the HTTP response into a new file and returns it,
 * or returns null on any failure. onPostExecute then runs on the main thread and turns that result
 * into exactly one JSResponse answer.
 */
package com.lantalio.atom.browser.patch.plugin.photo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.storage.Storage;
import com.lantalio.tools.log.QLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Downloads the image at serverId (its URL) into Storage's HyPhoto dir on a worker thread, then
 * answers the page once: success when the file is saved, 20510 when the download failed.
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final String serverId;
    private final JSResponse response;

    public SaveImageTask(Context context, String serverId, JSResponse response) {
        // Only the application context is kept, so the task does not hold an activity while the
        // download runs.
        this.context = context.getApplicationContext();
        this.serverId = serverId;
        this.response = response;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected File doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            File dir = new File(Storage.getFileDir(context), "HyPhoto");
            // A missing dir that cannot be created ends the task with null, which becomes the
            // error answer.
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            connection = (HttpURLConnection) new URL(serverId).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 gives null before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The date plus a random UUID keeps names from colliding. The .jpg suffix is fixed,
            // whatever type the server sends.
            file = new File(dir, new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_"
                    + UUID.randomUUID() + ".jpg");
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            QLog.e(e);
            // A partly written file is removed so that no broken image stays in HyPhoto.
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            // Runs on success and failure alike: out is closed before in, and the connection is
            // released last.
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // The page gets code 20510 for every failure case, with no finer reason.
        if (file == null) {
            response.error(20510, "下载图片失败", null);
        } else {
            response.success(null);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                QLog.e(e);
            }
        }
    }
}
