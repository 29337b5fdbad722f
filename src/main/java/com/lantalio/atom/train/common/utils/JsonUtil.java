/*
 * Thin fastjson wrappers: toJsonObject casts JSON.toJSON's result, so input that converts to an
 * array or a plain value throws ClassCastException; parseObject maps null to null.
 */
package com.lantalio.atom.train.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {

    public static JSONObject toJsonObject(Object obj) {
        return (JSONObject) JSON.toJSON(obj);
    }

    public static <T> T parseObject(JSONObject json, Class<T> cls) {
        return json == null ? null : json.toJavaObject(cls);
    }
}
