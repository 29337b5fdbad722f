/*
 * Connects the app to a voice-assistant package, gated by a server switch and by a minimum
 * installed package version. The first availability check that passes registers a receiver, which
 * then asks for a vendor id if none is known. That receiver stores the returned vendor id and
 * answers status requests. The vendor id is persisted through StoreManager under
 * MI_VOICE_ASSIST_ID, whether it comes from launch params or from that broadcast. An entry flag
 * set from launch params is consumed once by bindOrder, which binds the submitted order to that
 * id.
 */
package com.lantalio.atom.train.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lantalio.atom.train.common.utils.ArrayUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.BindOrderNoWithThirdPartyProtocol;
import com.lantalio.atom.train.protocol.TrainOrderSaveProtocol;
import com.lantalio.tools.log.QLog;

import java.util.List;
import java.util.Map;

/**
 * 小爱唤醒管理器
 *
 */
public class MiVoiceAssistManager {

    /**
     * This is the lowest accepted versionCode: 303006008 is rejected and 303006009 is accepted.
     */
    private static final int TARGET_VERSION_MI_VOICE_ASSIST = 303006009;
    private static final String PKG_NAME_MI_VOICE_ASSIST = "com.miui.voiceassist";
    private static final String PKG_NAME_QUNAR = "com.Qunar";
    private static final String KEY_ID_FOR_VENDOR = "id_for_vendor";

    private static final String ACTION_SET_ID_FOR_VENDOR = "xiaoai.intent.action.SET_ID_FOR_VENDOR";
    private static final String ACTION_GET_ID_FOR_VENDOR = "xiaoai.intent.action.GET_ID_FOR_VENDOR";
    private static final String ACTION_UPDATE_XIAOAI_FLOAT_LOGO = "xiaoai.intent.action.UPDATE_XIAOAI_FLOAT_LOGO";
    private static final String ACTION_GET_ASSIST_STATUS = "xiaoai.intent.action.GET_XIAOAI_STATUS";
    private static final String ACTION_SET_ASSIST_STATUS = "xiaoai.intent.action.SET_XIAOAI_STATUS";
    private static final String ASSIST_STATUS_OPENED = "OPENED";
    private static final String ASSIST_STATUS_CLOSED = "CLOSED";

    private static MiVoiceAssistManager mInstance;

    public interface MiVoiceAssistStatusListener {
        void onReceiveStatus(boolean isMiVoiceAssistOpened);
    }

    /**
     * Starts as the persisted value, or empty when none is stored. While it is non-empty, no
     * GET_ID_FOR_VENDOR query is sent.
     */
    private String mMiQpId = "";

    /**
     * 标志：已注册广播接收器
     */
    private boolean mRegisteredReceiver = false;

    /**
     * 记录是否从小爱同学唤醒入口进入
     */
    private boolean mComeFromAssist = false;

    /**
     * The same receiver instance is used for both registering and unregistering.
     */
    private MIVoiceAssistBroadCastReceiver mMiBroadcastReceiver = new MIVoiceAssistBroadCastReceiver();

    /**
     * Holds at most one pending status request and is cleared after the first status reply.
     */
    private MiVoiceAssistStatusListener mStatusListener;

    public static MiVoiceAssistManager getInstance() {
        synchronized (MiVoiceAssistManager.class) {
            if (mInstance == null) {
                mInstance = new MiVoiceAssistManager();
            }
        }
        return mInstance;
    }

    private MiVoiceAssistManager() {
        // Restores an id saved in an earlier session.
        mMiQpId = (String) StoreManager.getInstance().get("MI_VOICE_ASSIST_ID", "");
    }

    /**
     * 通过服务端开关控制
     *
     */
    public boolean enableMiVoiceAssist() {
        return ServerConfigManager.getInstance().isOpen("switch.miVoiceAssist");
    }

    /**
     * 标记是否从小爱同学唤醒入口进入的
     *
     */
    public void markCameFromMiVoiceAssist(Map<String, String> params) {
        // Returns early when params are null or empty, or when the switch is off. An empty
        // idForVendor leaves both the id and the flag unchanged.
        if (ArrayUtil.isEmpty(params)) {
            return;
        }

        if (!enableMiVoiceAssist()) {
            return;
        }

        String miQpId = params.get("idForVendor");
        if (!TextUtils.isEmpty(miQpId)) {
            mMiQpId = miQpId;

            StoreManager.getInstance().put("MI_VOICE_ASSIST_ID", mMiQpId);

            mComeFromAssist = true;
        }
    }

    /**
     * The availability check here also registers the receiver as a side effect.
     */
    public String getMiQpId() {
        if (isMiVoiceAssistAvailable()) {
            return mMiQpId;
        }
        return "";
    }

    /**
     * Works once per entry. The first call after markCameFromMiVoiceAssist returns the id and
     * clears the flag, and later calls return an empty string until the flag is set again.
     */
    public String getThirdPartyIdForServer() {
        String thirdPartyId = "";
        if (mComeFromAssist) {
            mComeFromAssist = false;
            thirdPartyId = mMiQpId;
        }
        return thirdPartyId;
    }

    public void wakeUpOrUpdateMiVoiceAssist() {
        // The broadcast is sent only to the assistant package and carries the update extras.
        if (isMiVoiceAssistAvailable()) {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setPackage(PKG_NAME_MI_VOICE_ASSIST);
            shortcutIntent.setAction(ACTION_UPDATE_XIAOAI_FLOAT_LOGO);
            shortcutIntent.putExtra("action", "ui_update");
            shortcutIntent.putExtra("category", "qunaer");
            UIUtil.getContext().sendBroadcast(shortcutIntent);
        }
    }

    /**
     * 获取小爱同学qp id
     *
     */
    private void sendBroadcastForVendorId() {
        // Queries only when no id is known. The reply arrives as a SET_ID_FOR_VENDOR broadcast,
        // which the receiver handles.
        if (TextUtils.isEmpty(mMiQpId)) {
            Intent intent = new Intent();
            intent.setPackage(PKG_NAME_MI_VOICE_ASSIST);
            intent.setAction(ACTION_GET_ID_FOR_VENDOR);
            UIUtil.getContext().sendBroadcast(intent);
        }
    }

    /**
     * 获取用户的晓爱助手悬浮窗开关状态
     *
     */
    public void getMiVoiceAssistStatus(MiVoiceAssistStatusListener listener) {
        // When the assistant is available, the answer arrives later through the receiver. When it
        // is not available, the listener is told true at once.
        if (isMiVoiceAssistAvailable()) {
            registerVoiceAssistStatusListener(listener);
            Intent intent = new Intent();
            intent.setPackage(PKG_NAME_MI_VOICE_ASSIST);
            intent.setAction(ACTION_GET_ASSIST_STATUS);
            UIUtil.getContext().sendBroadcast(intent);
        } else if (listener != null) {
            listener.onReceiveStatus(true);
        }
    }

    private void registerVoiceAssistStatusListener(MiVoiceAssistStatusListener listener) {
        // With a null listener, any earlier pending listener stays in place and will get the reply
        // to this request.
        if (listener == null) {
            return;
        }

        // A pending listener that is being replaced is first answered with true, so it is not left
        // waiting.
        if (mStatusListener != null) {
            mStatusListener.onReceiveStatus(true);
        }

        mStatusListener = listener;
    }

    /**
     * 注册接收小爱通道返回广播
     */
    public boolean registerMiVoiceAssistReceiver() {
        // Registration happens inside the availability check, so this returns whether the
        // assistant is available.
        return isMiVoiceAssistAvailable();
    }

    private void doRegisterMiVoiceAssistReceiver() {
        // The flag stops double registration, and after registering the method asks for the vendor
        // id.
        if (mRegisteredReceiver) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SET_ID_FOR_VENDOR);
        intentFilter.addAction(ACTION_SET_ASSIST_STATUS);
        UIUtil.getAppContext().registerReceiver(mMiBroadcastReceiver, intentFilter);
        mRegisteredReceiver = true;

        sendBroadcastForVendorId();
    }

    public void unregisterMiVoiceAssistReceiver() {
        // This is a no-op when nothing is registered, because unregisterReceiver throws for a
        // receiver that was never registered.
        if (!mRegisteredReceiver) {
            return;
        }

        UIUtil.getAppContext().unregisterReceiver(mMiBroadcastReceiver);
        mRegisteredReceiver = false;
    }

    public boolean isMiVoiceAssistAvailable() {
        if (!enableMiVoiceAssist()) {
            return false;
        }

        // The full installed-package list is scanned and logged on every call. The package name is
        // matched case-insensitively.
        List<PackageInfo> pkgList = UIUtil.getContext().getPackageManager().getInstalledPackages(0);
        if (pkgList == null) {
            return false;
        }

        for (PackageInfo pi : pkgList) {
            QLog.d("isMiVoiceAssistAvailable", "pkgName = " + pi.packageName + ", version = " + pi.versionCode);
            // 识别当前手机是否有小爱插件
            if (!TextUtils.isEmpty(pi.packageName) && PKG_NAME_MI_VOICE_ASSIST.equalsIgnoreCase(pi.packageName)) {
                // A matching package with a lower version is skipped. If nothing qualifies, the
                // method returns false.
                if (pi.versionCode >= TARGET_VERSION_MI_VOICE_ASSIST) {
                    // 识别小爱版本号
                    doRegisterMiVoiceAssistReceiver();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 向小爱唤醒通道上报订单号
     *
     * @param submitData  订单数据
     */
    public void bindOrder(TrainOrderSaveProtocol.Result.OrderSubmitData submitData) {
        // This consumes the one-shot id, so only the first order after an assistant entry is
        // bound.
        String thirdPartyId = getThirdPartyIdForServer();
        if (!TextUtils.isEmpty(thirdPartyId)) {
            BindOrderNoWithThirdPartyProtocol
                    .bindOrderWithThirdParty(submitData, "mi_xiaoai", thirdPartyId);
        }
    }

    /**
     * 小爱返回的数据广播
     */
    class MIVoiceAssistBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // An intent is accepted only if its explicit package is in this list. Broadcasts with
            // no package set return null here and are dropped.
            String[] allowPkgName = {
                    PKG_NAME_QUNAR
            };

            boolean isFromMiVoice = false;
            for (String pkgName : allowPkgName) {
                if (pkgName.equals(intent.getPackage())) {
                    isFromMiVoice = true;
                }
            }

            if (!isFromMiVoice) {
                return;
            }

            if (ACTION_SET_ID_FOR_VENDOR.equals(intent.getAction())) {
                // An empty vendor id is ignored, and the previous id is kept.
                String vendorId = intent.getStringExtra(KEY_ID_FOR_VENDOR);
                if (!TextUtils.isEmpty(vendorId)) {
                    mMiQpId = vendorId;

                    StoreManager.getInstance().put("MI_VOICE_ASSIST_ID", mMiQpId);

                    QLog.d("MIVoiceAssistBroadCastReceiver, onReceive vendorId ", vendorId);
                }
            } else if (ACTION_SET_ASSIST_STATUS.equals(intent.getAction())) {
                String status = intent.getStringExtra("float_status");
                // A missing float_status counts as OPENED, and any other value reports false.
                // Clearing the listener gives one callback per request.
                if (TextUtils.isEmpty(status)) {
                    status = ASSIST_STATUS_OPENED;
                }

                if (mStatusListener != null) {
                    mStatusListener.onReceiveStatus(ASSIST_STATUS_OPENED.equals(status));
                    mStatusListener = null;
                }
            }
        }
    }

}
