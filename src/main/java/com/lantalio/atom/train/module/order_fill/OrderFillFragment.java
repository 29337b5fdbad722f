/*
 * Opens the host's pay result page by name for a submitted order, passing only its order number in
 * a serializable argument object.
 */
package com.lantalio.atom.train.module.order_fill;

import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.protocol.TrainOrderSaveProtocol;

/**
 * 普通订单填写页不在本模块中，这里只有各填写页共用的支付完成去向
 */
public class OrderFillFragment {

    /** 支付完成：打开宿主的支付结果页（"payResult"），带上订单号 */
    public static void openPayResultPage(TrainBaseFragment fragment, TrainOrderSaveProtocol.Result.OrderSubmitData data) {
        PayResultInfo info = new PayResultInfo();
        // data and data.orderInfo must be non-null; only the order number is carried over.
        info.orderNo = data.orderInfo.orderNo;
        // The page is opened by the name "payResult" through VDNSDispatcher, with the fragment as
        // the caller.
        VDNSDispatcher.open(fragment, "payResult", info);
    }

    public static class PayResultInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;

        public String orderNo;
    }
}
