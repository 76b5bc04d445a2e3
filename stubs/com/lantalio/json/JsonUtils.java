/** Stand-in for the host app's JSON helper (outside code; see README). */
package com.lantalio.json;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
