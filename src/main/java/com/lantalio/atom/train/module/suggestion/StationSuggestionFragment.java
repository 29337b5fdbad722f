/*
 * Lets the user pick a station by typing. Every edit rebuilds the list from the station array
 * bundled with the app, keeping names that contain the trimmed input. Tapping a row returns that
 * name under "city" with RESULT_OK.
 */
package com.lantalio.atom.train.module.suggestion;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;

/**
 * 车站联想：输入的文字筛选随应用发布的车站表（R.array.atom_train_stations），点选一项以"city"带回
 */
public class StationSuggestionFragment extends TrainBaseFragment<StationSuggestionFragment.FragmentInfo> {
    private EditText mInput;
    private LinearLayout mRows;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mInput = new EditText(getActivity());
        mInput.setSingleLine(true);
        // The hint shows the current city when one was passed in.
        mInput.setHint(TextUtils.isEmpty(mFragmentInfo.city) ? "输入城市或车站" : "当前：" + mFragmentInfo.city);
        root.addView(mInput, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ScrollView scroll = new ScrollView(getActivity());
        mRows = new LinearLayout(getActivity());
        mRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mRows);
        // Zero height with weight 1 makes the scroll area fill the height left under the input.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    protected void initView() {
        setTitleBar("选择车站", true);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the list always matches the current text.
                refreshView();
            }
        });
    }

    /** 列出名称含输入文字的车站 */
    @Override
    protected void refreshView() {
        // Old rows are cleared first; without this, each edit would append to the previous
        // results.
        mRows.removeAllViews();
        // The key is trimmed, and an empty key matches every station because String.contains("")
        // is true.
        String key = mInput.getText().toString().trim();
        for (final String station : getResources().getStringArray(R.array.atom_train_stations)) {
            // A case-sensitive substring match, so the input can match anywhere in the name.
            if (!station.contains(key)) {
                continue;
            }
            TextView row = new TextView(getActivity());
            row.setText(station);
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UIUtil.dip2px(16), 0, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // The tapped station name is returned under the same "city" key that the
                    // caller reads.
                    data.putString("city", station);
                    backForResult(Activity.RESULT_OK, data);
                }
            });
            mRows.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dip2px(44));
        }
    }

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;

        /** 当前选择的城市 */
        public String city;
    }
}
