/*
 * Keeps the app running in the background with two independent mechanisms. keepLive starts
 * TrainService with a title, description and scheme as extras, and registers a screen on/off
 * receiver once. stopLive stops the service, unregisters the receiver and clears it, so a later
 * keepLive registers a fresh one. startPlay and stopPlay separately manage one looping MediaPlayer
 * on a raw resource.
 */
package com.lantalio.atom.train.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.activity.TrainTransparentActivityE;
import com.lantalio.atom.train.common.utils.ReflectUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.service.TrainService;
import com.lantalio.tools.log.QLog;

/**
 * 保活管理器
 */
public class LiveManager {

    // 实例
    private static LiveManager sInstance;
    /**
     * Non-null only between a keepLive that registered it and the next stopLive.
     */
    private SreenBroadcastReceiver mScreenReceiver;
    // 播放器
    private MediaPlayer mMediaPlayer;

    /**
     * 单例,返回一个实例对象
     */
    public static LiveManager getInstance() {
        // The unlocked check lets calls after creation skip the lock, and the second check inside
        // the lock stops two racing threads from both constructing an instance.
        if (sInstance == null) {
            synchronized (LiveManager.class) {
                if (sInstance == null) {
                    sInstance = new LiveManager();
                }
            }
        }
        return sInstance;
    }

    private LiveManager() {
    }

    /**
     * 开启保活
     */
    public synchronized void keepLive(String title, String desc, String scheme) {
        // 开启服务
        try {
            Intent service = new Intent(UIUtil.getAppContext(), TrainService.class);
            service.putExtra("live_title", title);
            service.putExtra("live_desc", desc);
            service.putExtra("live_scheme", scheme);
            // From API 26 the service is started through startForegroundService, called by
            // reflection. Any exception from either path is only logged, so the receiver
            // registration below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ReflectUtil.invokeMethod(UIUtil.getAppContext(), "startForegroundService",
                        new Class[]{Intent.class}, new Object[]{service});
            } else {
                UIUtil.getAppContext().startService(service);
            }
        } catch (Exception e) {
            QLog.e(e);
        }
        // 注册屏幕广播监听
        if (mScreenReceiver == null) {
            mScreenReceiver = new SreenBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            UIUtil.getAppContext().registerReceiver(mScreenReceiver, intentFilter);
        }
    }

    /**
     * 停止保活，
     */
    public synchronized void stopLive() {
        // Stop failures are logged, while unregister failures are silently dropped.
        try {
            UIUtil.getAppContext().stopService(new Intent(UIUtil.getAppContext(), TrainService.class));
        } catch (Exception e) {
            QLog.e(e);
        }
        try {
            if (mScreenReceiver != null)
            	UIUtil.getAppContext().unregisterReceiver(mScreenReceiver);
        } catch (Exception e) {
        }

    	// This is cleared even if unregistering threw, so the next keepLive always registers
    	// again.
    	mScreenReceiver = null;
    }

    /**
     * 开始播放
     */
    public void startPlay() {
        // The player is created once with looping on and is then reused, and the isPlaying check
        // stops repeated calls from restarting playback.
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(UIUtil.getAppContext(), R.raw.atom_train_silent);
            mMediaPlayer.setLooping(true);
        }

        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // A released MediaPlayer cannot be reused, so the field is nulled and the next
            // startPlay builds a new one.
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    private void startSingle() {
        Intent intent = new Intent(UIUtil.getAppContext(), TrainTransparentActivityE.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        UIUtil.getAppContext().startActivity(intent);
    }

    /**
     * 监听屏幕状态
     *
     */
    public class SreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 屏幕亮
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 屏幕灭
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 屏幕解锁
            }
        }
    }
}
