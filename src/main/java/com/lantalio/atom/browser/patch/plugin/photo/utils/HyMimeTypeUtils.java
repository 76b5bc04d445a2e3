/*
 * Maps a URL's file extension to a MIME type through the platform's MimeTypeMap, with JPEG as the
 * fallback.
 */
package com.lantalio.atom.browser.patch.plugin.photo.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type of a local image served to the page.
 */
public class HyMimeTypeUtils {

    public static final String DEFAULT_MIME_TYPE = "image/jpeg";

    /**
     * The type of url's file extension, "image/jpeg" when it has none or an unknown one.
     */
    public static String obtainMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension)) {
            // The extension is lower-cased in Locale.US so that, for example, "PNG" finds
            // image/png whatever the device locale is.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (mimeType != null) {
                return mimeType;
            }
        }
        return DEFAULT_MIME_TYPE;
    }
}
