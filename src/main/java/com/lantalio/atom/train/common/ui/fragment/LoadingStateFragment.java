/*
 * Builds one frame that stacks four full-size state pages: loading, the subclass's content,
 * network error with a retry button, and no data. At most one of them is visible at a time. A new
 * view starts on the loading page. Once the base class has run its setup hooks in
 * onActivityCreated, startRequest is called so the subclass can fetch data and switch pages with
 * setViewShown.
 */
package com.lantalio.atom.train.common.ui.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lantalio.atom.train.R;

/**
 * 带状态页的页面：5 加载中（初始）、1 内容、2 网络错误（重试调用onNetFailClick）、9 无数据。
 * refreshView()之后调用startRequest()
 */
public abstract class LoadingStateFragment<T extends BaseFragmentInfo> extends TrainBaseFragment<T> {
    public static final int STATE_CONTENT = 1;
    public static final int STATE_NET_ERROR = 2;
    public static final int STATE_LOADING = 5;
    public static final int STATE_NO_DATA = 9;

    private final SparseArray<View> mPages = new SparseArray<View>();
    private int mState;


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout frame = new FrameLayout(getActivity());
        // Clearing drops the pages of an earlier view, so a re-created view keeps no stale
        // entries.
        mPages.clear();
        mPages.put(STATE_LOADING, inflater.inflate(R.layout.atom_train_loading_page_new, frame, false));
        mPages.put(STATE_CONTENT, createSuccessView(inflater, frame));
        View netError = inflater.inflate(R.layout.atom_train_loading_net_error_page, frame, false);
        netError.findViewById(R.id.atom_train_bt_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to loading before the retry, so the error page is hidden while the
                // subclass requests again.
                setViewShown(STATE_LOADING);
                onNetFailClick();
            }
        });
        mPages.put(STATE_NET_ERROR, netError);
        mPages.put(STATE_NO_DATA, createNoDataView(inflater, frame));
        for (int i = 0; i < mPages.size(); i++) {
            frame.addView(mPages.valueAt(i), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setViewShown(STATE_LOADING);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isViewCreated is false when validateData rejected the data and the page is closing, so
        // no request starts then.
        if (isViewCreated()) {
            startRequest();
        }
    }

    protected abstract View createSuccessView(LayoutInflater inflater, ViewGroup container);

    protected View createNoDataView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.atom_train_loading_no_data_page_orange, container, false);
    }

    protected abstract void onNetFailClick();

    protected abstract void startRequest();

    /** 显示state对应的状态页，其余隐藏 */
    protected void setViewShown(int state) {
        mState = state;
        for (int i = 0; i < mPages.size(); i++) {
            // A state with no matching page hides every page, for example setViewShown(3).
            mPages.valueAt(i).setVisibility(mPages.keyAt(i) == state ? View.VISIBLE : View.GONE);
        }
    }

    protected int getState() {
        return mState;
    }
}
