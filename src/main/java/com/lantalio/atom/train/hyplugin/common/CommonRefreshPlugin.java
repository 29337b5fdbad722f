/*
 * Turns the page's navigation data into a NavigationModel and publishes it for HybridFragment's
 * title bar.
 */
package com.lantalio.atom.train.hyplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.module.other.HybridFragment;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;

/**
 * 刷新标题栏（refresh）：页面传来的导航数据（{"title":{"text":...}}）以refreshTitlebar_event发出
 */
public class CommonRefreshPlugin implements HyPlugin {

    /**
     * Mirrors the expected JSON shape; fastjson fills fields by name, so absent keys leave title
     * or text null.
     */
    public static class NavigationModel {
        public Title title;

        public static class Title {
            public String text;
        }
    }

    @Override
    public String name() {
        return "refresh";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        // Listeners receive the typed model, not the raw JSONObject.
        EventManager.getInstance().publish(HybridFragment.REFRESH_TITLEBAR_EVENT,
                data.toJavaObject(NavigationModel.class));
    }
}
