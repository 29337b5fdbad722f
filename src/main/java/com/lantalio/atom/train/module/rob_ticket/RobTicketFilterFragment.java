/*
 * Shows a multi-select overlay built from FragmentInfo, with one CheckBox row per baseList item.
 * Each row is labelled with the item plus the desList entry at the same index, and is prechecked
 * when selectList contains the item. maxSelectCount is enforced as rows are checked, and the
 * optional tip sits above the rows. Confirm returns the checked baseList items in list order under
 * "result"; the shade and cancel just close.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.framework.utils.inject.From;

import java.util.ArrayList;
import java.util.List;

/**
 * 抢票多选浮层（车次类型、指定车次）：baseList每项一行可勾选，desList给出同位置的说明，按selectList预选，
 * 最多选maxSelectCount项（-1不限），显示tip；确定时按baseList顺序把选中项以"result"带回
 */
public class RobTicketFilterFragment extends TrainBaseFragment<RobTicketFilterFragment.FragmentInfo>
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
    /**
     * Parallel to baseList by index; getSelected relies on this to map rows back to items.
     */
    private final List<CheckBox> mRows = new ArrayList<CheckBox>();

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
        // The tip is hidden when it is null or empty.
        tv_tip.setVisibility(TextUtils.isEmpty(mFragmentInfo.tip) ? View.GONE : View.VISIBLE);
        for (int i = 0; i < mFragmentInfo.baseList.size(); i++) {
            String item = mFragmentInfo.baseList.get(i);
            CheckBox row = new CheckBox(getActivity());
            // desList may be null or shorter than baseList, and a missing or empty entry leaves
            // the plain item as the label.
            String des = mFragmentInfo.desList != null && i < mFragmentInfo.desList.size() ? mFragmentInfo.desList.get(i) : "";
            row.setText(TextUtils.isEmpty(des) ? item : item + "  " + des);
            // Preselection is set before the listener is attached, so a selectList longer than
            // maxSelectCount is shown as given and is not capped.
            row.setChecked(mFragmentInfo.selectList != null && mFragmentInfo.selectList.contains(item));
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The count is taken after this row is already checked, hence > rather than
                    // >=. With a maximum of 2 and two rows checked, checking a third gives size 3
                    // > 2, so it is unchecked again and a toast shown. That unchecking calls back
                    // with isChecked false, which does nothing.
                    if (isChecked && mFragmentInfo.maxSelectCount != -1 && getSelected().size() > mFragmentInfo.maxSelectCount) {
                        buttonView.setChecked(false);
                        UIUtil.showShortToast("最多可选" + mFragmentInfo.maxSelectCount + "项");
                    }
                }
            });
            mRows.add(row);
            ll_rows.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dip2px(44));
        }
    }

    /**
     * Returns the checked items in baseList order, not in the order they were clicked.
     */
    private ArrayList<String> getSelected() {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).isChecked()) {
                result.add(mFragmentInfo.baseList.get(i));
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == btn_confirm) {
            Bundle data = new Bundle();
            // An ArrayList is Serializable, so the list travels in the Bundle as is.
            data.putSerializable("result", getSelected());
            backForResult(Activity.RESULT_OK, data);
        } else {
            // The shade and cancel close without a result.
            finish();
        }
    }

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;

        public List<String> baseList = new ArrayList<String>();
        public List<String> selectList = new ArrayList<String>();
        /** baseList同位置项的说明，可为null */
        public List<String> desList;
        /** -1不限 */
        public int maxSelectCount = -1;
        public String tip;
    }
}
