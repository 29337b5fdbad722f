/*
 * Publish/subscribe within the process, keyed by event name. regist adds an observer once per
 * event and ignores duplicates; unregist removes it. publish takes a snapshot of the observer list
 * under the lock, then calls each observer outside the lock in registration order, always with a
 * null group. The observers' boolean results are ignored, so one observer handling an event does
 * not stop the rest.
 */
package com.lantalio.atom.train.common.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程内事件分发：按事件名注册观察者，publish时依次通知
 */
public class EventManager {
    private static EventManager sInstance;

    private final Map<String, List<OnEventObserver>> mObservers = new HashMap<String, List<OnEventObserver>>();

    public interface OnEventObserver {
        boolean onEventChanged(String group, String event, Object data);
    }

    public static synchronized EventManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventManager();
        }
        return sInstance;
    }

    public synchronized void regist(String event, OnEventObserver observer) {
        List<OnEventObserver> list = mObservers.get(event);
        if (list == null) {
            list = new ArrayList<OnEventObserver>();
            mObservers.put(event, list);
        }
        // contains compares with equals, so an observer registered twice for the same event is
        // still told only once.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void unregist(String event, OnEventObserver observer) {
        List<OnEventObserver> list = mObservers.get(event);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void publish(String event, Object data) {
        List<OnEventObserver> copy;
        synchronized (this) {
            List<OnEventObserver> list = mObservers.get(event);
            if (list == null) {
                return;
            }
            // observers may unregister themselves while they are told
            copy = new ArrayList<OnEventObserver>(list);
        }
        for (OnEventObserver observer : copy) {
            observer.onEventChanged(null, event, data);
        }
    }
}
