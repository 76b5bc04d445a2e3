/*
 * Shared constants for the browser module: the site domain, slide-in and slide-out animation
 * resource ids, the http scheme, and share-type names. The share-type names are plain strings that
 * share handling compares against names supplied by web pages.
 */
package com.lantalio.atom.browser;

public class QWebConstent {
    public static final String DOMAIN = "vallalia.com";

    public static final int SLIDE_IN_RIGHT = R.anim.atom_browser_slide_in_right;
    public static final int SLIDE_OUT_RIGHT = R.anim.atom_browser_slide_out_right;

    public static String SCHEME_HTTP = "http";

    /**
     * 普通的分享类型
     */
    public static String SHARE_NORMAL = "normal";

    /**
     * 微信好友的分享类型
     */
    public static String SHARE_WXFRIEND = "wxfriend";
    /**
     * 微信朋友圈的分享类型
     */
    public static String SHARE_WXTIMELINE = "wxtimeline";

    public static String SHARE_TYPE_COMM = "comm_share";
    public static String SHARE_TYPE_COMM_LIST = "comm_shareList";
    public static String SHARE_TYPE_WXFRIEND = "wx_sendWebPageToSession";


}
