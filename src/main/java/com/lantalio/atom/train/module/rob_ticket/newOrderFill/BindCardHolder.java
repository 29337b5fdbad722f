/*
 * Shows the credit-grab switch with a line describing the bound card. Turning the switch on
 * without a card marks the info as binding and opens the host's "bindCard" page. A successful
 * return with a cardID publishes BIND_CARD_SUCCESS carrying a new HolderInfo. Every other switch
 * change redraws and calls the fragment's onHolderDataChanged.
 */
package com.lantalio.atom.train.module.rob_ticket.newOrderFill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lantalio.atom.train.common.constant.RequestCode;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.OnActivityResultListener;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.UIUtil;

import java.io.Serializable;

/**
 * 信用抢（先抢票，抢到后从绑定的银行卡扣款）开关。未绑卡时打开它即标为绑卡中并打开宿主的绑卡页，
 * 绑卡成功（页面返回RESULT_OK及cardID）以事件BIND_CARD_SUCCESS带回绑好卡的HolderInfo；其他开关变化即让页面刷新
 */
public class BindCardHolder extends TrainBaseHolder<BindCardHolder.HolderInfo> implements View.OnClickListener {
    /**
     * Subscribers receive a fresh HolderInfo with only cardID set; its other fields keep their
     * defaults.
     */
    public static final String EVENT_BIND_CARD_SUCCESS = "BIND_CARD_SUCCESS";
    private TextView tvDesc;
    private Switch swCredit;

    public BindCardHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        LinearLayout root = new LinearLayout(mFragment.getActivity());
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int padding = UIUtil.dip2px(16);
        root.setPadding(padding, padding / 2, padding, padding / 2);
        LinearLayout texts = new LinearLayout(root.getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle = new TextView(root.getContext());
        tvTitle.setText("信用抢");
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setTextSize(16);
        texts.addView(tvTitle);
        tvDesc = new TextView(root.getContext());
        tvDesc.setTextColor(Color.parseColor("#888888"));
        tvDesc.setTextSize(12);
        texts.addView(tvDesc);
        // Zero width with weight 1 (-2 is WRAP_CONTENT) lets the texts take the remaining width
        // and keeps the switch at the end.
        root.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        swCredit = new Switch(root.getContext());
        // A click listener rather than a checked-change listener, so the setChecked call in
        // refreshView does not re-enter onClick.
        swCredit.setOnClickListener(this);
        root.addView(swCredit);
        return root;
    }

    @Override
    public void refreshView() {
        // The switch mirrors isBindingCardOpen.
        swCredit.setChecked(mInfo.isBindingCardOpen);
        if (TextUtils.isEmpty(mInfo.cardID)) {
            tvDesc.setText("先抢票后付款，需绑定银行卡，不支持代金券");
        } else {
            // Shows the last four characters; a shorter ID is shown whole. For example,
            // "6222001234" gives "1234".
            String tail = mInfo.cardID.length() > 4 ? mInfo.cardID.substring(mInfo.cardID.length() - 4) : mInfo.cardID;
            tvDesc.setText("已绑定尾号" + tail + "的银行卡，抢到票后扣款");
        }
    }

    @Override
    public void onClick(View v) {
        // By the time onClick runs, the Switch has already toggled, so isChecked is the new state.
        mInfo.isBindingCardOpen = swCredit.isChecked();
        // In this branch the fragment is not told of the change; only the published event carries
        // the result back.
        if (mInfo.isBindingCardOpen && TextUtils.isEmpty(mInfo.cardID)) {
            mInfo.inBinding = true;
            VDNSDispatcher.open(mFragment, "bindCard", (BaseFragmentInfo) null, RequestCode.REQUEST_CODE_BIND_CARD, new OnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Publishes only for RESULT_OK with a non-null intent and a non-empty cardID.
                    // Otherwise nothing happens here, and mInfo keeps isBindingCardOpen and
                    // inBinding set.
                    if (resultCode == Activity.RESULT_OK && data != null && !TextUtils.isEmpty(data.getStringExtra("cardID"))) {
                        HolderInfo bound = new HolderInfo();
                        bound.cardID = data.getStringExtra("cardID");
                        EventManager.getInstance().publish(EVENT_BIND_CARD_SUCCESS, bound);
                    }
                }
            });
            refreshView();
        } else {
            // Reached when the switch is turned off, or turned on with a card already bound.
            refreshView();
            mFragment.onHolderDataChanged();
        }
    }

    public static class HolderInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 信用抢已打开 */
        public boolean isBindingCardOpen;
        /** 页面新给的数据或刚绑好卡 */
        public boolean isNeedRequest;
        /** 已去宿主绑卡、尚未绑成 */
        public boolean inBinding;
        /** 绑好的银行卡，未绑时为空 */
        public String cardID;
    }
}
