/*
 * Collects strings in call order and joins them with ";" on get(). Both methods lock the instance,
 * so several threads can record into one Monitor.
 */
package com.lantalio.atom.train.module.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个命名的记录器：依次记下字符串，get()返回记下的全部（以";"连接）
 */
public class Monitor {
    private final List<String> records = new ArrayList<String>();

    public synchronized void record(String value) {
        records.add(value);
    }

    public synchronized String get() {
        StringBuilder sb = new StringBuilder();
        for (String record : records) {
            // The separator goes only between items: records "a" and "b" give "a;b", and no
            // records give an empty string.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(record);
        }
        return sb.toString();
    }
}
