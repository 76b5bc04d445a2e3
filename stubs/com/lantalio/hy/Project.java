/** Stand-in for the hybrid framework's project (outside code; see README). */
package com.lantalio.hy;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;

/**
 * One hybrid project (pages of one hybrid id), made by ProjectManager.
 */
public class Project {

    private final String hybridId;
    private final Bridge bridge = new Bridge();

    Project(String hybridId) {
        this.hybridId = hybridId;
    }

    public String getHybridId() {
        return hybridId;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public static class Bridge {

        /**
         * Answers the page's call callbackId with
         * {responseId, responseData: {ret, errcode, errmsg, data}}; errcode is 0 on success.
         */
        public void response(String callbackId, boolean success, int code, String msg, JSONObject data,
                             HyPRWebView webView) {
            JSONObject responseData = new JSONObject();
            responseData.put("ret", success);
            responseData.put("errcode", success ? 0 : code);
            responseData.put("errmsg", msg == null ? "" : msg);
            responseData.put("data", data);
            JSONObject message = new JSONObject();
            message.put("responseId", callbackId);
            message.put("responseData", responseData);
            webView.sendMessage(message, null, null);
        }
    }
}
