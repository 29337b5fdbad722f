package com.lantalio.atom.train.common.ui.fragment;

import android.content.Intent;

/**
 * 页面结果回调，按请求码注册
 */
public interface OnActivityResultListener {
    /**
     * Called at most once for the request code it was registered with, then dropped.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
