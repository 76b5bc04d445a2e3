/** Stand-in for the hybrid framework's plug-in call context (outside code; see README). */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;

public class ContextParam {

    /** The message's data (null when it is not a JSON object). */
    public JSONObject data;

    /** The web view the call came from. */
    public HyPRWebView hyView;

    /** The page's callback id, answered by JSResponse. */
    public String callbackId;
}
