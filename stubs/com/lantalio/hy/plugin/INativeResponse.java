/** Stand-in for the hybrid framework's native request callback (outside code; see README). */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;

public interface INativeResponse {

    /**
     * The page's answer to HyPRWebView.requestTo; null when the page has no bridge.
     */
    void onResponse(JSONObject data);
}
