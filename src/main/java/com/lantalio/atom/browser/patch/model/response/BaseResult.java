/*
 * Base response type: a status block with code and description, plus the raw response text kept
 * outside JSON mapping.
 */
package com.lantalio.atom.browser.patch.model.response;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 应答基类
 */
public class BaseResult implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * 请求状态，code：状态码，des：描述
     */
    public BStatus bstatus = new BStatus();

    // 原串
    private String originResult;

    /**
     * Excluded from fastjson reading and writing, so originResult is set only through this setter
     * and never comes from or goes into the JSON.
     */
    @JSONField(deserialize = false, serialize = false)
    public String getOriginResult() {
        return originResult;
    }

    @JSONField(deserialize = false, serialize = false)
    public void setOriginResult(String originResult) {
        this.originResult = originResult;
    }

    /**
     * Until a parsed response replaces them, code holds Integer.MIN_VALUE and des holds a note
     * saying the code is absent, which lets callers tell a missing status from a real one.
     */
    public static class BStatus implements Serializable {
        private static final long serialVersionUID = 1L;

        public static final String TAG = "bstatus";

        /**
         * 状态代码
         */
        public int code = Integer.MIN_VALUE;

        /**
         * 描述
         */
        public String des = "code 不存在";
    }

    /**
     * Marker type with no members; it only adds Serializable.
     */
    public interface BaseData extends Serializable{

    }

}
