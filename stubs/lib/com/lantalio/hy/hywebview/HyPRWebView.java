// Stand-in for the maker's hybrid container view (com.lantalio.hy, not on any registry): an
// android.webkit.WebView with a LoadingView (id name "pub_hy_lv_loading") over it while a page
// loads. It passes the engine's events to its WebViewStateListeners. A page calls a plugin of the
// project with HyBridge.call(name, jsonData): the filters see the call, then the plugin of that
// name runs on the main thread. sendTo calls HyReceive(msg, data) in a page's JavaScript.
package com.lantalio.hy.hywebview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.framework.view.LoadingView;
import com.lantalio.hy.Project;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.util.QunarWebResourceResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HyPRWebView extends FrameLayout {
    private final WebView mWebView;
    private final LoadingView mLoadingView;
    private final List<IFilter> mFilters = new CopyOnWriteArrayList<IFilter>();
    private final List<WebViewStateListener> mStateListeners = new CopyOnWriteArrayList<WebViewStateListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Project mProject;
    private HyIBaseContext mBaseContext;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /** pauses the page's timers and media while its activity is hidden */
    private final HyStatusListener mStatusListener = new HyStatusListener() {
        @Override
        public void onShow() {
            mWebView.onResume();
        }

        @Override
        public void onHide() {
            mWebView.onPause();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    };

    public HyPRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JsBridge(), "HyBridge");
        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
        addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLoadingView = new LoadingView(context);
        mLoadingView.setId(getResources().getIdentifier("pub_hy_lv_loading", "id", context.getPackageName()));
        mLoadingView.setVisibility(GONE);
        addView(mLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** what the page's JavaScript sees as HyBridge (called on the engine's thread) */
    public class JsBridge {
        @JavascriptInterface
        public void call(final String name, String data) {
            final JSONObject json = TextUtils.isEmpty(data) ? new JSONObject() : JSON.parseObject(data);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(name, json);
                }
            });
        }
    }

    private void dispatch(String name, JSONObject data) {
        for (IFilter filter : mFilters) {
            filter.receive(name, data);
        }
        HyPlugin plugin = mProject == null ? null : mProject.getPluginManager().getPlugin(name);
        if (plugin == null) {
            Log.w("HyPRWebView", "no plugin named " + name);
        } else {
            plugin.onCall(this, data);
        }
    }

    public void setProject(Project project) {
        mProject = project;
    }

    public void addFilter(IFilter filter) {
        mFilters.add(filter);
    }

    public void setIBaseContext(HyIBaseContext baseContext) {
        mBaseContext = baseContext;
        baseContext.registerActivityStatusListener(mStatusListener);
    }

    public HyIBaseContext getIBaseContext() {
        return mBaseContext;
    }

    public void addWebViewStateListener(WebViewStateListener listener) {
        mStateListeners.add(listener);
    }

    public HyIWebView getHyIWebView() {
        return new HyIWebView() {
            @Override
            public View getWebView() {
                return mWebView;
            }
        };
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void sendTo(HyPRWebView target, String msg, JSONObject data) {
        target.mWebView.evaluateJavascript("window.HyReceive && HyReceive(" + JSON.toJSONString(msg) + ","
                + JSON.toJSONString(data) + ")", null);
    }

    /** closes a full-screen view (a video) the page opened */
    public void hideCustomView() {
        if (mCustomView != null) {
            removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    public void onDestory() {
        mFilters.clear();
        mStateListeners.clear();
        mProject = null;
        hideCustomView();
        removeAllViews();
        mWebView.destroy();
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoadingView.setVisibility(VISIBLE);
            mLoadingView.startWorkingCamelAnimation();
            for (WebViewStateListener listener : mStateListeners) {
                listener.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoadingView.stopWorkingCamelAnimation();
            mLoadingView.setVisibility(GONE);
            for (WebViewStateListener listener : mStateListeners) {
                listener.onPageStopped(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            for (WebViewStateListener listener : mStateListeners) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            for (WebViewStateListener listener : mStateListeners) {
                if (listener.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            for (WebViewStateListener listener : mStateListeners) {
                QunarWebResourceResponse response =
                        listener.shouldInterceptRequest(view, request.getUrl().toString(), request.getMethod());
                if (response != null) {
                    return new WebResourceResponse(response.mimeType, response.encoding, response.data);
                }
            }
            return null;
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            for (WebViewStateListener listener : mStateListeners) {
                listener.onReceivedTitle(view, title);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            for (WebViewStateListener listener : mStateListeners) {
                listener.onJsPrompt(view, message);
            }
            return false;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            hideCustomView();
            mCustomView = view;
            mCustomViewCallback = callback;
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }
}
