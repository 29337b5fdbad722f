/*
 * Forwards the page's display request to HybridFragment listeners through the event bus.
 */
package com.lantalio.atom.train.hyplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.module.other.HybridFragment;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;

/**
 * 界面显示（display）：页面给出的值（data.value，如"hide"）以display_event发出
 */
public class CommonDisplayPlugin implements HyPlugin {
    @Override
    public String name() {
        return "display";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        // data must be non-null; a missing value key publishes null.
        EventManager.getInstance().publish(HybridFragment.DISPLAY_EVENT, data.getString("value"));
    }
}
