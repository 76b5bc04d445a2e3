/** Stand-in for the hybrid framework's intercepted resource response (outside code; see README). */
package com.lantalio.hy.util;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class QunarWebResourceResponse extends WebResourceResponse {

    public QunarWebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
