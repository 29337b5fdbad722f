/*
 * Lists departure dates as one tappable row per day, starting today by server time and covering
 * PRE_SALE_DAYS days. The row matching FragmentInfo.selectedDate is highlighted, and tapping any
 * row ends the page with RESULT_OK and the chosen date. The view is a ScrollView around a vertical
 * LinearLayout that initView fills.
 */
package com.lantalio.atom.train.module.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;

import java.util.Calendar;

/**
 * 出发日期：从今天（服务端时间）起到预售期末每天一行，selectedDate一行标为选中，点选一天以"date"（yyyy-MM-dd）带回
 */
public class CalendarFragment extends TrainBaseFragment<CalendarFragment.FragmentInfo> {
    /** 12306预售期，含今天 */
    public static final int PRE_SALE_DAYS = 30;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: Sunday is 1 and maps to index 0, Saturday is 7
     * and maps to index 6.
     */
    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private LinearLayout mRows;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        ScrollView scroll = new ScrollView(getActivity());
        mRows = new LinearLayout(getActivity());
        mRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mRows);
        return scroll;
    }

    @Override
    protected void initView() {
        setTitleBar("选择出发日期", true);
        // One Calendar is advanced in place, with each row's text taken before the add, so row 0
        // is today and row 29 is today plus 29 days, rolling across month and year ends.
        Calendar day = CalendarUtil.getServerTime();
        for (int i = 0; i < PRE_SALE_DAYS; i++) {
            // Kept in a final local so each row's listener returns its own date rather than the
            // last one.
            final String date = CalendarUtil.calendarToString(day, "yyyy-MM-dd");
            TextView row = new TextView(getActivity());
            row.setText(date + "  " + WEEK[day.get(Calendar.DAY_OF_WEEK) - 1]);
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UIUtil.dip2px(16), 0, 0, 0);
            // A plain string match, so a selectedDate outside the listed window or in another
            // format highlights nothing; mFragmentInfo must be set, since it is dereferenced here.
            if (date.equals(mFragmentInfo.selectedDate)) {
                row.setSelected(true);
                row.setBackgroundColor(UIUtil.getColor(R.color.atom_train_blue_color));
                row.setTextColor(Color.WHITE);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("date", date);
                    backForResult(Activity.RESULT_OK, data);
                }
            });
            mRows.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dip2px(44));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;

        /** 来源：4抢票 */
        public int source;
        /** yyyy-MM-dd */
        public String selectedDate;
    }
}
