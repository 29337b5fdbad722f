// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): the web
// engine inside a HyPRWebView.
package com.lantalio.hy.hywebview;

import android.view.View;

public interface HyIWebView {
    View getWebView();
}
