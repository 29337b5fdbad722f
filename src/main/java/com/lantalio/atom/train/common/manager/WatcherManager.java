/*
 * Logs a monitor event as one debug line: the type, then success or fail, then the extra text when
 * it is not null.
 */
package com.lantalio.atom.train.common.manager;

import com.lantalio.tools.log.QLog;

/**
 * 监控上报：记录监控类型与成功与否，写入日志
 */
public class WatcherManager {
    private static final String TAG = "WatcherManager";

    public static void sendMonitor(String type, boolean success, String extra) {
        QLog.d(TAG, type + (success ? " success" : " fail") + (extra == null ? "" : " " + extra));
    }
}
