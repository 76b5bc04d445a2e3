/** Stand-in for the host app's environment settings (outside code; see README). */
package com.lantalio.atomenv;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.core.basectx.application.QApplication;

/**
 * Settings kept in the SharedPreferences "atomenv" of the application; {@link #put} changes one.
 */
public class GlobalEnv {
    public static final String KEY_SCHEME = "scheme";
    public static final String KEY_SCHEME_WAP = "scheme_wap";
    public static final String KEY_UID = "uid";
    public static final String KEY_GID = "gid";
    public static final String KEY_PID = "pid";
    public static final String KEY_HOTDOG_URL = "hotdog_url";
    public static final String KEY_UPLOAD_PIC_URL = "upload_pic_url";
    public static final String KEY_COOKIE_DOMAIN = "cookie_domain";
    public static final String KEY_USER_RESULT = "user_result";

    private static final GlobalEnv INSTANCE = new GlobalEnv();

    public static GlobalEnv getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return QApplication.getContext().getSharedPreferences("atomenv", Context.MODE_PRIVATE);
    }

    /** Stores a setting; a null value removes it, so its default applies again. */
    public void put(String key, String value) {
        if (value == null) {
            prefs().edit().remove(key).commit();
        } else {
            prefs().edit().putString(key, value).commit();
        }
    }

    private String get(String key, String def) {
        return prefs().getString(key, def);
    }

    public String getScheme() {
        return get(KEY_SCHEME, "demoaphone");
    }

    public String getSchemeWap() {
        return get(KEY_SCHEME_WAP, "demoaphonewap");
    }

    public String getUid() {
        return get(KEY_UID, "");
    }

    public String getGid() {
        return get(KEY_GID, "");
    }

    public String getPid() {
        return get(KEY_PID, "");
    }

    public String getHotDogUrl() {
        return get(KEY_HOTDOG_URL, "https://gateway.service.example/hotdog");
    }

    public String getHotelUploadPicUrl() {
        return get(KEY_UPLOAD_PIC_URL, "https://gateway.service.example/hotdog");
    }

    public String getCookieDomain() {
        return get(KEY_COOKIE_DOMAIN, ".vallalia.com");
    }

    /** The login answer (bstatus, data.uinfo) as JSON; null clears it. */
    public void putUserResultJson(String json) {
        put(KEY_USER_RESULT, json);
    }

    public String getUserResultJson() {
        return get(KEY_USER_RESULT, null);
    }

    /** One field of the stored user's data.uinfo, null when there is none. */
    public String getUserField(String name) {
        String json = getUserResultJson();
        if (json == null) {
            return null;
        }
        JSONObject data = JSONObject.parseObject(json).getJSONObject("data");
        JSONObject uinfo = data == null ? null : data.getJSONObject("uinfo");
        return uinfo == null ? null : uinfo.getString(name);
    }

    public String getUserName() {
        return getUserField("userName");
    }

    public String getUUID() {
        return getUserField("uuid");
    }

    public String getUserId() {
        return getUserField("userId");
    }
}
