/*
 * Keeps values in one private SharedPreferences file. put saves a String, Boolean, Integer or Long
 * directly, and serializes any other object to JSON while writing its class name under a companion
 * key: the "@type_" prefix plus the key. get uses that companion key to parse the JSON back into
 * the same class. Writes use apply, so the disk write happens asynchronously but the next get
 * already sees the value.
 */
package com.lantalio.atom.train.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.utils.ui.UIUtil;

/**
 * 本地键值存储（SharedPreferences）。String、Boolean、Integer、Long原样保存，其他对象存为带类型的JSON
 */
public class StoreManager {
    private static final String PREF_NAME = "atom_train_store";
    private static final String TYPE_KEY = "@type_";
    private static StoreManager sInstance;

    public static synchronized StoreManager getInstance() {
        if (sInstance == null) {
            sInstance = new StoreManager();
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return UIUtil.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public Object get(String key, Object defaultValue) {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        // getAll returns the value of any stored type without choosing a typed getter first.
        Object value = prefs.getAll().get(key);
        String type = prefs.getString(TYPE_KEY + key, null);
        if (type == null) {
            return value;
        }
        try {
            // If the recorded class cannot be found, defaultValue is returned; the cast expects
            // the JSON string that put wrote.
            return JSONObject.parseObject((String) value, Class.forName(type));
        } catch (ClassNotFoundException e) {
            return defaultValue;
        }
    }

    public void put(String key, Object value) {
        // The old type marker is dropped first, so overwriting an object with a plain value does
        // not make get try to parse that value as JSON.
        SharedPreferences.Editor editor = prefs().edit().remove(TYPE_KEY + key);
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, JSON.toJSONString(value));
            editor.putString(TYPE_KEY + key, value.getClass().getName());
        }
        editor.apply();
    }

    public void remove(String key) {
        prefs().edit().remove(key).remove(TYPE_KEY + key).apply();
    }
}
