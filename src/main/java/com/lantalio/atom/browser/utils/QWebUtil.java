/*
 * Static helpers with no shared state. runJS moves script evaluation onto the main thread, and
 * isSharedImagePath limits which files count as shared. The image readers use the cheap
 * bounds-only decode first to reject non-images. The last two methods name and clear cache files.
 */
package com.lantalio.atom.browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.lantalio.hy.util.PathTool;
import com.lantalio.tools.log.QLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the touch page and the hybrid plug-ins: running script in a web view and
 * reading, shrinking and naming image files.
 */
public class QWebUtil {

    /**
     * Runs js in webView on the main thread. A null web view is ignored.
     */
    public static void runJS(final WebView webView, final String js) {
        if (webView == null) {
            return;
        }
        // On the main thread the script is evaluated directly, and any result is dropped because
        // the callback is null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null);
        } else {
            // From any other thread the call is posted to the main looper, because a WebView must
            // be used on its UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    /**
     * Whether path lies in the device's shared storage or the app's external files dir, where the
     * images handed to pages are kept; the app's private files are not.
     */
    public static boolean isSharedImagePath(String path) {
        try {
            // The canonical path resolves ".." and symlinks, so a path is judged by where it
            // really points.
            String file = new File(path).getCanonicalPath();
            for (String dir : new String[]{Environment.getExternalStorageDirectory().getPath(),
                    PathTool.getInstance().getExternalPath()}) {
                // The separator is appended so that neither the dir itself nor a sibling with a
                // longer name matches. For dir /a/b, /a/b/c.jpg passes, but /a/bc.jpg and /a/b do
                // not.
                if (file.startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            QLog.e(e);
        }
        return false;
    }

    /**
     * The file's bytes as Base64 (no line breaks), or null when the file is unreadable or no
     * image.
     */
    public static String imageToBase64(String path) {
        // outWidth is -1 when the bounds decode fails, so non-image files are refused before their
        // bytes are read.
        if (path == null || getImageSize(path).outWidth <= 0) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole file is buffered in memory before encoding, and the Base64 string is about
            // four thirds of the byte count.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            QLog.e(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    QLog.e(e);
                }
            }
        }
    }

    /**
     * Decodes only the bounds: outWidth/outHeight (-1 when path is no image) and outMimeType.
     */
    public static BitmapFactory.Options getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The image scaled down so that its longest side is at most maxPixel (never scaled up), or
     * null when it cannot be decoded.
     */
    public static Bitmap getThumbnail(File file, int maxPixel) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options bounds = getImageSize(path);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= 0) {
            return null;
        }
        // Power-of-two subsampling first, so a large photo is never decoded at full size.
        int sampleSize = 1;
        // Doubles the sample size while the halved result still reaches maxPixel. For longest 3000
        // and maxPixel 1000, 3000/2=1500 passes but 3000/4=750 does not, so sampleSize stays 2. A
        // maxPixel of 0 or less skips all shrinking.
        while (maxPixel > 0 && longest / (sampleSize * 2) >= maxPixel) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Subsampling can leave the image above maxPixel, so it is then scaled exactly. Continuing
        // the example, 1500 wide becomes 1500*(1000/1500)=1000.
        if (maxPixel > 0 && Math.max(width, height) > maxPixel) {
            float scale = (float) maxPixel / Math.max(width, height);
            // Math.max(1, ...) keeps a very thin image from getting a zero-length side, which
            // createScaledBitmap rejects.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
            // createScaledBitmap may return the same bitmap when the size does not change, and
            // recycling it would then destroy the result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * The MD5 of key as 32 lower-case hex digits, a stable file name for a cache entry.
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking to 0..255 makes each byte print as exactly two hex digits, giving 32
                // characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback name is the decimal String hashCode, which can be negative and is not
            // 32 characters long.
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Deletes dir with everything under it (or a single file).
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Failures below are ignored, but a dir that still holds children cannot be deleted, so
        // false is returned.
        return dir.delete();
    }
}
