/*
 * Shows the top of the order-fill page in four text lines: the route, the departure date with any
 * backup dates, the selected trains, and each selected seat with its lowest price among the
 * selected trains. All values come from HolderInfo and its RobTicketTrainMap on each refreshView
 * call.
 */
package com.lantalio.atom.train.module.rob_ticket.newOrderFill;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.patch.util.BusinessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订单填写页顶部：所选的出发到达站、出发日期与备选日期、车次，以及各坐席在所选车次中的最低价
 */
public class RobTicketSelectedInfoHolder extends TrainBaseHolder<RobTicketSelectedInfoHolder.HolderInfo> {
    private TextView tvRoute;
    private TextView tvDate;
    private TextView tvTrains;
    private TextView tvSeats;

    public RobTicketSelectedInfoHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        LinearLayout root = new LinearLayout(mFragment.getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int padding = UIUtil.dip2px(16);
        root.setPadding(padding, padding / 2, padding, padding / 2);
        // The lines stack top to bottom, with the route at 18sp and the rest at 14sp.
        tvRoute = addLine(root, 18);
        tvDate = addLine(root, 14);
        tvTrains = addLine(root, 14);
        tvSeats = addLine(root, 14);
        return root;
    }

    private TextView addLine(LinearLayout root, int textSize) {
        TextView tv = new TextView(root.getContext());
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(textSize);
        tv.setPadding(0, UIUtil.dip2px(4), 0, UIUtil.dip2px(4));
        root.addView(tv);
        return tv;
    }

    @Override
    public void refreshView() {
        RobTicketTrainMap map = mInfo.robTicketTrainMap;
        tvRoute.setText(mInfo.dep + " → " + mInfo.arr);
        // Copying first keeps map.dateList unchanged. remove(Object) drops the first entry equal
        // to the departure date, so dateList [A, B, C] with date A shows backups B、C.
        List<String> otherDates = new ArrayList<String>(map.dateList);
        otherDates.remove(mInfo.date);
        tvDate.setText("出发日期 " + mInfo.date + (otherDates.isEmpty() ? "" : "　备选日期 " + TextUtils.join("、", otherDates)));
        tvTrains.setText("车次 " + TextUtils.join("、", map.selectTrainNos));
        List<String> seats = new ArrayList<String>();
        // For each selected seat, takes the lowest price across the selected trains. If 二等座 costs
        // 100 on G1 and 90.5 on D2, 90.5 is shown followed by 起. A seat that no selected train
        // prices is shown as a bare name.
        for (String seat : map.selectTrainSeats) {
            Double lowest = null;
            for (String trainNo : map.selectTrainNos) {
                Map<String, Double> prices = map.selectTrainSeatDes.get(trainNo);
                Double price = prices == null ? null : prices.get(seat);
                // lowest is null-checked before it is unboxed for the comparison.
                if (price != null && (lowest == null || price < lowest)) {
                    lowest = price;
                }
            }
            seats.add(lowest == null ? seat : seat + " ¥" + BusinessUtils.formatDouble2String(lowest) + "起");
        }
        tvSeats.setText("坐席 " + TextUtils.join("、", seats));
    }

    public static class HolderInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String dep;
        public String arr;
        /** 出发日期 yyyy-MM-dd */
        public String date;
        public RobTicketTrainMap robTicketTrainMap = new RobTicketTrainMap();
    }
}
