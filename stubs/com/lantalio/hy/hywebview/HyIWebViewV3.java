/** Stand-in for the hybrid framework's per-web-view data holder (outside code; see README). */
package com.lantalio.hy.hywebview;

import java.util.HashMap;
import java.util.Map;

/**
 * String values kept per web view (plug-ins store the local image identifier here).
 */
public class HyIWebViewV3 {

    private final Map<String, String> data = new HashMap<String, String>();

    public synchronized String getData(String key) {
        return data.get(key);
    }

    public synchronized void setData(String key, String value) {
        data.put(key, value);
    }
}
