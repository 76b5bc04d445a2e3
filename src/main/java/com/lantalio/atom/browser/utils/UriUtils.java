/*
 * Converts a file or content Uri into a filesystem path, querying the content resolver for content
 * Uris.
 */
package com.lantalio.atom.browser.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.tools.log.QLog;

/**
 * File path of the Uri a camera wrote its photo to.
 */
public class UriUtils {

    /**
     * A "file" Uri gives its path, a "content" Uri the DATA column of its row; null when there is
     * none.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is read as a bare path, the same as a file Uri.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as http, has no local path here.
        if (!"content".equals(scheme)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Asks only for MediaStore's DATA column. A provider that lacks the column or refuses
            // access ends in the catch or an empty cursor, and the result is null.
            cursor = QApplication.getContext().getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            QLog.e(e);
        } finally {
            // The cursor is closed on every path, including the early return of a found row.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
