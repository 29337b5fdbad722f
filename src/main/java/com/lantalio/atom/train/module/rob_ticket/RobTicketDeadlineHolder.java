/*
 * Shows when ticket grabbing stops for the first train. mInfo holds that train's departure as
 * yyyyMMddHHmm, and the stop time is that departure minus one of five lead times. The user picks
 * the lead time in a single-choice dialog, which stores the index in mChoice, redraws the value
 * and closes itself. When mInfo is empty the row shows nothing and clicks are ignored.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;

import java.util.Calendar;

/**
 * 停止抢票时间：数据为首个车次的发车时间（yyyyMMddHHmm，空为没有车次），用户点选发车前多久停止，默认发车前30分钟
 */
public class RobTicketDeadlineHolder extends TrainBaseHolder<String> {
    /**
     * MINUTES_BEFORE and CHOICES are parallel by index, so both arrays must keep the same length
     * and order. mChoice indexes both and starts at 0, the 30-minute choice.
     */
    private static final int[] MINUTES_BEFORE = {30, 60, 120, 360, 1440};
    private static final String[] CHOICES = {"发车前30分钟", "发车前1小时", "发车前2小时", "发车前6小时", "发车前1天"};
    private int mChoice;
    private TextView mValue;

    public RobTicketDeadlineHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_rob_deadline_holder);
        mValue = (TextView) root.findViewById(R.id.atom_train_rob_deadline_value);
        root.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(mInfo)) {
                new AlertDialog.Builder(mFragment.getActivity()).setTitle("停止抢票时间")
                        .setSingleChoiceItems(CHOICES, mChoice, (dialog, which) -> {
                            mChoice = which;
                            refreshView();
                            dialog.dismiss();
                        }).show();
            }
        });
        return root;
    }

    @Override
    public void refreshView() {
        mValue.setText(TextUtils.isEmpty(mInfo) ? "" : getEndRobTime() + "（" + CHOICES[mChoice] + "）");
    }

    /** "yyyy-MM-dd HH:mm"，没有车次时为"" */
    public String getEndRobTime() {
        if (TextUtils.isEmpty(mInfo)) {
            return "";
        }
        Calendar end = CalendarUtil.stringToCalendar(mInfo, "yyyyMMddHHmm");
        // Subtracts the chosen lead time. For example, an 08:00 departure with choice 2 (120
        // minutes) gives 06:00. Calendar.add rolls over day boundaries, so 00:30 with the one-day
        // choice gives 00:30 of the previous day.
        end.add(Calendar.MINUTE, -MINUTES_BEFORE[mChoice]);
        return CalendarUtil.calendarToString(end, "yyyy-MM-dd HH:mm");
    }
}
