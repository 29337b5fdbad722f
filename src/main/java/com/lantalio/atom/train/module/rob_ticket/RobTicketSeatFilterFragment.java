/*
 * Shows a seat-picking overlay: a bold heading per train in trainNoList, followed by one CheckBox
 * per seat with its price, prechecked from selectTrainSeatDes. mRows keeps the checkboxes per
 * train and seat. On confirm, the selection is rebuilt from those checkboxes, written back into
 * the same FragmentInfo, and returned; the shade and cancel close without a result.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.TagUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.framework.utils.inject.From;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 坐席选择浮层：trainNoList的每个车次列出trainSeatDes中它的坐席与票价，可勾选，按selectTrainSeatDes预选，显示tip；
 * 确定时把FragmentInfo（selectTrainSeatDes换成各车次勾选的坐席与票价）以TagUtil.getTag(FragmentInfo.class)带回
 */
public class RobTicketSeatFilterFragment extends TrainBaseFragment<RobTicketSeatFilterFragment.FragmentInfo>
        implements View.OnClickListener {
    @From(R.id.atom_train_filter_v_shade)
    private View v_shade;
    @From(R.id.atom_train_filter_btn_cancel)
    private View btn_cancel;
    @From(R.id.atom_train_filter_btn_confirm)
    private View btn_confirm;
    @From(R.id.atom_train_filter_tv_tip)
    private TextView tv_tip;
    @From(R.id.atom_train_filter_ll_rows)
    private LinearLayout ll_rows;
    /** 车次 -> 坐席 -> 勾选框 */
    private final Map<String, LinkedHashMap<String, CheckBox>> mRows = new LinkedHashMap<String, LinkedHashMap<String, CheckBox>>();

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.atom_train_rob_ticket_filter, container, false);
    }

    @Override
    protected void initView() {
        v_shade.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        tv_tip.setText(mFragmentInfo.tip);
        tv_tip.setVisibility(TextUtils.isEmpty(mFragmentInfo.tip) ? View.GONE : View.VISIBLE);
        // "0.##" prints at most two decimals and drops trailing zeros: 553.5 prints as "553.5" and
        // 553.0 as "553".
        DecimalFormat price = new DecimalFormat("0.##");
        for (String trainNo : mFragmentInfo.trainNoList) {
            TextView title = new TextView(getActivity());
            title.setText(trainNo);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, UIUtil.dip2px(8), 0, 0);
            ll_rows.addView(title);
            LinkedHashMap<String, CheckBox> rows = new LinkedHashMap<String, CheckBox>();
            // When a train has no seat map, its heading is still shown and an empty entry still
            // goes into mRows.
            Map<String, Double> seats = mFragmentInfo.trainSeatDes.get(trainNo);
            Map<String, Double> selected = mFragmentInfo.selectTrainSeatDes.get(trainNo);
            if (seats != null) {
                for (Map.Entry<String, Double> seat : seats.entrySet()) {
                    CheckBox row = new CheckBox(getActivity());
                    row.setText(seat.getKey() + "  ¥" + price.format(seat.getValue()));
                    // A seat is prechecked when its name is a key in that train's selected map,
                    // whatever price is stored there.
                    row.setChecked(selected != null && selected.containsKey(seat.getKey()));
                    rows.put(seat.getKey(), row);
                    ll_rows.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dip2px(44));
                }
            }
            mRows.put(trainNo, rows);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != btn_confirm) {
            finish();
            return;
        }
        // Rebuilt purely from the checkboxes, not merged with the earlier selection. A train with
        // nothing checked gets an empty map rather than being left out.
        Map<String, LinkedHashMap<String, Double>> selectTrainSeatDes = new HashMap<String, LinkedHashMap<String, Double>>();
        for (Map.Entry<String, LinkedHashMap<String, CheckBox>> train : mRows.entrySet()) {
            LinkedHashMap<String, Double> seats = new LinkedHashMap<String, Double>();
            for (Map.Entry<String, CheckBox> seat : train.getValue().entrySet()) {
                if (seat.getValue().isChecked()) {
                    // The price is looked up again in trainSeatDes, so the returned prices are the
                    // listed ones.
                    seats.put(seat.getKey(), mFragmentInfo.trainSeatDes.get(train.getKey()).get(seat.getKey()));
                }
            }
            selectTrainSeatDes.put(train.getKey(), seats);
        }
        // The same FragmentInfo object is changed and sent back, so trainNoList, trainSeatDes and
        // tip return as they came in.
        mFragmentInfo.selectTrainSeatDes = selectTrainSeatDes;
        Bundle data = new Bundle();
        // The receiver must read the result under the same TagUtil.getTag(FragmentInfo.class) key.
        data.putSerializable(TagUtil.getTag(FragmentInfo.class), mFragmentInfo);
        backForResult(Activity.RESULT_OK, data);
    }

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;

        /** 车次 -> 选中的坐席 -> 票价 */
        public Map<String, LinkedHashMap<String, Double>> selectTrainSeatDes = new HashMap<String, LinkedHashMap<String, Double>>();
        public List<String> trainNoList = new ArrayList<String>();
        /** 车次 -> 可选坐席 -> 票价 */
        public Map<String, LinkedHashMap<String, Double>> trainSeatDes = new HashMap<String, LinkedHashMap<String, Double>>();
        public String tip;
    }
}
