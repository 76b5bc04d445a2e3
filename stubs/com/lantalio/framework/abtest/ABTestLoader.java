/** Stand-in for the host framework's A/B test loader (outside code; see README). */
package com.lantalio.framework.abtest;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.tools.log.QLog;
import com.lantalio.tools.log.UELog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Experiments come from the asset "abtest.json": {"abId": {"typeName": {result map}, ...}, ...}.
 * A user's type is the experiment's type names sorted, index floorMod(key.hashCode(), count), the
 * key being GlobalEnv's user id, or its uid when no user is logged in.
 */
public class ABTestLoader {
    public static final String ASSET = "abtest.json";

    public static void test(String abId, UELog log, String simpleName, ABTestAction action) {
        JSONObject experiment = null;
        try {
            experiment = readExperiments().getJSONObject(abId);
        } catch (Exception e) {
            QLog.e(e);
        }
        if (experiment == null || experiment.isEmpty()) {
            QLog.d("ABTestLoader", "no experiment " + abId + " for " + simpleName);
            action.defaultAction();
            return;
        }
        List<String> types = new ArrayList<>(experiment.keySet());
        Collections.sort(types);
        String key = GlobalEnv.getInstance().getUserId();
        if (TextUtils.isEmpty(key)) {
            key = GlobalEnv.getInstance().getUid();
        }
        String type = types.get(Math.floorMod(key == null ? 0 : key.hashCode(), types.size()));
        action.action(type, experiment.getJSONObject(type));
    }

    private static JSONObject readExperiments() throws Exception {
        try (InputStream in = QApplication.getContext().getAssets().open(ASSET)) {
            return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
