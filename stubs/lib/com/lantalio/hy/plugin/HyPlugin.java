// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): a plugin is
// a native function that a page calls by name (HyBridge.call(name, jsonData) in its JavaScript).
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;

public interface HyPlugin {
    /** the name pages call this plugin by */
    String name();

    /** one call from the page shown in hyView, on the main thread; data is never null */
    void onCall(HyPRWebView hyView, JSONObject data);
}
