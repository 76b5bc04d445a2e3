/*
 * Handles the abTest call from a web page: it validates the request, runs the AB test loader for
 * the given id, and replies with the chosen type and result map or with an error. Every path
 * except a null response replies through the JSResponse.
 */
package com.lantalio.atom.browser.patch.plugin.abtest;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.framework.abtest.ABTestAction;
import com.lantalio.framework.abtest.ABTestLoader;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.tools.log.UELog;

import java.util.Map;

/**
 * Description e网h5调Native AB测插件
 */
public class AbTestPlugin implements HyPlugin {
    @Override
    public void onDestory() {

    }

    @Override
    public void onCreate() {

    }

    @PluginAnnotation(name = "abTest")
    public void receiveJsMsg(final JSResponse response, String action) {
        // With no response object there is nowhere to reply, so the call returns silently.
        if (response==null){
            return;
        }
        ContextParam contextParam = response.getContextParam();
        if (contextParam==null){
            response.error(10011, "运行异常", null);
            return;
        }
        JSONObject jparam = contextParam.data;
        if (jparam==null){
            response.error(10003, "参数不能为空", null);
            return;
        }

        // simpleName may be absent; only abId is checked for emptiness.
        String abId = jparam.getString("abId");
        String simpleName = jparam.getString("simpleName");
        if (TextUtils.isEmpty(abId)){
            response.error(10003, "参数abid不能为空", null);
            return;
        }
        Context context = contextParam.hyView.getContext();
        UELog uelog = new UELog(context);
        ABTestLoader.test(abId, uelog, simpleName, new ABTestAction() {

            @Override
            public void action(String abtype, Map<String, Object> abtestResult) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ab_type", abtype);
                // Round-trips the map through a JSON string so ab_achieve is nested as a
                // JSONObject rather than a raw Map.
                String abAchieve = JSONObject.toJSONString(abtestResult);
                JSONObject jAchieve = (JSONObject) JSON.parse(abAchieve);
                jsonObject.put("ab_achieve", jAchieve);
                response.success(jsonObject);
            }

            @Override
            public void defaultAction() {
                // When the loader falls back to its default action, the page receives error 10005
                // instead of data.
                response.error(10005, "defaultAction", null);
            }
        });
    }
}
