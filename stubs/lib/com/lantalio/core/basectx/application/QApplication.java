// Stand-in for the host app's base Application (not on any registry): keeps the application
// context for getContext().
package com.lantalio.core.basectx.application;

import android.app.Application;
import android.content.Context;

public class QApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
