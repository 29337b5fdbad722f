/*
 * Hands a URL from the page to the host's scheme dispatcher; subclasses reuse this under other
 * names.
 */
package com.lantalio.atom.train.hyplugin.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;

/**
 * 打开（open）：页面给出的url（data.url）交给宿主打开
 */
public class CommonOpenPlugin implements HyPlugin {
    @Override
    public String name() {
        return "open";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        String url = data.getString("url");
        // A missing or empty url is dropped without any reply to the page.
        if (!TextUtils.isEmpty(url)) {
            SchemeDispatcher.sendScheme(hyView.getContext(), url);
        }
    }
}
