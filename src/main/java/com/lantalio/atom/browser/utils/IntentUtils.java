/*
 * Turns a URI's query string into a name-to-value map for code that handles scheme links.
 */
package com.lantalio.atom.browser.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of scheme URLs.
 */
public class IntentUtils {

    /**
     * The query parameters of uri, decoded. A repeated name keeps its first value.
     */
    public static Map<String, String> splitParams(Uri uri) {
        Map<String, String> params = new HashMap<>();
        // Opaque URIs such as mailto:x would make getQueryParameterNames throw, so they give an
        // empty map, as null does.
        if (uri == null || uri.isOpaque()) {
            return params;
        }
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
