// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh, not on Maven
// Central): a vertical container of a refresh header and the refreshable view. Pulling the view
// down from its top past the threshold, or setRefreshing(), shows the header "正在刷新…" and
// calls OnRefreshListener.onRefresh; onRefreshComplete() hides the header.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final float mThreshold;
    private OnRefreshListener<T> mListener;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = 60 * context.getResources().getDisplayMetrics().density;
        mHeader = new TextView(context);
        int padding = (int) (mThreshold / 4);
        mHeader.setPadding(padding, padding, padding, padding);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setTextColor(Color.DKGRAY);
        mHeader.setVisibility(GONE);
        addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** true when the refreshable view shows its top, so a pull down means refresh */
    protected abstract boolean isReadyForPull();

    protected T getRefreshableViewInternal() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setRefreshing() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        showHeader("正在刷新…");
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
    }

    /**
     * In this stub the header is a plain TextView that appears or vanishes with a fixed label. The
     * library instead scrolls in a loading layout with an icon and animation. This stub also only
     * pulls from the top, while the library's Mode can allow pulling from the bottom too.
     */
    private void showHeader(String text) {
        mHeader.setText(text);
        mHeader.setVisibility(VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    /** Follows a gesture; true once it is a pull down from the top. */
    private boolean track(MotionEvent ev) {
        float distance = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && !mRefreshing && distance > mTouchSlop && isReadyForPull()) {
                    mPulling = true;
                }
                if (mPulling) {
                    showHeader(distance > mThreshold ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    mHeader.setVisibility(GONE);
                    if (distance > mThreshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing();
                    }
                    return true;
                }
                break;
        }
        return mPulling;
    }
}
