/*
 * Sends a one-way request linking a submitted order number to a third-party user id.
 * bindOrderWithThirdParty fills the parameters from the order-save result, sends the request and
 * reacts only by logging: a non-zero result code logs the server description, and a failed request
 * logs a fixed message. The caller gets no result and the user sees nothing either way.
 */
package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.model.BaseTrainParam;
import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.protocol.base.BaseProtocol;
import com.lantalio.atom.train.protocol.base.ProtocolMap;
import com.lantalio.patch.task.IServiceMap;
import com.lantalio.tools.log.QLog;

/**
 * 把订单号与第三方（如小爱同学）的用户id绑定；后台上报，结果只记日志
 */
public class BindOrderNoWithThirdPartyProtocol extends BaseProtocol<BindOrderNoWithThirdPartyProtocol.Param, BindOrderNoWithThirdPartyProtocol.Result> {
    private static final String TAG = "BindOrderNoWithThirdParty";

    public static void bindOrderWithThirdParty(TrainOrderSaveProtocol.Result.OrderSubmitData data, String thirdParty,
                                               String thirdPartyId) {
        BindOrderNoWithThirdPartyProtocol protocol = new BindOrderNoWithThirdPartyProtocol();
        // Takes the order number from the OrderSubmitData returned by order submission, so this
        // runs only after that submission has produced an order.
        protocol.getParam().orderNo = data.orderInfo.orderNo;
        protocol.getParam().thirdParty = thirdParty;
        protocol.getParam().thirdPartyId = thirdPartyId;
        protocol.request(null, new ProtocolCallback<BindOrderNoWithThirdPartyProtocol>() {
            @Override
            public void onSuccess(BindOrderNoWithThirdPartyProtocol protocol) {
                // Zero means success; any other code is logged and otherwise dropped.
                if (protocol.getResultCode() != 0) {
                    QLog.e(TAG, protocol.getResult().bstatus.des);
                }
            }

            @Override
            public void onError(BindOrderNoWithThirdPartyProtocol protocol) {
                QLog.e(TAG, "network error");
            }
        });
    }

    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.BIND_ORDERNO_WITH_THIRDPARTY;
    }

    @Override
    protected Param initParam() {
        return new Param();
    }

    @Override
    protected Result initResult() {
        return new Result();
    }

    public static class Param extends BaseTrainParam {
        private static final long serialVersionUID = 1L;
        public String orderNo;
        public String thirdParty;
        public String thirdPartyId;
    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
    }
}
