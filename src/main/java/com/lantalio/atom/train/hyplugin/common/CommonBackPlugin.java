/*
 * Handles the page's back call by running the hosting activity's back handling.
 */
package com.lantalio.atom.train.hyplugin.common;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;

/**
 * 返回（back）：同返回键，网页有历史时后退，否则关闭页面
 */
public class CommonBackPlugin implements HyPlugin {
    @Override
    public String name() {
        return "back";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        Activity activity = hyView.getIBaseContext().getActivity();
        // Does nothing when the web view is no longer tied to an activity.
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
