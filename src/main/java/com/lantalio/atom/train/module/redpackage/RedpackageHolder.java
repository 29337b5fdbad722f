/*
 * Fetches the red packets usable for the current order price and shows each as a checkbox; ticked
 * ones are kept as ids. refreshView starts a new request whenever orderPrice differs from the last
 * requested one. A successful reply replaces the list and drops ticks for vanished ids.
 * setRedPackagesUnchecked and resetRedPackages clear and later restore the ticks while disabling
 * and re-enabling the boxes. Totals are read through getCheckedRedPackages and getRedpackagePrice.
 */
package com.lantalio.atom.train.module.redpackage;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.ProtocolCallback;
import com.lantalio.atom.train.protocol.RedpackageProtocol;
import com.lantalio.atom.train.protocol.RedpackageProtocol.Result.RedPackage;
import com.lantalio.patch.util.BusinessUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 红包：按订单金额（orderPrice，变了就重取）从服务端取用户可用的红包，每个一个勾选框，勾选的红包金额从订单中减去
 */
public class RedpackageHolder extends TrainBaseHolder<RedpackageHolder.RedpackageInfo> {
    /**
     * Replaced wholesale by each successful reply, and kept as it was when a reply fails.
     */
    private List<RedPackage> mRedPackages = new ArrayList<RedPackage>();
    /**
     * Ticks are kept by id, so they carry over to the new objects of a later reply.
     */
    private final Set<String> mCheckedIds = new HashSet<String>();
    /** setRedPackagesUnchecked前勾选的，resetRedPackages时恢复 */
    private final Set<String> mSavedIds = new HashSet<String>();
    /**
     * While true, boxes are drawn disabled so the user cannot tick.
     */
    private boolean mDisabled;
    private RedpackageProtocol mProtocol;
    /**
     * Starts at -1, so the first refresh with any price, even 0, triggers a request.
     */
    private double mRequestedPrice = -1;
    private TextView mMsg;
    private LinearLayout mList;

    public RedpackageHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_redpackage_holder);
        mMsg = (TextView) root.findViewById(R.id.atom_train_redpackage_msg);
        mList = (LinearLayout) root.findViewById(R.id.atom_train_redpackage_list);
        // Hidden until a refresh finds at least one red packet.
        root.setVisibility(View.GONE);
        return root;
    }

    public void requestRedPackage() {
        // Cancels the earlier request so that only the one for the latest price is pending.
        if (mProtocol != null) {
            mProtocol.cancel();
        }
        // With no info yet, sends a default object whose fields are all zero.
        RedpackageInfo info = mInfo == null ? new RedpackageInfo() : mInfo;
        mProtocol = new RedpackageProtocol();
        // Records the price sent, which refreshView compares against.
        mProtocol.getParam().orderPrice = mRequestedPrice = info.orderPrice;
        mProtocol.getParam().bizMode = info.bizMode;
        mProtocol.getParam().passengerCount = info.passengerCount;
        mProtocol.request(mFragment, new ProtocolCallback<RedpackageProtocol>() {
            @Override
            public void onSuccess(RedpackageProtocol protocol) {
                // A non-zero result code leaves the list and the ticks unchanged.
                if (protocol.getResultCode() != 0) {
                    return;
                }
                mRedPackages = protocol.getResult().data.redPackages;
                Set<String> ids = new HashSet<String>();
                for (RedPackage red : mRedPackages) {
                    ids.add(red.id);
                }
                // 不再可用的红包不再勾选；勾选变了页面要重算价格
                boolean changed = mCheckedIds.retainAll(ids);
                // May request again if orderPrice changed while this call was pending.
                refreshView();
                if (changed) {
                    mFragment.onHolderDataChanged();
                }
            }
        });
    }

    @Override
    public void refreshView() {
        // Compared by exact double equality, so any change in price, even a tiny one, refetches.
        if (mInfo != null && mInfo.orderPrice != mRequestedPrice) {
            requestRedPackage();
        }
        mList.removeAllViews();
        for (final RedPackage red : mRedPackages) {
            final CheckBox box = new CheckBox(mFragment.getActivity());
            box.setText(red.title + "  -¥" + BusinessUtils.formatDouble2String(red.price));
            box.setChecked(mCheckedIds.contains(red.id));
            // Disabled state comes only from setRedPackagesUnchecked and resetRedPackages.
            box.setEnabled(!mDisabled);
            box.setOnClickListener(v -> {
                if (box.isChecked()) {
                    mCheckedIds.add(red.id);
                } else {
                    mCheckedIds.remove(red.id);
                }
                refreshView();
                // A tick changes the discount, so the page must recompute prices.
                mFragment.onHolderDataChanged();
            });
            mList.addView(box);
        }
        String msg = mInfo == null ? null : mInfo.showMsg;
        mMsg.setText(msg);
        mMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        // Hidden when there are no red packets, which also hides the message.
        getRootView().setVisibility(mRedPackages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public List<RedPackage> getCheckedRedPackages() {
        // Filtered against the current list, so restored or stale ids for vanished packets do not
        // count; the order follows the server list.
        List<RedPackage> checked = new ArrayList<RedPackage>();
        for (RedPackage red : mRedPackages) {
            if (mCheckedIds.contains(red.id)) {
                checked.add(red);
            }
        }
        return checked;
    }

    public double getRedpackagePrice() {
        double price = 0;
        // Example: ticked packets of 5 and 10 give 15; with none ticked the result is 0.
        for (RedPackage red : getCheckedRedPackages()) {
            price += red.price;
        }
        return price;
    }

    /** 取消全部勾选并禁止勾选，记下原先勾选的 */
    public void setRedPackagesUnchecked() {
        // Repeat calls while disabled only redraw, so the first saved set is kept.
        if (!mDisabled) {
            mSavedIds.addAll(mCheckedIds);
            mCheckedIds.clear();
            mDisabled = true;
        }
        refreshView();
    }

    /** 恢复setRedPackagesUnchecked前的勾选并允许勾选 */
    public void resetRedPackages() {
        // Restores ticks without notifying the page; ids that no longer exist are ignored by
        // getCheckedRedPackages.
        mCheckedIds.addAll(mSavedIds);
        mSavedIds.clear();
        mDisabled = false;
        refreshView();
    }

    public static class RedpackageInfo {
        public double orderPrice;
        public int bizMode;
        public int passengerCount;
        /** 红包区的提示，空时不显示 */
        public String showMsg;
    }
}
