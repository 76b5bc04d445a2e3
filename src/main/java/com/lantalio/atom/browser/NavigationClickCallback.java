/*
 * Decides, from the web page's JSON reply to a navigation click, whether the activity goes back on
 * its own.
 */
package com.lantalio.atom.browser;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.INativeResponse;

/**
 * The page's answer to navigation.click: unless it says {"handled": true}, the activity goes
 * back. A handled answer only re-arms the next back request.
 */
public class NavigationClickCallback implements INativeResponse {
    private final HyWebBaseActivity act;
    private final boolean isFinishPage;

    public NavigationClickCallback(HyWebBaseActivity act, boolean isFinishPage) {
        this.act = act;
        this.isFinishPage = isFinishPage;
    }

    @Override
    public void onResponse(JSONObject data) {
        // A null reply, and a reply whose handled key is missing or false, all count as unhandled,
        // because getBooleanValue yields false for a missing key.
        if (data != null && data.getBooleanValue("handled")) {
            act.navigationReady = true;
            return;
        }
        // isFinishPage is passed through unchanged, with null data.
        act.goBack(null, isFinishPage);
    }
}
