/*
 * Hosts a hybrid web view for the shared HY_ID project, loads the fragment's url with caching off,
 * and moves between the loading, error and content states. initView adds the common and app-level
 * plugins to the project, then wires this fragment in as filter, base context and page-state
 * listener. As HyIBaseContext it keeps a list of HyStatusListeners and forwards start, stop and
 * activity results to them. It also reacts to two EventManager events, which it registers in
 * onActivityCreated and unregisters in onDestroy, to retitle or hide the title bar. A small URL
 * input panel can open another instance of this fragment. On destroy it stops the loading view's
 * animations and releases the web view.
 */
package com.lantalio.atom.train.module.other;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.RailwayApp;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.LoadingStateFragment;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.hyplugin.common.CommonBackPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonDisplayPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonHyCashierPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonInfoPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonLogPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonLoginStartPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonOpenPlugin;
import com.lantalio.atom.train.hyplugin.common.CommonRefreshPlugin;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.framework.utils.inject.From;
import com.lantalio.framework.view.LoadingView;
import com.lantalio.framework.view.RotateCityBackground;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.tools.log.QLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * HybridFragment
 * 
 */
public class HybridFragment extends LoadingStateFragment<HybridFragment.FragmentInfo> implements HyIBaseContext,
        IFilter, WebViewStateListener, View.OnClickListener {
    private static final String TAG = "HybridFragment";

    /**
     * 刷新MenuBar的UI广播
     */
    public static final String REFRESH_TITLEBAR_EVENT = "refreshTitlebar_event";
    /**
     * When this event carries "hide", the title bar is hidden; see onEventChanged.
     */
    public static final String DISPLAY_EVENT = "display_event";

    /**
     * 普通Hybrid请求，内部通用Project对应的hyid
     */
    private static final String HY_ID = "flight_train_app1";

    @From(R.id.atom_train_btn_open_new)
    View atom_train_btn_open_new;
    @From(R.id.atom_train_btn_setting)
    View atom_train_btn_setting;
    @From(R.id.atom_train_hyUrl_ev)
    EditText atom_train_hyUrl_ev;
    @From(R.id.atom_train_hyUrl_tv)
    TextView atom_train_hyUrl_tv;
    @From(R.id.atom_train_input_layout)
    View atom_train_input_layout;

    /**
     * initView adds these plugins by class name before the app-level ones in
     * RailwayApp.HY_PLUGIN_CLASS.
     */
    public static final Class[] HY_COMMON_PLUGIN_CLASS = {CommonBackPlugin.class,
            CommonOpenPlugin.class, CommonRefreshPlugin.class, CommonDisplayPlugin.class,
            CommonLoginStartPlugin.class, CommonHyCashierPlugin.class, CommonLogPlugin.class,
            CommonInfoPlugin.class};


    /**
     * url defaults to an empty string, which validateData rejects.
     */
    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;
        public String url = "";
    }

    @Override
    protected boolean validateData() {
        // TextUtils.isEmpty also treats null as empty, so a missing url fails here without asking
        // the base class; otherwise the base class decides.
        return TextUtils.isEmpty(mFragmentInfo.url) ? false : super.validateData();
    }

    // ------------------QFragment生命周期--------------
    /**
     * HybridWebView
     */
    @From(R.id.atom_train_hywebview)
    HyPRWebView hyPRWebView;

    @Override
    protected View createSuccessView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.atom_train_hy_fragment, null);
    }

    @Override
    protected void onActivityCreated() {
        super.onActivityCreated();
        // Both events go to onEventChanged on this fragment; the matching unregist calls are in
        // onDestroy.
        EventManager.getInstance().regist(REFRESH_TITLEBAR_EVENT, this);
        EventManager.getInstance().regist(DISPLAY_EVENT, this);
    }

    @Override
    protected void onNetFailClick() {
        // Retry runs startRequest again, which shows the loading state once more before loading.
        startRequest();
    }

    /**
     * The page first shows the loading state, then falls back to the network-error state when
     * there is no url to load.
     */
    @Override
    protected void startRequest() {
        setViewShown(STATE_LOADING);
        if (TextUtils.isEmpty(mFragmentInfo.url)) {
            setViewShown(STATE_NET_ERROR);
        } else {
            // The loading state stays up until onPageStopped switches to content.
            loadUrl(mFragmentInfo.url);
        }
    }

    @Override
    protected void initView() {
        setTitleBar("", true);
        hyPRWebView.hideCustomView();

        Project hyProject =
                ProjectManager.getInstance()
                        .getProject(HybridFragment.HY_ID);

        // The common plugins are added first, then the app plugins, all onto the project returned
        // for HY_ID.
        for (Class hyPlugin : HY_COMMON_PLUGIN_CLASS) {
            hyProject.getPluginManager().addPlugin(hyPlugin.getName());
        }
        for (Class hyPlugin : RailwayApp.HY_PLUGIN_CLASS) {
            hyProject.getPluginManager().addPlugin(hyPlugin.getName());
        }

        // Once the project is set, this fragment is attached as filter, base context and state
        // listener, so page events and filter data come back through the methods below.
        hyPRWebView.setProject(hyProject);
        hyPRWebView.addFilter(this);
        hyPRWebView.setIBaseContext(this);
        hyPRWebView.addWebViewStateListener(this);

        // All three views share onClick, which tells them apart by reference.
        atom_train_btn_open_new.setOnClickListener(this);
        atom_train_btn_setting.setOnClickListener(this);
        atom_train_input_layout.setOnClickListener(this);
    }

    @Override
    protected void refreshView() {
        // The url comes from the web view rather than mFragmentInfo, so after navigation inside
        // the page the label shows the page actually loaded.
        String url = hyPRWebView.getUrl();

        if (!TextUtils.isEmpty(url)) {
            atom_train_hyUrl_tv.setText("当前URL ：" + url);
            atom_train_hyUrl_tv.setVisibility(View.VISIBLE);
        } else {
            atom_train_hyUrl_tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        QASMDispatcher.dispatchVirtualMethod(this, v,
                "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
        // Comparison is by identity with the injected fields, not by view id.
        if (v == atom_train_btn_setting) {
            clickSetting(v);
        } else if (v == atom_train_btn_open_new) {
            clickOpenNew(v);
        } else if (v == atom_train_input_layout) {
            // Tapping the panel itself hides it again.
            atom_train_input_layout.setVisibility(View.GONE);
        }
    }

    private void clickOpenNew(View v) {
        String url = atom_train_hyUrl_ev.getText().toString();
        if (TextUtils.isEmpty(url)) {
            UIUtil.showShortToast("输入的URL为空！");
        } else {
            FragmentInfo info = new FragmentInfo();
            info.url = url;
            // The typed url is passed in a new FragmentInfo to the "test_hy" route; an empty url
            // only shows a toast.
            VDNSDispatcher.open(this, "test_hy", info);
        }
    }

    private void clickSetting(View v) {
        // isShown is true only if the edit text and all its ancestors are visible, so this toggles
        // the panel: shown becomes hidden, hidden becomes shown.
        atom_train_input_layout
                .setVisibility(atom_train_hyUrl_ev.isShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * 加载HybridFragment
     * 
     * @param url
     *            要加载的url
     */
    private void loadUrl(String url) {
        // Caching can only be turned off when the underlying view is a platform WebView; any other
        // view type is loaded with its own settings.
        View view = hyPRWebView.getHyIWebView().getWebView();
       if( view instanceof WebView) {
           WebView webView = (WebView) view;
           webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
       }

        QASMDispatcher.dispatchVirtualMethod(hyPRWebView, url,
                "com.lantalio.hy.hywebview.HyPRWebView|loadUrl|[java.lang.String]|void|0");
    }

    private void sendMsg2Js(String message, JSONObject data) {
        // The web view is passed as both the sender and the target of the message.
        hyPRWebView.sendTo(hyPRWebView, message, data);
    }

    // ------------------HyIBaseContext------------------
    private List<HyStatusListener> mHyStatusListeners = new ArrayList<HyStatusListener>();

    @Override
    public void onStart() {
        super.onStart();
        // Cookies are synced on each start, before listeners get onShow.
        HyWebSynCookieUtil.synCookie();
        // Listeners are notified in the order they registered.
        for (HyStatusListener hyStatusListener : mHyStatusListeners) {
            hyStatusListener.onShow();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (HyStatusListener hyStatusListener : mHyStatusListeners) {
            hyStatusListener.onHide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These undo the registrations from onActivityCreated; the listener list is cleared before
        // the web view is destroyed.
        EventManager.getInstance().unregist(REFRESH_TITLEBAR_EVENT, this);
        EventManager.getInstance().unregist(DISPLAY_EVENT, this);
        mHyStatusListeners.clear();
        destroyWebView();
    }

    @Override
    public boolean onEventChanged(String group, String event, Object obj) {
        // Both handled events return true; any other event goes to the base class and its result
        // is returned.
        boolean result = true;

        // 改变MenuBar样式
        if (REFRESH_TITLEBAR_EVENT.equals(event)) {
            // The payload for this event must be a NavigationModel; its title text becomes the
            // title bar text.
            CommonRefreshPlugin.NavigationModel model = (CommonRefreshPlugin.NavigationModel) obj;
            setTitleBar(model.title.text, true);
        } else if (DISPLAY_EVENT.equals(event)) {
            // 界面状态
            String value = (String) obj;
            // Only the value "hide" has an effect; nothing here shows the title bar again.
            if ("hide".equals(value) && mTitleBar != null) {
                // 隐藏标题栏
                mTitleBar.setVisibility(View.GONE);
            }
        } else {
            result = super.onEventChanged(group, event, obj);
        }
        return result;
    }

    // ------------------QActivity相关------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each listener gets the result after the base fragment has handled it.
        for (HyStatusListener hyStatusListener : mHyStatusListeners) {
            hyStatusListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean canBack = true;

        // Back moves through the web view's history first and returns false in that case; only
        // when there is no history left does the base fragment decide.
        if (hyPRWebView.canGoBack()) {
            canBack = false;
            hyPRWebView.goBack();
        } else {
            canBack = super.onBackPressed();
        }
        return canBack;
    }

    // ------------------FilterCallBack------------------
    @Override
    public void receive(String s, Object o) {
        // Data sent through the filter is only logged.
        QLog.e(TAG, "receive, s = " + s + "  , o = " + o);
    }

    // ------------------HyIBaseContext------------------
    @Override
    public void registerActivityStatusListener(HyStatusListener hyStatusListener) {
        // ArrayList allows duplicates, so a listener registered twice is notified twice; remove
        // drops only its first occurrence.
        mHyStatusListeners.add(hyStatusListener);
    }

    @Override
    public void unregisterActivityStatusListener(HyStatusListener hyStatusListener) {
        mHyStatusListeners.remove(hyStatusListener);
    }

    // ------------------WebViewStateListener------------------
    @Override
    public void onPageStarted(View webView, String url) {
    }

    /**
     * Once a page stops loading, the content state is shown and the url label is refreshed,
     * whether or not the load succeeded. onReceivedError does nothing itself.
     */
    @Override
    public void onPageStopped(View webView, String url) {
        setViewShown(STATE_CONTENT);
        refreshView();
    }

    @Override
    public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(View view, String url) {
        // Returning false lets the web view load every url itself.
        return false;
    }

    @Override
    public QunarWebResourceResponse shouldInterceptRequest(View view, String url, String method) {
        // A null response means no request is intercepted.
        return null;
    }

    @Override
    public void onReceivedTitle(View view, String title) {
    }

    @Override
    public void onJsPrompt(View view, String message) {
    }

    // ------------------destroy------------------
    private void destroyWebView() {
        // hyPRWebView is set to null at the end, so a second call does nothing.
        if (hyPRWebView != null) {
            String idName = "pub_hy_lv_loading";
            // The loading view's id is looked up by name in the app's package; if no view is
            // found, the null check below skips straight to destroying the web view.
            int id = hyPRWebView.getResources().getIdentifier(idName, "id",
                    QApplication.getContext().getPackageName());
            View loadingView = hyPRWebView.findViewById(id);
            if (loadingView != null) {
                try {
                    if (loadingView instanceof LoadingView) {
                        LoadingView loadingViewGroup = (LoadingView) loadingView;
                        // The loop stops at the first RotateCityBackground child, so only that
                        // one's redraw task is stopped.
                        for (int i = 0; i < loadingViewGroup.getChildCount(); i++) {
                            View child = loadingViewGroup.getChildAt(i);
                            if (child instanceof RotateCityBackground) {
                                // Stop the redraw task via reflection since it is not public
                                Method method =
                                        child.getClass().getDeclaredMethod("stopScheduleReDrawTask");
                                method.setAccessible(true);
                                method.invoke(child);
                                QLog.e(TAG, "destroyWebView -------------------------  ");
                                break;
                            }
                        }
                        // After the redraw task, the camel animation is stopped, and the private
                        // workingCamel field is read so its background AnimationDrawable can be
                        // stopped as well.
                        loadingViewGroup.stopWorkingCamelAnimation();
                        Field field =
                                loadingViewGroup.getClass().getDeclaredField("workingCamel");
                        field.setAccessible(true);
                        View workingCamel = (View) field.get(loadingViewGroup);
                        if (workingCamel != null) {
                            ((AnimationDrawable) workingCamel.getBackground()).stop();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the reflective lookups or casts is logged, and destruction
                    // still goes on.
                    QLog.e(TAG, e);
                }
            }
            // The web view is destroyed and the reference cleared whether or not the animations
            // were stopped.
            hyPRWebView.onDestory();
            hyPRWebView = null;
        }
    }

    private void testUrl() {}
}
