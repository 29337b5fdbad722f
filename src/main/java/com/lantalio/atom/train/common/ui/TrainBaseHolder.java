/*
 * Base for reusable view blocks inside a fragment page, typed by the data they display.
 */
package com.lantalio.atom.train.common.ui;

import android.view.View;

import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;

/**
 * 页面中的一块视图。构造时调用initView()建立视图，setData保存数据后调用refreshView()
 */
public abstract class TrainBaseHolder<T> {
    protected TrainBaseFragment mFragment;
    protected T mInfo;
    private final View mRootView;

    public TrainBaseHolder(TrainBaseFragment fragment) {
        mFragment = fragment;
        // initView runs inside this constructor, before the subclass's own field initializers, so
        // it must not depend on fields the subclass sets.
        mRootView = initView();
    }

    protected abstract View initView();

    public abstract void refreshView();

    public View getRootView() {
        return mRootView;
    }

    public void setData(T data) {
        mInfo = data;
        refreshView();
    }

    public T getData() {
        return mInfo;
    }
}
