/*
 * Builds one FrameLayout that stacks five full-size pages (loading, normal content, network error,
 * no data, and an extra layer) and shows only the ones that match the current PageState.
 * Subclasses supply the normal page, the two click handlers and the no-data texts. The other pages
 * have inflated defaults that can be overridden. initView must run before any setState call,
 * because setState touches all five views. The retry button on the error page moves back to
 * LOADING before handing control to the subclass.
 */
package com.lantalio.atom.train.module.multiple_train_list;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;

/**
 * 包含页面各种状态
 * 
 */
public abstract class LoadingStateHolder<T> extends TrainBaseHolder<T> {
    /** 正常页面 */
    private View mNormalView;
    /** loading页面 */
    private View mLoadingView;
    /** 错误页，如网络错误等 */
    private View mNetErrorView;
    /** 无搜索结果页 */
    private View mNoDataView;
    /** 额外的一些布局，如底部固定按钮等 ，可添加到父布局中 */
    private View mExtraView;
    /** 当期状态 */
    private PageState mPageState;

    public LoadingStateHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        // Every state page fills the whole frame because the pages replace one another rather
        // than sitting side by side.
        FrameLayout extRootView = new FrameLayout(this.mFragment.getContext());
        // Children are added in this order, so later ones draw above earlier ones; the extra view
        // goes last so it sits over the normal page, and both are visible in NORMAL.
        mLoadingView = initLoadingView();
        extRootView.addView(mLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mNormalView = initSuccessView();
        extRootView.addView(mNormalView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mNetErrorView = initNetErrorView();
        extRootView.addView(mNetErrorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mNoDataView = initNoDataView();
        extRootView.addView(mNoDataView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mExtraView = initExtraView();
        extRootView.addView(mExtraView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // mPageState starts as null, so this first call passes the equality check in setState and
        // sets the visibility of all five views.
        setState(PageState.LOADING);
        return extRootView;
    }

    /**
     * 初始化loading页面
     */
    protected View initLoadingView() {
        return UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_loading_page_new);
    }

    /**
     * 初始化正常页面
     */
    public abstract View initSuccessView();

    /**
     * 初始化错误页面
     */
    protected View initNetErrorView() {
        View errorView =
                UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_loading_net_error_page);
        ImageView camel = (ImageView) errorView.findViewById(R.id.atom_train_iv_camel);
        Button button = (Button) errorView.findViewById(R.id.atom_train_bt_retry);
        camel.setImageResource(R.drawable.atom_train_camel_gray);
        button.setBackgroundResource(R.drawable.atom_train_shape_blue_deep_round_rect_selector);
        button.setTextColor(UIUtil.getColor(R.color.atom_train_white_color));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QASMDispatcher.dispatchVirtualMethod(this, v,
                        "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
                // Switching to LOADING first means the subclass handler only has to move the page
                // on to NORMAL, NET_ERROR or NO_DATA once its reload finishes.
                setState(PageState.LOADING);
                onNetErrorClick();
            }
        });
        return errorView;
    }

    /** 错误页点击 */
    protected abstract void onNetErrorClick();

    /**
     * 初始化无数据页面
     */
    protected View initNoDataView() {
        View noDataView =
                UIUtil.inflate(mFragment.getActivity(),
                        R.layout.atom_train_loading_no_data_page_orange);
        Button button = (Button) noDataView.findViewById(R.id.atom_train_btn_no_data);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QASMDispatcher.dispatchVirtualMethod(this, v,
                        "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
                // Unlike the retry button, this leaves the page state as it is; any change is up
                // to the subclass.
                onNoDataClick(v);
            }
        });
        return noDataView;
    }

    /** 无数据页面点击 */
    protected abstract void onNoDataClick(View v);

    /** 刷新按钮和文字 */
    protected void refreshNoDataPageText(Button button, TextView text) {
        // setState calls this each time the page enters NO_DATA, so both texts are read again from
        // the subclass rather than fixed at inflation.
        button.setText(getNoDataButtonText());
        text.setText(getNoDataDesc());
    }

    /** 按钮文字 */
    protected abstract String getNoDataButtonText();

    /** 文字提示 */
    protected abstract String getNoDataDesc();

    /**
     * 初始化（底部）额外的布局
     */
    protected View initExtraView() {
        // The default extra layer is an empty View, shown only together with the normal page.
        return new View(this.mFragment.getContext());
    }

    /** 设置页面状态 */
    public void setState(PageState pageState) {
        // Repeating the current state returns here, so a second NO_DATA call does not re-read the
        // no-data texts.
        if (this.mPageState == pageState) {
            return;
        }

        mPageState = pageState;
        // Hidden pages are set INVISIBLE rather than GONE, so they stay laid out inside the frame;
        // the extra view follows the NORMAL state.
        mLoadingView.setVisibility(PageState.LOADING == pageState ? View.VISIBLE : View.INVISIBLE);
        mNormalView.setVisibility(PageState.NORMAL == pageState ? View.VISIBLE : View.INVISIBLE);
        mNetErrorView
                .setVisibility(PageState.NET_ERROR == pageState ? View.VISIBLE : View.INVISIBLE);
        mNoDataView.setVisibility(PageState.NO_DATA == pageState ? View.VISIBLE : View.INVISIBLE);
        mExtraView.setVisibility(PageState.NORMAL == pageState ? View.VISIBLE : View.INVISIBLE);

        if (PageState.NO_DATA == pageState) {
            // Both views are looked up by id on every entry into NO_DATA, so an overriding
            // initNoDataView must still provide these two ids.
            Button btn_no_data = (Button) mNoDataView.findViewById(R.id.atom_train_btn_no_data);
            TextView tv_no_data = (TextView) mNoDataView.findViewById(R.id.atom_train_tv_no_data);
            refreshNoDataPageText(btn_no_data, tv_no_data);
        }
    }

    /**
     * 刷新正常状态页
     */
    public abstract void refreshView();

}
