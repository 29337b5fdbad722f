/*
 * Opens the host's login page when the page makes the loginStart call.
 */
package com.lantalio.atom.train.hyplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;

/**
 * 登录（loginStart）：打开宿主的12306登录页
 */
public class CommonLoginStartPlugin implements HyPlugin {
    @Override
    public String name() {
        return "loginStart";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        // The payload is ignored; the target is always the fixed page name login12306 appended to
        // RAILWAY_SCHEME.
        SchemeDispatcher.sendScheme(hyView.getContext(), WebViewUtil.RAILWAY_SCHEME + "login12306");
    }
}
