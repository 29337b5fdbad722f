/*
 * Keeps the list of chosen passengers for an order and draws one row per passenger, with a ticket
 * type label, an insurance toggle and a remove link. The add button builds candidates from stored
 * no-account passengers and the bridge's passenger list. It then opens a multi-choice dialog
 * capped at maxCount and replaces the selection on confirm. Every edit redraws and then calls
 * onHolderDataChanged. Validation, the student-to-adult switch and the removal of unverifiable
 * passengers work on the same passengers list.
 */
package com.lantalio.atom.train.module.passenger;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.module.order_fill.AutoOrderFillUtil;
import com.lantalio.atom.train.protocol.model.PassengerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 乘车人：已选乘客每人一行（姓名、票种、保险开关、删除）；添加时从12306账号的乘客（不登录12306时为
 * 上次不登录下单存下的和账号的乘客）中多选，最多maxCount人
 */
public class PassengerHolder extends TrainBaseHolder<PassengerHolder.HolderInfo> {
    /**
     * ticketType is used directly as an index into this array.
     */
    private static final String[] TICKET_TYPES = {"成人票", "儿童票", "学生票"};
    private LinearLayout mList;
    private TextView mChildTip;
    private TextView mNoAccount;

    public PassengerHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_passenger_holder);
        mList = (LinearLayout) root.findViewById(R.id.atom_train_passenger_list);
        mChildTip = (TextView) root.findViewById(R.id.atom_train_passenger_child_tip);
        mNoAccount = (TextView) root.findViewById(R.id.atom_train_passenger_no_account);
        root.findViewById(R.id.atom_train_passenger_add).setOnClickListener(v -> onAddPassengerClick());
        // 不登录12306抢票：页面收到事件后清空乘客并重新添加
        mNoAccount.setOnClickListener(v -> EventManager.getInstance().publish("RobTicketWithNotAccountEvent", Boolean.TRUE));
        return root;
    }

    @Override
    public void refreshView() {
        mList.removeAllViews();
        // Rows are rebuilt from scratch each time, so listeners always capture the current
        // passenger objects.
        for (final PassengerInfo p : mInfo.passengers) {
            LinearLayout row = new LinearLayout(mFragment.getActivity());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(mFragment.getActivity());
            name.setText(p.name);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView type = new TextView(mFragment.getActivity());
            // Values outside 0..2 show an empty label instead of failing.
            type.setText(p.ticketType >= 0 && p.ticketType < TICKET_TYPES.length ? TICKET_TYPES[p.ticketType] : "");
            row.addView(type);
            final CheckBox insurance = new CheckBox(mFragment.getActivity());
            insurance.setText("保险");
            // Checked when the count is above 0. Toggling sets it to exactly 1 or 0, so a count of
            // 2 becomes 1 after unticking and ticking again.
            insurance.setChecked(p.insuranceCount > 0);
            insurance.setOnClickListener(v -> {
                p.insuranceCount = insurance.isChecked() ? 1 : 0;
                changed();
            });
            row.addView(insurance);
            TextView remove = new TextView(mFragment.getActivity());
            remove.setText("删除");
            remove.setPadding(UIUtil.dip2px(8), 0, 0, 0);
            remove.setOnClickListener(v -> {
                // Removes the first element equal to p by PassengerInfo.equals.
                mInfo.passengers.remove(p);
                changed();
            });
            row.addView(remove);
            mList.addView(row);
        }
        mChildTip.setText(mInfo.childTicketTip);
        mChildTip.setVisibility(TextUtils.isEmpty(mInfo.childTicketTip) ? View.GONE : View.VISIBLE);
        // The no-account link appears only for account passengers when the no-account option is
        // switched on.
        mNoAccount.setVisibility(mInfo.robNoAccountSwitch && mInfo.is12306 ? View.VISIBLE : View.GONE);
    }

    /**
     * Every edit goes through here: redraw the rows, then let the page recompute prices and
     * counts.
     */
    private void changed() {
        refreshView();
        mFragment.onHolderDataChanged();
    }

    /** 多选乘客，确定后已选乘客换成所选的（原已选的保留原对象） */
    public void onAddPassengerClick() {
        final List<PassengerInfo> candidates = new ArrayList<PassengerInfo>();
        // In no-account mode, passengers stored under key 0 come first; bridge passengers follow.
        if (!mInfo.is12306) {
            addNew(candidates, AutoOrderFillUtil.getAutoOrderFillInfo(0).passengerList);
        }
        // addNew skips entries equal to one already taken, so a stored passenger wins over an
        // equal bridge passenger.
        addNew(candidates, HyBridgeManager.getInstance().getPassengers());
        // With no candidates, the message depends on mode and no picker opens.
        if (candidates.isEmpty()) {
            DialogUtil.showDialog(mFragment, "提示", mInfo.is12306 ? "12306账号中没有乘客，请先在12306添加乘客" : "没有可选的乘客");
            return;
        }
        String[] names = new String[candidates.size()];
        final boolean[] checked = new boolean[candidates.size()];
        for (int i = 0; i < names.length; i++) {
            PassengerInfo p = candidates.get(i);
            // Adults at index 0 get no suffix; for example, type 1 shows as "name（儿童票）".
            names[i] = p.name + (p.ticketType > 0 && p.ticketType < TICKET_TYPES.length ? "（" + TICKET_TYPES[p.ticketType] + "）" : "");
            // Pre-ticks candidates equal to an already chosen passenger.
            checked[i] = mInfo.passengers.contains(p);
        }
        new AlertDialog.Builder(mFragment.getActivity()).setTitle("选择乘客（最多" + mInfo.maxCount + "人）")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                    // AlertDialog writes the new state into this same checked array before calling
                    // the listener, so the count includes the item just ticked.
                    int count = 0;
                    for (boolean c : checked) {
                        count += c ? 1 : 0;
                    }
                    // Example: maxCount 2 with two ticked; ticking a third makes count 3, so it is
                    // unticked in both the array and the list, and a toast is shown. Unticking is
                    // never refused.
                    if (isChecked && count > mInfo.maxCount) {
                        checked[which] = false;
                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        UIUtil.showShortToast("最多选择" + mInfo.maxCount + "位乘客");
                    }
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Already chosen passengers keep their own objects, so edits such as
                    // insuranceCount survive. The new order follows the candidate order, and
                    // passengers not among the candidates are dropped.
                    List<PassengerInfo> chosen = new ArrayList<PassengerInfo>();
                    for (int i = 0; i < checked.length; i++) {
                        int old = mInfo.passengers.indexOf(candidates.get(i));
                        if (checked[i]) {
                            chosen.add(old >= 0 ? mInfo.passengers.get(old) : candidates.get(i));
                        }
                    }
                    mInfo.passengers.clear();
                    mInfo.passengers.addAll(chosen);
                    changed();
                }).show();
    }

    /**
     * A null source adds nothing; duplicates are judged by PassengerInfo.equals.
     */
    private static void addNew(List<PassengerInfo> to, List<PassengerInfo> from) {
        if (from != null) {
            for (PassengerInfo p : from) {
                if (!to.contains(p)) {
                    to.add(p);
                }
            }
        }
    }

    /** 投保份数：各乘客保险份数之和 */
    public int getInsuranceCount() {
        int count = 0;
        // Example: three passengers with counts 1, 0 and 1 give 2.
        for (PassengerInfo p : mInfo.passengers) {
            count += p.insuranceCount;
        }
        return count;
    }

    public void changeStudentToAdult() {
        // Only student tickets change; the list is redrawn but onHolderDataChanged is not called.
        for (PassengerInfo p : mInfo.passengers) {
            if (p.ticketType == PassengerInfo.TICKET_TYPE_STUDENT) {
                p.ticketType = PassengerInfo.TICKET_TYPE_ADULT;
            }
        }
        refreshView();
    }

    /** 至少1位、至多maxCount位乘客，否则弹框提示 */
    public boolean checkPassengerValidate() {
        // Example: maxCount 5 with 6 passengers gives "最多选择5位乘客"; an empty list gives "请添加乘客".
        String error = mInfo.passengers.isEmpty() ? "请添加乘客"
                : mInfo.passengers.size() > mInfo.maxCount ? "最多选择" + mInfo.maxCount + "位乘客" : null;
        if (error != null) {
            DialogUtil.showDialog(mFragment, "提示", error);
        }
        return error == null;
    }

    /**
     * 不登录12306下单且须核验身份（preVerify）时，缺证件类型或证件号的乘客（儿童随同行成人，除外）无法核验，
     * 从乘客中移除并提示
     */
    public void identifyQunarPassenger(List<PassengerInfo> passengers, boolean preVerify) {
        // Without preVerify, or with a null list, nothing is removed and nothing is redrawn.
        if (!preVerify || passengers == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        // Removal goes through the iterator so the list can shrink during the loop without
        // ConcurrentModificationException.
        for (Iterator<PassengerInfo> it = passengers.iterator(); it.hasNext(); ) {
            PassengerInfo p = it.next();
            if (p.ticketType != PassengerInfo.TICKET_TYPE_CHILD && (TextUtils.isEmpty(p.certType) || TextUtils.isEmpty(p.certNo))) {
                it.remove();
                names.add(p.name);
            }
        }
        if (!names.isEmpty()) {
            // Removed names are joined with "、" into one message, for example two passengers give
            // "X、Y缺少证件信息…".
            DialogUtil.showDialog(mFragment, "提示", TextUtils.join("、", names) + "缺少证件信息，无法核验身份，已移除");
        }
        // Always redraws from mInfo.passengers, even when nothing was removed; the page is not
        // notified.
        refreshView();
    }

    /**
     * Set by the page. maxCount bounds both the picker and validation, and passengers is edited in
     * place by this holder.
     */
    public static class HolderInfo {
        /** true：12306账号的乘客；false：不登录12306抢票 */
        public boolean is12306;
        public int maxCount;
        public List<PassengerInfo> passengers = new ArrayList<PassengerInfo>();
        /** 不登录12306下单时乘客需先核验身份 */
        public boolean preVerify;
        /** 可选择不登录12306抢票 */
        public boolean robNoAccountSwitch;
        public String childTicketTip;
        public String agentId;
        public boolean isStudentDate;
        public boolean isStudentSeat;
        public boolean isPaperType;
    }
}
