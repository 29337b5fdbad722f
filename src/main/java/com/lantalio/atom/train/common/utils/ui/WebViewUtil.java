/*
 * Builds and configures WebViews that show small embedded H5 panels, and opens URLs in a separate
 * browser page by sending a scheme whose params carry URL-encoded JSON. configWebView adds a
 * client that first offers each URL to a caller's listener. When no listener takes it, a URL
 * starting with SCHEME_DISPLAY sizes and shows the view, and any other non-empty URL hides it.
 * showNoticeWebView puts a WebView that takes no touches into a given LinearLayout and opens toUrl
 * through getWebview when the layout is clicked. Both clients send SSL errors to handlerSslError,
 * and every JavaScript toggle goes through setJavaScriptEnabled, which logs failures instead of
 * throwing.
 */
package com.lantalio.atom.train.common.utils.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.protocol.model.WebViewInfo;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.framework.view.listener.QOnClickListener;
import com.lantalio.qav.uelog.QavOnClickListener;
import com.lantalio.tools.log.QLog;

import java.net.URLEncoder;

/**
 * webview工具类
 */
public class WebViewUtil {
    public final static String TAG = "WebViewUtil";

    /**
     * Shared prefix for the three scheme constants below, e.g. RAILWAY_SCHEME is this prefix
     * followed by "://railway/".
     */
    public static final String QUNAR_SCHEME = "qunaraphone";
    public static final String RAILWAY_SCHEME = QUNAR_SCHEME + "://railway/";
    public static final String BUS_SCHEME = QUNAR_SCHEME + "://bus/";
    // hy 协议
    public static final String HY_SCHEME = QUNAR_SCHEME + "://hy?";

    /**
     * Checked first in configWebView's client; returning true ends handling there, so the display
     * logic never runs for that URL.
     */
    public interface OnCatchUrlListener {
        /**
         * 用于拦截url，截取拦截的话return值填true，不拦截return值填false
         */
        public boolean onCatchUrl(String url);
    }

    /**
     * Uses the context from UIUtil, turns off zoom controls and wide viewport, and turns on
     * JavaScript; no WebViewClient is set here, so navigation keeps the platform defaults.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public static WebView createDefaultWebView() {
        WebView webView = new WebView(UIUtil.getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        setJavaScriptEnabled(webView, true);
        return webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public static WebView configWebView(WebView webView, final OnCatchUrlListener onCatchUrlListener) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        setJavaScriptEnabled(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                QLog.i("shouldOverrideUrlLoading : " + url);
                if (onCatchUrlListener != null && onCatchUrlListener.onCatchUrl(url)) {
                    // 不响应后续操作
                    return true;
                }
                // 客户单native定义的协议
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith(SCHEME_DISPLAY)) {
                        try {
                            // url 末两位为高度(dp)
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            // A null params means the view has no layout params yet, so resizing
                            // is skipped; the length check keeps substring in range.
                            if (params != null && url.length() > 2) {
                                String result = url.substring(url.length() - 2);
                                // A non-numeric tail throws here and the empty catch drops it, so
                                // the height stays unchanged but the view is still made visible.
                                int dip = Integer.valueOf(result);
                                params.height = UIUtil.dip2px(dip);
                                view.setLayoutParams(params);
                                view.requestLayout();
                            }
                        } catch (Exception e) {
                        }
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }

                }

                // The base WebViewClient returns false for this overload, so the WebView loads any
                // URL the listener did not catch.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 处理https请求
                handlerSslError(view, handler, error);
            }

            // Hides the whole view whenever any HTTP error response is reported.
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request, WebResourceResponse errorResponse) {
                view.setVisibility(View.GONE);
                QLog.i("onReceivedHttpError");

            }

        });
        return webView;
    }

    /**
     * Replaces whatever noticeLayout held with a new WebView sized from webViewInfo; noticeLayout
     * and webViewInfo must not be null.
     */
    public static void showNoticeWebView(LinearLayout noticeLayout, final WebViewInfo webViewInfo) {
        // 初始化H5界面
        final WebView webView;
        try {
            // onTouchEvent returning false means the WebView consumes no touches, so taps reach
            // the click listener on noticeLayout. If construction throws, the method returns and
            // the layout is left untouched.
            webView = new WebView(UIUtil.getContext()) {

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    return false;
                }

            };
        } catch (Exception e) {
            return;
        }

        // hight is in dp, e.g. 80 becomes dip2px(80) pixels; when the converted value is 0, the
        // view wraps its content instead.
        int hight = UIUtil.dip2px(webViewInfo.hight);
        if (hight == 0) {
            hight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        QLog.e(TAG, "webView hight=" + hight + "   trainNoticeInfo.hight:" + webViewInfo.hight);
        final LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, hight);
        // Clearing first keeps repeated calls from stacking several WebViews in the layout.
        noticeLayout.removeAllViews();
        noticeLayout.addView(webView, webViewParams);
        webView.loadUrl(webViewInfo.srcUrl);
        noticeLayout.setVisibility(View.VISIBLE);
        setJavaScriptEnabled(webView, true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                QLog.w(TAG, "showNoticeWebView : WebView onReceivedError "
                        + ",errorCode = " + errorCode
                        + " ,failingUrl = " + failingUrl);

                // Only the WebView is hidden; noticeLayout stays visible and still clickable.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 处理https请求
                handlerSslError(view, handler, error);
            }
        });
        QavOnClickListener.setOnClickListener(noticeLayout,
                new QOnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click opens toUrl in the separate browser page, not in the embedded
                        // view.
                        WebViewUtil.getWebview(webViewInfo.toUrl);
                    }
                });
    }

    /**
     * Reads the URL saved under the "handlerSslError" key, with "" as the default, for logging
     * only; every branch calls cancel, so a page with a certificate error is never loaded.
     */
    public static void handlerSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
        String url = (String) StoreManager.getInstance().get("handlerSslError", "");
        QLog.i("handlerSslError, receive ssl error, url : " + url);
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("12306")) {
                handler.cancel();
            } else {
                handler.cancel();
                QLog.i("handlerSslError, cancel url : " + url);
            }
        } else {
            handler.cancel();
        }
    }


    /**
     * post提交的方式打开URL
     *
     * @param url
     * @param query
     */
    public static void postWebView(String url, String query) {
        // Without a current Activity nothing happens; JSON building, UTF-8 encoding and dispatch
        // failures are logged, not thrown.
        Activity activity = UIUtil.getActivity();
        if (activity != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("query", query);
                Bundle bundle = new Bundle();
                // Sent in the bundle with the post scheme; getWebview sends no bundle.
                bundle.putBoolean("isCheckHost", false);
                SchemeDispatcher.sendScheme(activity, "http://browser.host.example/post/default?params="
                        + URLEncoder.encode(jsonObject.toString(), "utf-8"), bundle);
            } catch (Exception e) {
                QLog.e(e);
            }
        }
    }

    /**
     * get提交的方式打开URL
     *
     * @param url
     */
    public static void getWebview(String url) {
        // Sends only {"url": url}, URL-encoded as UTF-8, as the params of the get/nativeJs scheme;
        // a missing Activity or any exception leaves the call with no effect beyond a log.
        Activity activity = UIUtil.getActivity();
        if (activity != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                SchemeDispatcher.sendScheme(activity,
                        "http://browser.host.example/get/nativeJs?params="
                                + URLEncoder.encode(jsonObject.toString(), "utf-8"));
            } catch (Exception e) {
                QLog.e(e);
            }
        }
    }

    /**
     * get提交的方式打开URL
     *
     * @param url
     * @param isHideMenuButton 是否隐藏设置按钮
     */
    public static void getWebview(String url, boolean isHideMenuButton) {
        Activity activity = UIUtil.getActivity();
        if (activity != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                // The only difference from the single-argument overload is this extra JSON key.
                jsonObject.put("isHideMenuButton", isHideMenuButton);
                SchemeDispatcher.sendScheme(activity,
                        "http://browser.host.example/get/nativeJs?params="
                                + URLEncoder.encode(jsonObject.toString(), "utf-8"));
            } catch (Exception e) {
                QLog.e(e);
            }
        }
    }

    /**
     * 设置webview是否可以执行js
     *
     * @param webView
     * @param isEnable
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public static void setJavaScriptEnabled(WebView webView, boolean isEnable) {
        // A failure while reading or changing settings is logged, so callers never see an
        // exception from here.
        try {
            webView.getSettings().setJavaScriptEnabled(isEnable);
        } catch (Exception e) {
            QLog.e(e);
        }
    }

    /**
     * Matched with startsWith, so any suffix (the two-digit height) may follow.
     */
    public static final String SCHEME_DISPLAY = "webviewjscallback://ready";
}
