package com.lantalio.atom.browser.patch.model;

/**
 * 
 * 配置
 * 
 */
public class QNetConfig {
    // 用户登录
    public static final String P_UCGETUSERBYCOOKIE = "p_ucGetUserByCookie";
    // 图片上传
    public static final String TOUCH_IMAGE_UPLOAD = "h_hcomplain_upload";
}
