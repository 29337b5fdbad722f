/*
 * Requests the red packets a user can apply to an order, sending the order amount, business mode
 * and passenger count. The Result wraps a list of RedPackage entries, each with a deduction
 * amount, a minimum order amount and an expiry date. The chosen ones travel back in
 * TrainOrderSaveProtocol's OrderInfo.couponList.
 */
package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.model.BaseTrainParam;
import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.base.BaseProtocol;
import com.lantalio.atom.train.protocol.base.ProtocolMap;
import com.lantalio.patch.task.IServiceMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户可用于该订单金额的红包
 */
public class RedpackageProtocol extends BaseProtocol<RedpackageProtocol.Param, RedpackageProtocol.Result> {
    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.REDPACKAGE_LIST;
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
        public double orderPrice;
        public int bizMode;
        public int passengerCount;
    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
        /**
         * Starts non-null with an empty list, so a Result without data still iterates as no
         * packets.
         */
        public RedpackageData data = new RedpackageData();

        public static class RedpackageData extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public List<RedPackage> redPackages = new ArrayList<RedPackage>();
        }

        public static class RedPackage extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String id;
            public String title;
            /** 抵扣金额 */
            public double price;
            /** 订单金额满此数可用 */
            public double limitPrice;
            /** 有效期至 yyyy-MM-dd */
            public String endDate;
        }
    }
}
