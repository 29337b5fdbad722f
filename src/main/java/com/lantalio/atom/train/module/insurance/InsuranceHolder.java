/*
 * Shows one insurance choice for a booking as a tappable summary line over a radio group that can
 * be expanded. The choices are rebuilt on each call from orderBookingData, with a shared "no
 * insurance" item added when none is free. The selection is resolved by product code, so it can
 * survive new booking data. In no-account rob mode with bindInsuranceSwitch set, picking a free
 * item first raises a dialog. Only its "use 12306 account" button commits the pick, flags the page
 * to reopen the 12306 list and publishes the event. Each committed change calls
 * onHolderDataChanged.
 */
package com.lantalio.atom.train.module.insurance;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.InsuranceProduct;
import com.lantalio.atom.train.protocol.model.ReceiverInfo;
import com.lantalio.patch.util.BusinessUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保险：预订数据中的保险产品单选（没有价格为0的产品时加一项"不购买保险"），点摘要行展开选项；
 * 不登录12306抢票须买保险（bindInsuranceSwitch）时选不买保险，确认后改用12306账号抢票
 */
public class InsuranceHolder extends TrainBaseHolder<InsuranceHolder.HolderInfo> {
    /** 要求页面清空乘客并重新打开12306乘客列表，页面处理后置回false */
    public boolean isNeedOpen12306ListPage;
    /** 随订单透传的参数（页面在不买保险时加进订单），可为null */
    public Map<String, String> reqThrough;
    /**
     * Last product the user or page picked; it may be an object from older booking data, so it is
     * matched by productCode and never by identity.
     */
    private InsuranceProduct mSelected;
    /**
     * One instance for the holder's whole life, so reference checks such as p == selected keep
     * working across rebuilt option lists.
     */
    private final InsuranceProduct mNone = new InsuranceProduct();
    private TextView mSummary;
    private RadioGroup mGroup;
    private CheckBox mExpress;

    public InsuranceHolder(TrainBaseFragment fragment) {
        super(fragment);
        mNone.name = "不购买保险";
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_insurance_holder);
        mSummary = (TextView) root.findViewById(R.id.atom_train_insurance_summary);
        mGroup = (RadioGroup) root.findViewById(R.id.atom_train_insurance_group);
        mExpress = (CheckBox) root.findViewById(R.id.atom_train_insurance_express);
        mSummary.setOnClickListener(v -> {
            // Visibility is toggled before refreshView so the arrow in the summary shows the new
            // state.
            mGroup.setVisibility(isInsuranceOpened() ? View.GONE : View.VISIBLE);
            refreshView();
        });
        // Writes straight into receiverInfo; the box is shown only when receiverInfo is non-null,
        // as refreshView decides.
        mExpress.setOnClickListener(v -> mInfo.receiverInfo.isExpress = mExpress.isChecked());
        return root;
    }

    /** 可选的保险，总有一项价格为0（不买） */
    private List<InsuranceProduct> options() {
        List<InsuranceProduct> list = new ArrayList<InsuranceProduct>();
        if (mInfo != null && mInfo.orderBookingData != null) {
            // Copies the booking's products into a new list, so adding mNone never changes the
            // booking data.
            list.addAll(mInfo.orderBookingData.insuranceInfo.insuranceProducts);
        }
        // If any product is already free it stands for "no insurance", and mNone is not added.
        for (InsuranceProduct p : list) {
            if (p.price == 0) {
                return list;
            }
        }
        list.add(mNone);
        return list;
    }

    /** 用户或页面所选的一项；没选过或已不在可选之列时为预订数据默认选中的，再没有则为不买 */
    public InsuranceProduct getSelectedInsurance() {
        List<InsuranceProduct> options = options();
        // Default product code as chosen by InsuranceInfo.getSelected from the same option list.
        String defaultCode = OrderBookingFromSearchProtocol.Result.InsuranceInfo.getSelected(options).productCode;
        // Tries the user's code first and then the default code. Example: mSelected has code "A",
        // which the new data no longer offers, and the default is "B", so the product with code
        // "B" is returned.
        for (String code : new String[]{mSelected == null ? null : mSelected.productCode, defaultCode}) {
            for (InsuranceProduct p : options) {
                if (code != null && code.equals(p.productCode)) {
                    return p;
                }
            }
        }
        // Neither code matched, so the first free option is used.
        for (InsuranceProduct p : options) {
            if (p.price == 0) {
                return p;
            }
        }
        return mNone;
    }

    public void setSelectedInsurance(InsuranceProduct insurance) {
        // Only stored when mInfo is not yet set; the next refreshView applies it.
        mSelected = insurance;
        if (mInfo != null) {
            refreshView();
        }
    }

    /** 用户展开了保险选项 */
    public boolean isInsuranceOpened() {
        // The open state is kept only in the group's visibility, with no separate flag.
        return mGroup.getVisibility() == View.VISIBLE;
    }

    @Override
    public void refreshView() {
        InsuranceProduct selected = getSelectedInsurance();
        // Free products show just the name. Paid ones add the unit price and "×InsuranceCount份";
        // the arrow is ▲ when open and ▼ when closed.
        mSummary.setText("保险：" + selected.name + (selected.price > 0 ? "  ¥" + BusinessUtils.formatDouble2String(selected.price)
                + "×" + mInfo.InsuranceCount + "份" : "") + (isInsuranceOpened() ? "  ▲" : "  ▼"));
        // Buttons are rebuilt on every refresh, so each click listener captures the current
        // product objects.
        mGroup.removeAllViews();
        for (final InsuranceProduct p : options()) {
            RadioButton button = new RadioButton(mFragment.getActivity());
            button.setText(p.price > 0 ? p.name + "  ¥" + BusinessUtils.formatDouble2String(p.price) + "/份" : p.name);
            mGroup.addView(button);
            // Identity works here because getSelectedInsurance returns an element of an options()
            // list, and both lists hold the same product objects.
            button.setChecked(p == selected);
            button.setOnClickListener(v -> onInsuranceClick(p));
        }
        // Paper policy delivery only makes sense for a paid product with a receiver to send to.
        mExpress.setVisibility(selected.price > 0 && mInfo.receiverInfo != null ? View.VISIBLE : View.GONE);
        mExpress.setChecked(mInfo.receiverInfo != null && mInfo.receiverInfo.isExpress);
    }

    private void onInsuranceClick(final InsuranceProduct p) {
        // Choosing a free option while robbing tickets without an account, when insurance is bound
        // to that mode, needs confirmation.
        if (p.price == 0 && mInfo.isUserChooseNoAccount && mInfo.bindInsuranceSwitch) {
            // The radio button is already checked by the tap, so redrawing first puts the check
            // back on the previous selection while the dialog is open.
            refreshView();
            DialogUtil.showDialog(mFragment, "提示", "不登录12306抢票需购买保险，不购买保险请使用12306账号抢票",
                    "继续购买", null, "使用12306账号", (dialog, which) -> {
                        // Runs only for the "使用12306账号" button; "继续购买" has no listener, so the
                        // previous insurance stays selected.
                        mSelected = p;
                        isNeedOpen12306ListPage = true;
                        refreshView();
                        // Same event name PassengerHolder publishes with TRUE; here FALSE signals
                        // leaving no-account mode.
                        EventManager.getInstance().publish("RobTicketWithNotAccountEvent", Boolean.FALSE);
                        mFragment.onHolderDataChanged();
                    }, true);
            return;
        }
        // Any other pick is committed at once, and the page is told to recompute.
        mSelected = p;
        refreshView();
        mFragment.onHolderDataChanged();
    }

    /**
     * Filled by the page: orderBookingData supplies the options, InsuranceCount the multiplier in
     * the summary, receiverInfo backs the delivery box, and isUserChooseNoAccount with
     * bindInsuranceSwitch gate the dialog.
     */
    public static class HolderInfo {
        /** 纸质保单收件信息 */
        public ReceiverInfo receiverInfo = new ReceiverInfo();
        public int bizMode;
        public OrderBookingFromSearchProtocol.Result.OrderBookingData orderBookingData;
        /** 投保份数 */
        public int InsuranceCount;
        public boolean isRobTicket;
        /** 不登录12306抢票须购买保险 */
        public boolean bindInsuranceSwitch;
        public boolean isUserChooseNoAccount;
        public boolean robNoAccountSwitch;
        public InsuranceProduct defaultInsurance;
        public int passengerCount;
        public OrderBookingFromSearchProtocol.Result.Product dataPackage;
        public String phoneNumber;
    }
}
