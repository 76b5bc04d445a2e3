package com.lantalio.atom.browser.patch.model.response;

/**
 * 上传图片应答
 * 
 */
public class TouchImageUploadResult extends com.lantalio.patch.model.response.BaseResult{
    /**
     * The superclass is com.lantalio.patch's BaseResult, not this package's.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 数据
     */
    public String data;
}
