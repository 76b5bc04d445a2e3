/** Stand-in for the hybrid framework's URL helper (outside code; see README). */
package com.lantalio.hy.util;

import android.net.Uri;
import android.text.TextUtils;

public class URLHelper {

    /**
     * The url's "hybridid" query value; null when the url has none.
     */
    public static String getHybridId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return null;
        }
        String hybridId = uri.getQueryParameter("hybridid");
        return TextUtils.isEmpty(hybridId) ? null : hybridId;
    }
}
