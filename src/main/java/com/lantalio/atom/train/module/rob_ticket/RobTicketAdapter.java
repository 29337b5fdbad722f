/*
 * Adapts a list of rob-ticket orders to ListView rows built in code. Each row shows the route and
 * status on top and the date, train numbers and seats below. Rows are reused through convertView
 * and rebound to their order, and a click forwards the row's current order to the listener, if one
 * is set.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.RobOrderListProtocol;

import java.util.List;

/**
 * 云抢票订单列表的行：一单一行，显示线路与状态，下面是日期、车次和座席；点击一行通知OnOrderClickListener
 */
public class RobTicketAdapter extends BaseAdapter {
    private final TrainBaseFragment mFragment;
    /**
     * Must be non-null; setData swaps it and redraws.
     */
    private List<RobOrderListProtocol.Result.Order> mData;
    private OnOrderClickListener mListener;

    public interface OnOrderClickListener {
        void onOrderClick(RobOrderListProtocol.Result.Order order);
    }

    public RobTicketAdapter(TrainBaseFragment fragment, List<RobOrderListProtocol.Result.Order> data) {
        mFragment = fragment;
        mData = data;
    }

    public void setOnOrderClickListener(OnOrderClickListener listener) {
        mListener = listener;
    }

    public void setData(List<RobOrderListProtocol.Result.Order> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public RobOrderListProtocol.Result.Order getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled Row is reused; anything else gets a new Row. Either way it is rebound, since
        // a reused row still holds another order.
        Row row = convertView instanceof Row ? (Row) convertView : new Row();
        row.bind(getItem(position));
        return row;
    }

    private class Row extends LinearLayout implements View.OnClickListener {
        private final TextView route;
        private final TextView status;
        private final TextView detail;
        /**
         * Updated by bind, so a click on a reused row reports the order it now shows.
         */
        private RobOrderListProtocol.Result.Order order;

        Row() {
            // Uses the fragment's activity as context, so the fragment must be attached.
            super(mFragment.getActivity());
            setOrientation(VERTICAL);
            // 12 dp of padding on every side, converted to pixels.
            int padding = UIUtil.dip2px(12);
            setPadding(padding, padding, padding, padding);
            LinearLayout top = new LinearLayout(getContext());
            route = text(17, Color.BLACK);
            route.setTypeface(Typeface.DEFAULT_BOLD);
            // Zero width with weight 1 lets the route fill the row and pushes the status to the
            // right end.
            top.addView(route, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            status = text(14, Color.parseColor("#FF7800"));
            top.addView(status);
            addView(top);
            detail = text(14, Color.DKGRAY);
            addView(detail);
            setOnClickListener(this);
        }

        private TextView text(int sp, int color) {
            TextView view = new TextView(getContext());
            view.setTextSize(sp);
            view.setTextColor(color);
            return view;
        }

        void bind(RobOrderListProtocol.Result.Order order) {
            this.order = order;
            route.setText(order.dep + " → " + order.arr);
            status.setText(order.status);
            // Example: date "d", trainNos ["A","B"] and seats ["S"] give "d  A/B  S"; both lists
            // must be non-null for TextUtils.join.
            detail.setText(order.date + "  " + TextUtils.join("/", order.trainNos) + "  " + TextUtils.join("/", order.seats));
        }

        @Override
        public void onClick(View v) {
            // Without a listener, a click is ignored.
            if (mListener != null) {
                mListener.onOrderClick(order);
            }
        }
    }
}
