/** Stand-in for the host app's login cookie helper (outside code; see README). */
package com.lantalio.patch.util;

import android.text.TextUtils;

import com.lantalio.atomenv.GlobalEnv;

/**
 * The login cookies, read from the user result stored in GlobalEnv (data.uinfo).
 */
public class UCUtils {
    private static final UCUtils INSTANCE = new UCUtils();

    public static UCUtils getInstance() {
        return INSTANCE;
    }

    public String getQcookie() {
        return GlobalEnv.getInstance().getUserField("qcookie");
    }

    public String getVcookie() {
        return GlobalEnv.getInstance().getUserField("vcookie");
    }

    public String getTcookie() {
        return GlobalEnv.getInstance().getUserField("tcookie");
    }

    /** Logs out: forgets the stored user and its cookies. */
    public void removeCookie() {
        GlobalEnv.getInstance().putUserResultJson(null);
    }

    /** A user is logged in when the stored user has a qcookie. */
    public boolean userValidate() {
        return !TextUtils.isEmpty(getQcookie());
    }
}
