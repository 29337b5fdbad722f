/*
 * Process-wide registry of Monitor objects by name. getMonitor creates and caches one on first
 * use, so every caller with the same name shares its records until destroyInstance drops the entry
 * and the next call starts a fresh one.
 */
package com.lantalio.atom.train.module.monitor;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名字管理Monitor：getMonitor没有时新建，destroyInstance丢弃一个
 */
public class MonitorService {
    private static final MonitorService sInstance = new MonitorService();
    private final Map<String, Monitor> monitors = new HashMap<String, Monitor>();

    public static MonitorService getInstance() {
        return sInstance;
    }

    public synchronized Monitor getMonitor(String name) {
        // Lookup and insert happen under one lock, so two threads asking for a new name get the
        // same Monitor.
        Monitor monitor = monitors.get(name);
        if (monitor == null) {
            monitor = new Monitor();
            monitors.put(name, monitor);
        }
        return monitor;
    }

    public synchronized void destroyInstance(String name) {
        monitors.remove(name);
    }
}
