/*
 * Answers the page's info call with app and device details.
 */
package com.lantalio.atom.train.hyplugin.common;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;

/**
 * 客户端信息（info）：回答页面应用包名、系统版本和当前url
 */
public class CommonInfoPlugin implements HyPlugin {
    @Override
    public String name() {
        return "info";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        JSONObject info = new JSONObject();
        info.put("packageName", hyView.getContext().getPackageName());
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("url", hyView.getUrl());
        // The reply goes back to the same web view under this plugin's name, so the page receives
        // it as the info response.
        hyView.sendTo(hyView, name(), info);
    }
}
