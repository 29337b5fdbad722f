/*
 * Base for request callbacks: subclasses must implement onSuccess, while onError defaults to a
 * short network-failure toast that an override replaces.
 */
package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.utils.ui.UIUtil;

/**
 * 请求回调，在主线程调用：服务端有应答时onSuccess（结果码见getResultCode），请求失败时onError
 */
public abstract class ProtocolCallback<T> {

    public abstract void onSuccess(T protocol);

    public void onError(T protocol) {
        UIUtil.showShortToast("网络连接失败，请稍后重试");
    }
}
