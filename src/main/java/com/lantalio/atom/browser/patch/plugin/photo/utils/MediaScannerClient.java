/*
 * Asks the system media scanner to index one file under the given MIME type.
 */
package com.lantalio.atom.browser.patch.plugin.photo.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands a new image file to the media scanner, so that it shows up in the device's albums.
 */
public class MediaScannerClient {

    public MediaScannerClient(Context context, String path, String mimeType) {
        // Uses the application context and no callback, so the scan is started and not waited for.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path},
                new String[]{mimeType}, null);
    }
}
