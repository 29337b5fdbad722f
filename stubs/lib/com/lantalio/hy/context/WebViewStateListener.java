// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): what the web
// engine tells about the page (HyPRWebView passes on its WebViewClient/WebChromeClient calls).
package com.lantalio.hy.context;

import android.view.View;

import com.lantalio.hy.util.QunarWebResourceResponse;

public interface WebViewStateListener {
    void onPageStarted(View webView, String url);

    void onPageStopped(View webView, String url);

    void onReceivedError(View view, int errorCode, String description, String failingUrl);

    /** true: the listener handles the url and the web view does not load it */
    boolean shouldOverrideUrlLoading(View view, String url);

    /** a response to use instead of the network, or null */
    QunarWebResourceResponse shouldInterceptRequest(View view, String url, String method);

    void onReceivedTitle(View view, String title);

    void onJsPrompt(View view, String message);
}
