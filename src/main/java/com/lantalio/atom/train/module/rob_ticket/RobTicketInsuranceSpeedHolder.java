/*
 * Shows one line telling the user which grabbing speed applies. When a default insurance product
 * is priced above zero, the line gives its name and per-copy price (formatted by BusinessUtils) as
 * the way to high-speed grabbing; otherwise it reads as normal-speed grabbing.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.view.View;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.InsuranceInfo;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.InsuranceProduct;
import com.lantalio.patch.util.BusinessUtils;

/**
 * 保险加速：默认保险有价格时说明买它（名称、单价）即高速抢票，否则为普通速度抢票
 */
public class RobTicketInsuranceSpeedHolder extends TrainBaseHolder<RobTicketInsuranceSpeedHolder.EntryInfo> {

    public RobTicketInsuranceSpeedHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        // The inflated layout's root must itself be a TextView, because refreshView casts
        // getRootView to one.
        return UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_rob_speed_holder);
    }

    @Override
    public void refreshView() {
        // mInfo must be set before refreshView. Only defaultInsurance is read; a null product or a
        // price of 0 or less falls back to the normal-speed text.
        InsuranceProduct insurance = mInfo.defaultInsurance;
        ((TextView) getRootView()).setText(insurance != null && insurance.price > 0
                ? "购买" + insurance.name + "（¥" + BusinessUtils.formatDouble2String(insurance.price) + "/份），享高速抢票"
                : "普通速度抢票");
    }

    public static class EntryInfo {
        public InsuranceInfo insuranceInfo;
        public InsuranceProduct defaultInsurance;
    }
}
