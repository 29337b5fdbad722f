/*
 * Persists the passengers, contact and receiver of the last order through StoreManager, one entry
 * per integer key, and reads them back with every field non-null. Saving replaces the whole entry,
 * and reading never returns null.
 */
package com.lantalio.atom.train.module.order_fill;

import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.model.ContactInfo;
import com.lantalio.atom.train.protocol.model.PassengerInfo;
import com.lantalio.atom.train.protocol.model.ReceiverInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 上次下单填的乘客、联系人、收件人，按key（6登录12306下单，0不登录下单）存取
 */
public class AutoOrderFillUtil {
    /**
     * The key number is appended to this prefix, so key 0 is stored as "AutoOrderFillInfo_0" and
     * key 6 under its own entry.
     */
    private static final String STORE_KEY = "AutoOrderFillInfo_";

    /** 存过的信息；没有时为空信息。contactInfo不为null */
    public static AutoOrderFillInfo getAutoOrderFillInfo(int key) {
        Object stored = StoreManager.getInstance().get(STORE_KEY + key, null);
        // Anything else stored under the key, or nothing at all, yields a fresh empty info object.
        AutoOrderFillInfo info = stored instanceof AutoOrderFillInfo ? (AutoOrderFillInfo) stored : new AutoOrderFillInfo();
        // Stored objects may hold null fields, so each is replaced and callers can use the lists
        // and objects without null checks.
        if (info.passengerList == null) {
            info.passengerList = new ArrayList<PassengerInfo>();
        }
        if (info.contactInfo == null) {
            info.contactInfo = new ContactInfo();
        }
        if (info.receiverInfo == null) {
            info.receiverInfo = new ReceiverInfo();
        }
        return info;
    }

    public static void saveAutoOrderFillInfo(AutoOrderFillInfo info, int key) {
        // Stores the object under the key, overwriting any earlier entry for the same key.
        StoreManager.getInstance().put(STORE_KEY + key, info);
    }

    public static class AutoOrderFillInfo extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public List<PassengerInfo> passengerList = new ArrayList<PassengerInfo>();
        public ContactInfo contactInfo = new ContactInfo();
        public ReceiverInfo receiverInfo = new ReceiverInfo();
    }
}
