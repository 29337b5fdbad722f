/*
 * Tracks which activity of the app is in the foreground, in a static field that any code can read
 * through getResumedActivity. onCreate registers lifecycle callbacks that set the field when an
 * activity resumes and clear it when that same activity pauses, so the value is null between a
 * pause and the next resume.
 */
package com.lantalio.atom.train;

import android.app.Activity;
import android.os.Bundle;

import com.lantalio.core.basectx.application.QApplication;

/**
 * 火车票模块的Application：记录当前显示的页面
 */
public class RailwayApp extends QApplication {
    /** 本模块自己的hy插件（通用插件之外） */
    public static Class[] HY_PLUGIN_CLASS = {};

    /**
     * Written only by the lifecycle callbacks below and read from anywhere through the static
     * getter.
     */
    private static Activity sResumedActivity;

    public static Activity getResumedActivity() {
        return sResumedActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                sResumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The identity check keeps a late pause of an older activity from clearing a newer
                // one that has already resumed.
                if (sResumedActivity == activity) {
                    sResumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
