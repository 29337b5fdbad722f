/*
 * Shortcuts to the application context, the resumed activity, density conversion, inflation,
 * colours and short toasts.
 */
package com.lantalio.atom.train.common.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lantalio.atom.train.RailwayApp;
import com.lantalio.core.basectx.application.QApplication;

public class UIUtil {

    public static Context getAppContext() {
        return QApplication.getContext();
    }

    /** 当前页面，没有时为应用 */
    public static Context getContext() {
        Activity activity = getActivity();
        // Falls back to the application context, so callers such as showShortToast still work when
        // no activity is resumed.
        return activity != null ? activity : getAppContext();
    }

    /** 当前显示的页面，可能为null */
    public static Activity getActivity() {
        return RailwayApp.getResumedActivity();
    }

    public static int dip2px(float dp) {
        float density = getAppContext().getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 6dp at density 2.625 is
        // 15.75, plus 0.5 gives 16.25, so 16px.
        return (int) (dp * density + 0.5f);
    }

    public static View inflate(Context context, int layoutRes) {
        // With a null root, the layout's own layout_ attributes are not applied; the parent must
        // supply LayoutParams.
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public static int getColor(int colorRes) {
        return getColor(getAppContext(), colorRes);
    }

    public static int getColor(Context context, int colorRes) {
        // Passes a null theme, so colours are resolved without any theme attributes.
        return context.getResources().getColor(colorRes, null);
    }

    public static void showShortToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
