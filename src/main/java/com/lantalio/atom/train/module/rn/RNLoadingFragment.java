/*
 * Opens a React Native page for a named page by creating the React instance under a fixed id, then
 * closes itself once that page is running or the load has failed. startRequest registers an
 * observer for the "RNPageActived" event and asks QReactNative to create the instance. On success
 * it starts the React activity with props holding the serialized param and the page name. On
 * failure it can send a monitor and open a configured fallback page. Both the failure path and the
 * event observer unregister the observer and call finish.
 */
package com.lantalio.atom.train.module.rn;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.WatcherManager;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.LoadingStateFragment;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.FragmentUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.rn.TrainRNPackage;
import com.lantalio.react.QReactNative;

public class RNLoadingFragment extends LoadingStateFragment<RNLoadingFragment.FragmentInfo> {

    private static final String TRAIN_RN_ID = "train_rn";
    private static final String TRAIN_RN_MODULE = "TrainRN";

    /**
     * Static, so the TrainRN package is registered at most once per process, not once per fragment
     * instance.
     */
    private static boolean isRNRegistered = false;
    /**
     * Held in a field so failed() can unregister the same observer instance that
     * registerRNPageActivedListener created.
     */
    private EventManager.OnEventObserver mRNPageActivedObserver;

    public static class FragmentInfo extends BaseFragmentInfo {
        public String rnPageName;

        public JSONObject param = new JSONObject();

        public String pageNameWhenLoadFailed;
        public BaseFragmentInfo fragmentInfoWhenLoadFailed;

        public String watcherType;

        private static final long serialVersionUID = 1L;
    }

    @Override
    protected boolean validateData() {
        // Only the page name is required; param already defaults to an empty JSON object.
        return !TextUtils.isEmpty(mFragmentInfo.rnPageName);
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    protected boolean hasAnima() {
        return false;
    }

    @Override
    protected void refreshView() {

    }

    @Override
    protected void startRequest() {
        registerRNPageActivedListener();
        final Bundle initProps = new Bundle();
        // The React page receives param as a JSON string under "param" and its start page under
        // "qInitView".
        initProps.putString("param", mFragmentInfo.param.toJSONString());
        initProps.putString("qInitView", mFragmentInfo.rnPageName);
        QReactNative.createReactInstanceWithCallBack(TRAIN_RN_ID, new QReactNative.QReactInstanceCreateCallBack() {
            @Override
            public void success() {
                // Prefers this fragment's activity; if it is no longer valid, it uses the activity
                // of whatever fragment FragmentUtil reports as active, and launches nothing when
                // neither is valid.
                if (FragmentUtil.checkFragmentValid(getActivity())) {
                    QReactNative.startReactActivity(getActivity(), TRAIN_RN_ID, TRAIN_RN_MODULE, initProps);
                } else if (FragmentUtil.checkFragmentValid(FragmentUtil.getActiveFragment())) {

                    QReactNative.startReactActivity(FragmentUtil.getActiveFragment().getActivity(), TRAIN_RN_ID,
                            TRAIN_RN_MODULE, initProps);
                }
            }

            @Override
            public void failed() {
                // The fallback page opens only when both its name and its info are set, and the
                // monitor is sent only in that case too.
                if (!TextUtils.isEmpty(mFragmentInfo.pageNameWhenLoadFailed)
                        && mFragmentInfo.fragmentInfoWhenLoadFailed != null) {
                    // 发送失败监控
                    if (!TextUtils.isEmpty(mFragmentInfo.watcherType)) {
                        WatcherManager.sendMonitor(mFragmentInfo.watcherType, false, null);
                    }
                    // 打开配置的native/react节点，用于兜底
                    VDNSDispatcher.open(RNLoadingFragment.this, mFragmentInfo.pageNameWhenLoadFailed,
                            mFragmentInfo.fragmentInfoWhenLoadFailed);
                }
                // The observer is unregistered whether or not a fallback was opened, so a later
                // "RNPageActived" event cannot act on this fragment.
                EventManager.getInstance().unregist("RNPageActived", mRNPageActivedObserver);
                finish();
            }
        });
    }

    @Override
    protected View createSuccessView(LayoutInflater inflater, ViewGroup container) {
        // An empty placeholder; the visible content is the separately launched React activity.
        return new FrameLayout(UIUtil.getContext());
    }

    @Override
    protected void onNetFailClick() {
        // A retry runs the whole creation path again, including registering the observer.
        startRequest();
    }

    @Override
    protected void initView() {
        if (!isRNRegistered) {
            addRNPackage();
            isRNRegistered = true;
        }
    }

    /**
     * 注册rn包
     */
    private void addRNPackage() {
        QReactNative.registerReactPackage(TRAIN_RN_ID, new TrainRNPackage());
    }

    private void registerRNPageActivedListener() {
        EventManager.getInstance().regist("RNPageActived", mRNPageActivedObserver = new EventManager.OnEventObserver() {

            @Override
            public boolean onEventChanged(String group, String event, Object object) {
                // The observer removes itself on the first event, so the fragment finishes once
                // when the React page reports that it is active.
                EventManager.getInstance().unregist("RNPageActived", this);
                finish();
                return true;
            }
        });
    }

}
