/*
 * Holds two public string constants that other code can refer to by name.
 */
package com.lantalio.atom.browser.patch.model;

public class NetConfig {
    public static final String P_UCGETUSERBYCOOKIE = "p_ucGetUserByCookie";
    public static final String TOUCH_IMAGE_UPLOAD = "h_hcomplain_upload";
}
