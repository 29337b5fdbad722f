/*
 * Shows alert and progress dialogs for train fragments, skipping the call when the host activity
 * is missing, finishing or destroyed. The showDialog overloads narrow down to the eight-argument
 * form, where a one-button dialog puts its button on the positive side. Progress dialogs are
 * tracked per fragment in sProgress, so showProgress can replace the one a fragment owns and
 * dismissProgress can close it.
 */
package com.lantalio.atom.train.common.utils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;

import java.util.Map;
import java.util.WeakHashMap;

public class DialogUtil {
    /**
     * Weak keys, so an entry does not by itself keep a fragment in memory; at most one dialog per
     * fragment is tracked.
     */
    private static final Map<TrainBaseFragment, ProgressDialog> sProgress = new WeakHashMap<TrainBaseFragment, ProgressDialog>();

    public static void showDialog(TrainBaseFragment fragment, String msg) {
        showDialog(fragment, null, msg);
    }

    public static void showDialog(TrainBaseFragment fragment, String title, String msg) {
        // A single default button "确定" with no listener, which just dismisses the dialog.
        showDialog(fragment, title, msg, "确定", null, true);
    }

    public static void showDialog(TrainBaseFragment fragment, String title, String msg, String btn,
                                  DialogInterface.OnClickListener l, boolean cancelable) {
        // The single button is passed as btn2, so it appears as the positive button.
        showDialog(fragment, title, msg, null, null, btn, l, cancelable);
    }

    /** btn1为取消类（左），btn2为确定类（右） */
    public static void showDialog(TrainBaseFragment fragment, String title, String msg, String btn1,
                                  DialogInterface.OnClickListener l1, String btn2,
                                  DialogInterface.OnClickListener l2, boolean cancelable) {
        Activity activity = fragment.getActivity();
        // getActivity is null once the fragment is detached, so this also drops calls from
        // detached fragments.
        if (!FragmentUtil.checkFragmentValid(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setCancelable(cancelable);
        // Each button is added only when its label is non-null, so null labels give a dialog with
        // fewer buttons.
        if (btn1 != null) {
            builder.setNegativeButton(btn1, l1);
        }
        if (btn2 != null) {
            builder.setPositiveButton(btn2, l2);
        }
        builder.show();
    }

    public static void showProgress(TrainBaseFragment fragment, String msg) {
        showProgress(fragment, msg, false, null);
    }

    public static void showProgress(TrainBaseFragment fragment, String msg, boolean cancelable,
                                    DialogInterface.OnCancelListener cancelListener) {
        Activity activity = fragment.getActivity();
        if (!FragmentUtil.checkFragmentValid(activity)) {
            return;
        }
        // Closes any dialog this fragment already has before the new one replaces its map entry.
        dismissProgress(fragment);
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        sProgress.put(fragment, dialog);
    }

    public static void dismissProgress(TrainBaseFragment fragment) {
        // The entry is removed even if the dialog was already closed, so a second call does
        // nothing.
        ProgressDialog dialog = sProgress.remove(fragment);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 带"不再提示"选项的对话框：点击该选项切换其选中状态并通知noMoreAskToggle
     */
    public static AlertDialog showDialogWithNoMoreAskOption(Activity activity, String title, String msg,
                                                            String negBtn, DialogInterface.OnClickListener neg,
                                                            String posBtn, DialogInterface.OnClickListener pos,
                                                            final View.OnClickListener noMoreAskToggle,
                                                            boolean cancelable) {
        if (!FragmentUtil.checkFragmentValid(activity)) {
            // Unlike the other methods, this returns null when the activity is unusable, so
            // callers must check the result.
            return null;
        }
        final TextView option = new TextView(activity);
        option.setText("□ 不再提示");
        int padding = UIUtil.dip2px(20);
        option.setPadding(padding, padding / 2, padding, 0);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is toggled first, so noMoreAskToggle reads the new state through
                // v.isSelected().
                v.setSelected(!v.isSelected());
                option.setText(v.isSelected() ? "■ 不再提示" : "□ 不再提示");
                if (noMoreAskToggle != null) {
                    noMoreAskToggle.onClick(v);
                }
            }
        });
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setView(option)
                .setNegativeButton(negBtn, neg).setPositiveButton(posBtn, pos).setCancelable(cancelable).show();
    }
}
