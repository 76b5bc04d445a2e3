/** Stand-in for the hybrid framework's cookie sync (outside code; see README). */
package com.lantalio.hy.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.patch.util.UCUtils;

public class HyWebSynCookieUtil {

    /**
     * Copies the login cookies (_q, _v, _t from UCUtils) into the web views' CookieManager for
     * GlobalEnv's cookie domain. A missing cookie is written empty, so a logout clears it.
     */
    public static void synCookie() {
        String domain = GlobalEnv.getInstance().getCookieDomain();
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        UCUtils uc = UCUtils.getInstance();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String url = toUrl(domain);
        setCookie(cookieManager, url, domain, "_q", uc.getQcookie());
        setCookie(cookieManager, url, domain, "_v", uc.getVcookie());
        setCookie(cookieManager, url, domain, "_t", uc.getTcookie());
        cookieManager.flush();
    }

    /**
     * The cookies CookieManager holds for a url or a bare host; null when none.
     */
    public static String getCookie(String urlOrHost) {
        if (TextUtils.isEmpty(urlOrHost)) {
            return null;
        }
        return CookieManager.getInstance().getCookie(toUrl(urlOrHost));
    }

    private static void setCookie(CookieManager cookieManager, String url, String domain, String name, String value) {
        cookieManager.setCookie(url, name + "=" + (value == null ? "" : value) + "; domain=" + domain + "; path=/");
    }

    private static String toUrl(String urlOrHost) {
        if (urlOrHost.contains("://")) {
            return urlOrHost;
        }
        if (urlOrHost.startsWith(".")) {
            urlOrHost = urlOrHost.substring(1);
        }
        return "http://" + urlOrHost;
    }
}
