// Stand-in for the maker's list-paging library (com.lantalio.framework, not on any registry):
// wraps a ListAdapter and adds a footer row while the wrapped adapter holds fewer items than
// the total count. When the footer shows it calls OnLoadMoreListener.onLoad once; in state
// FAILED it shows a retry text and a tap loads again. A change of the wrapped data or of the
// total count makes the footer ask again.
package com.lantalio.framework.adapterwrapper;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public class LoadMoreAdapter extends BaseAdapter {
    private final Context mContext;
    private final ListAdapter mWrapped;
    private int mTotalCount;
    private LoadState mState = LoadState.IDLE;
    private OnLoadMoreListener mListener;

    public LoadMoreAdapter(Context context, ListAdapter wrapped, int totalCount) {
        mContext = context;
        mWrapped = wrapped;
        mTotalCount = totalCount;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mState = LoadState.IDLE;
                notifyDataSetChanged();
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mListener = listener;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
        mState = LoadState.IDLE;
        notifyDataSetChanged();
    }

    public void setState(LoadState state) {
        mState = state;
        notifyDataSetChanged();
    }

    private boolean hasFooter() {
        return mWrapped.getCount() < mTotalCount;
    }

    private boolean isFooter(int position) {
        return position == mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isFooter(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isFooter(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? mWrapped.getViewTypeCount() : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isFooter(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (!isFooter(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        TextView footer = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(Color.DKGRAY);
        if (mState == LoadState.FAILED) {
            footer.setText("加载失败，点击重试");
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(parent);
                }
            });
        } else {
            footer.setText("正在加载更多…");
            footer.setOnClickListener(null);
            footer.setClickable(false);
            if (mState == LoadState.IDLE) {
                load(parent);
            }
        }
        return footer;
    }

    private void load(ViewGroup parent) {
        if (mState == LoadState.FAILED) {
            setState(LoadState.LOADING);
        } else {
            mState = LoadState.LOADING;
        }
        if (mListener != null) {
            mListener.onLoad(parent instanceof AdapterView ? (AdapterView<?>) parent : null);
        }
    }
}
