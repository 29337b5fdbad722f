/*
 * Lifecycle checks for activities and fragments, plus a lookup of the fragment shown by the
 * resumed TrainActivity.
 */
package com.lantalio.atom.train.common.utils.ui;

import android.app.Activity;
import android.app.Fragment;

import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;

public class FragmentUtil {

    public static boolean checkFragmentValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean checkFragmentValid(Fragment fragment) {
        // A fragment counts as usable only if it is attached and its activity passes the activity
        // check.
        return fragment != null && fragment.isAdded() && checkFragmentValid(fragment.getActivity());
    }

    /** 当前显示的页面 */
    public static TrainBaseFragment getActiveFragment() {
        Activity activity = UIUtil.getActivity();
        // Null when no activity is resumed or the resumed one is not a TrainActivity.
        return activity instanceof TrainActivity ? ((TrainActivity) activity).getFragment() : null;
    }
}
