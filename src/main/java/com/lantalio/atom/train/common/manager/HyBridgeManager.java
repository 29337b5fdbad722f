/*
 * Reads the user data stored as a JSON string under KEY_USER_DATA in StoreManager. It hands that
 * data out either as a raw JSONObject or mapped onto UserData. Each call reads and parses the
 * stored value again, so a new value written to the key shows up on the next call.
 */
package com.lantalio.atom.train.common.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.JsonUtil;
import com.lantalio.atom.train.protocol.model.PassengerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 12306用户数据：宿主的12306登录页登录后把它（账号与乘客）以JSON存入StoreManager的KEY_USER_DATA
 */
public class HyBridgeManager {
    public static final String KEY_USER_DATA = "12306_USER_DATA";
    private static HyBridgeManager sInstance;

    public static synchronized HyBridgeManager getInstance() {
        if (sInstance == null) {
            sInstance = new HyBridgeManager();
        }
        return sInstance;
    }

    /** 存下的用户数据，没有时为null */
    private JSONObject read() {
        // The cast expects a plain string; StoreManager returns values that have no type marker
        // unchanged.
        String json = (String) StoreManager.getInstance().get(KEY_USER_DATA, null);
        return json == null ? null : JSON.parseObject(json);
    }

    /** 以JSONObject回调存下的用户数据，没有时为null */
    public void getUserData(TrainBaseFragment fragment, Callback cb) {
        // The callback runs synchronously on the calling thread, and the fragment argument is not
        // used.
        cb.onResult(read());
    }

    private UserData userData() {
        return JsonUtil.parseObject(read(), UserData.class);
    }

    /** 12306账号，未登录时为null */
    public Account getAccount() {
        UserData userData = userData();
        return userData == null ? null : userData.account;
    }

    /** 12306账号下的乘客，没有时为空表 */
    public List<PassengerInfo> getPassengers() {
        UserData userData = userData();
        // Both the empty fallback and the parsed list are new objects on every call, because the
        // JSON is parsed again each time.
        return userData == null || userData.passengers == null ? new ArrayList<PassengerInfo>() : userData.passengers;
    }

    public interface Callback {
        void onResult(JSONObject result);
    }

    public static class UserData {
        public Account account;
        public List<PassengerInfo> passengers;
    }

    public static class Account {
        public String name;
        public String pwd;
        public String id_no;
        public String id_type_code;
        public String mobile;
    }
}
