/*
 * Builds a price breakdown as text rows and lays it over the window content. refreshView rebuilds
 * every row from HolderInfo. show sizes a full-width overlay that ends at the anchor's top edge,
 * and hiden detaches it. Amounts are only printed, never summed here.
 */
package com.lantalio.atom.train.module.other;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.patch.util.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 价格明细浮层：车票、坐席差价、保险、其他产品逐行"单价×数量"，红包为减项；show(anchor)把它盖在页面上、
 * anchor之上的区域，hiden()移除（隐藏时getRootView()没有parent）
 */
public class PriceDetailHolder extends TrainBaseHolder<PriceDetailHolder.HolderInfo> {
    private LinearLayout mList;

    public PriceDetailHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_price_detail_holder);
        mList = (LinearLayout) root.findViewById(R.id.atom_train_price_detail_list);
        return root;
    }

    @Override
    public void refreshView() {
        // Cleared first so repeated refreshes do not stack duplicate rows.
        mList.removeAllViews();
        // The ticket row is always shown, even with price 0 or no passengers.
        addRow("车票", "¥" + BusinessUtils.formatDouble2String(mInfo.ticketPrice) + "×" + mInfo.passengerCount);
        if (mInfo.optionPrice > 0) {
            addRow("坐席差价（预付，未抢到高价坐席时退还）", "¥" + BusinessUtils.formatDouble2String(mInfo.optionPrice) + "×" + mInfo.passengerCount);
        }
        // Needs both a positive price and a positive count; a blank name falls back to "保险".
        if (mInfo.insurancePrice > 0 && mInfo.insuranceCount > 0) {
            addRow(TextUtils.isEmpty(mInfo.insuranceName) ? "保险" : mInfo.insuranceName,
                    "¥" + BusinessUtils.formatDouble2String(mInfo.insurancePrice) + "×" + mInfo.insuranceCount);
        }
        // otherPrices must be non-null; each entry adds one row, in list order.
        for (OtherPrice other : mInfo.otherPrices) {
            addRow(other.name, "¥" + BusinessUtils.formatDouble2String(other.price) + "×" + other.count);
        }
        // Shown as a deduction with a minus sign and no count.
        if (mInfo.redPackagePrice > 0) {
            addRow("红包", "-¥" + BusinessUtils.formatDouble2String(mInfo.redPackagePrice));
        }
    }

    private void addRow(String name, String price) {
        LinearLayout row = new LinearLayout(mFragment.getActivity());
        TextView nameView = new TextView(mFragment.getActivity());
        nameView.setText(name);
        // Zero width with weight 1 lets the name fill the space the price text leaves; -2 is
        // WRAP_CONTENT height.
        row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        TextView priceView = new TextView(mFragment.getActivity());
        priceView.setText(price);
        row.addView(priceView);
        mList.addView(row);
    }

    /** 加到窗口内容区，底边对齐anchor的上边 */
    public void show(View anchor) {
        View root = getRootView();
        // Already attached: return, because adding a view that has a parent throws
        // IllegalStateException.
        if (root.getParent() != null) {
            return;
        }
        // Finds the window's content container from the anchor's root; the params are
        // FrameLayout's to match that container.
        ViewGroup content = (ViewGroup) anchor.getRootView().findViewById(android.R.id.content);
        int[] anchorAt = new int[2];
        int[] contentAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        content.getLocationInWindow(contentAt);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // Example: content at y=100 with height 1800 and anchor at y=1500 gives offset 1400 and
        // margin 400, so the overlay covers y=100 to 1500. An anchor below the content clamps the
        // margin to 0.
        params.bottomMargin = Math.max(0, content.getHeight() - (anchorAt[1] - contentAt[1]));
        content.addView(root, params);
    }

    public void hiden() {
        // Does nothing when the view is not attached, so it may be called repeatedly.
        if (getRootView().getParent() != null) {
            ((ViewGroup) getRootView().getParent()).removeView(getRootView());
        }
    }

    /**
     * Prices are unit amounts; rows print them with their count, and the red packet amount is a
     * single total.
     */
    public static class HolderInfo {
        public int bizmode;
        /** 车票单价 */
        public double ticketPrice;
        /** 每人坐席差价 */
        public double optionPrice;
        public int passengerCount;
        public double insurancePrice;
        public int insuranceCount;
        public String insuranceName;
        public List<OtherPrice> otherPrices = new ArrayList<OtherPrice>();
        public double redPackagePrice;
    }

    public static class OtherPrice {
        public String name;
        public double price;
        public int count;
    }
}
