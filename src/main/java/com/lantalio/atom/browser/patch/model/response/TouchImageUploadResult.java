/*
 * Upload response that adds one data string to the base status and raw text.
 */
package com.lantalio.atom.browser.patch.model.response;

/**
 * 上传图片应答
 * 
 */
public class TouchImageUploadResult extends BaseResult{
    private static final long serialVersionUID = 1L;

    /**
     * 数据
     */
    public String data;
}
