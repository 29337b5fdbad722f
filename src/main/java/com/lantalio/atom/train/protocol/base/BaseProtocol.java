/*
 * Each request serializes the parameter object with fastjson, builds the URL from the server
 * setting and the key's desc, and learns the result class from a throwaway initResult instance.
 * Success and failure both go through deliver, which moves to the main looper, dismisses the
 * optional progress dialog, then drops the answer if cancel ran or the fragment has no activity.
 * Only a parsed 2xx answer becomes mResult and triggers onSuccess; everything else triggers
 * onError. A static offset follows the server clock from every answer's Date header.
 */
package com.lantalio.atom.train.protocol.base;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.lantalio.atom.train.common.http.HttpManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.common.model.BaseTrainParam;
import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.protocol.ProtocolCallback;
import com.lantalio.patch.task.IServiceMap;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 接口基类：Param以JSON POST到<服务地址>/<接口名>，应答解析为Result，在主线程回调
 */
public abstract class BaseProtocol<P extends BaseTrainParam, R extends BaseTrainResult> {
    /**
     * Shared by all protocols so deliver can move from the OkHttp thread to the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /** 服务端时间减本机时间（毫秒），取自最近一次应答的Date头 */
    private static volatile long sServerTimeOffset;

    /**
     * Runs before any subclass field initializer or constructor body, so initParam must not depend
     * on subclass fields.
     */
    private final P mParam = initParam();
    private R mResult;
    private int mDialogMode;
    private String mDialogMsg;
    /**
     * Replaced by each request and kept so cancel can abort the call in flight.
     */
    private Call mCall;
    private boolean mCanceled;

    protected abstract IServiceMap getKey();

    protected abstract P initParam();

    protected abstract R initResult();

    public static long getServerTimeOffset() {
        return sServerTimeOffset;
    }

    public P getParam() {
        return mParam;
    }

    public R getResult() {
        return mResult;
    }

    public void setResult(R result) {
        mResult = result;
    }

    /** 结果码，0为成功；没有结果时为-1 */
    public int getResultCode() {
        return mResult == null ? -1 : mResult.bstatus.code;
    }

    /** 1：请求期间显示进度框 */
    public void setDialogMode(int dialogMode) {
        mDialogMode = dialogMode;
    }

    public void setDialogMsg(String dialogMsg) {
        mDialogMsg = dialogMsg;
    }

    public void request(final TrainBaseFragment fragment, final ProtocolCallback callback) {
        mCanceled = false;
        // Without a fragment there is nothing to host the dialog, so mode 1 is ignored; the same
        // flag decides dismissal later.
        final boolean showDialog = mDialogMode == 1 && fragment != null;
        if (showDialog) {
            // Cancelling the dialog cancels the request, so neither callback runs.
            DialogUtil.showProgress(fragment, mDialogMsg, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel();
                }
            });
        }
        // Example: a base URL followed by the key ROB_ORDER_LIST gives base + "/ROB_ORDER_LIST".
        String url = ServerConfigManager.getInstance().getServerConfig(ServerConfigManager.KEY_SERVER_URL)
                + "/" + getKey().getDesc();
        // A fresh result instance is made only to read its runtime class, which tells fastjson
        // what to build.
        final Class<? extends BaseTrainResult> resultClass = initResult().getClass();
        mCall = HttpManager.getInstance().post(url, JSON.toJSONString(mParam), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure or a cancelled call arrives as a null result, which means
                // onError unless the request was cancelled.
                deliver(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                R result = null;
                try {
                    // The offset is taken even from non-2xx answers, since any answer with a Date
                    // header carries the server clock.
                    Date date = response.headers().getDate("Date");
                    if (date != null) {
                        // Positive when the server clock is ahead; only the latest answer counts.
                        sServerTimeOffset = date.getTime() - System.currentTimeMillis();
                    }
                    if (response.isSuccessful()) {
                        // A non-2xx status leaves the result null, so onError follows.
                        result = (R) JSON.parseObject(response.body().string(), resultClass);
                    }
                } catch (RuntimeException e) {
                    result = null;
                } finally {
                    // Closing in finally releases the connection whatever happened above.
                    response.close();
                }
                deliver(result);
            }

            private void deliver(final R result) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the cancel check, so the dialog does not stay up after
                        // a cancelled or orphaned call.
                        if (showDialog) {
                            DialogUtil.dismissProgress(fragment);
                        }
                        // A cancelled request, or a fragment whose activity is gone, gets no
                        // callback at all, neither success nor error.
                        if (mCanceled || (fragment != null && fragment.getActivity() == null)) {
                            return;
                        }
                        if (result == null) {
                            callback.onError(BaseProtocol.this);
                        } else {
                            // Stored only on success, so after onError getResult still holds
                            // whatever was there before.
                            mResult = result;
                            callback.onSuccess(BaseProtocol.this);
                        }
                    }
                });
            }
        });
    }

    /** 取消请求，之后不再回调 */
    public void cancel() {
        // The flag also covers an answer already posted to the main thread, which OkHttp's cancel
        // can no longer stop.
        mCanceled = true;
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
