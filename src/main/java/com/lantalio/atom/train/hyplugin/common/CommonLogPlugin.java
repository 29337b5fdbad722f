/*
 * Writes the page's log calls to the debug log under tag hy, serialising the whole payload; data
 * must be non-null.
 */
package com.lantalio.atom.train.hyplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.tools.log.QLog;

/**
 * 日志（log）：把页面传来的数据写入日志
 */
public class CommonLogPlugin implements HyPlugin {
    @Override
    public String name() {
        return "log";
    }

    @Override
    public void onCall(HyPRWebView hyView, JSONObject data) {
        QLog.d("hy", data.toJSONString());
    }
}
