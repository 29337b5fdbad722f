/*
 * Requests one page of cloud ticket-grab orders, optionally filtered by account name. Param
 * carries the page index and size; the Result gives that page's orders, the total count across all
 * pages and a flag telling whether a new grab task may be created. Each Order carries its route,
 * date, train numbers, seats and a ready-made status text.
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
 * 云抢票订单列表，按页取（pageIndex从0起）
 */
public class RobOrderListProtocol extends BaseProtocol<RobOrderListProtocol.Param, RobOrderListProtocol.Result> {
    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.ROB_ORDER_LIST;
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
        /** 12306账号名，为空时不按账号筛选 */
        public String user12306Name;
        public int pageIndex;
        /**
         * Defaults to 10. Example: tcount 23 with this size needs pages 0, 1 and 2, and the last
         * page holds 3 orders.
         */
        public int pageSize = 10;
    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
        public CloudRobTicketData data = new CloudRobTicketData();

        public static class CloudRobTicketData extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public List<Order> orders = new ArrayList<Order>();
            /** 符合条件的订单总数 */
            public int tcount;
            /** 能否新建抢票任务 */
            public boolean robSwitch;
        }

        public static class Order extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String orderNo;
            public String contactPhone;
            public String dep;
            public String arr;
            /** yyyy-MM-dd */
            public String date;
            /**
             * One order can hold several train numbers and several seat types, one string each.
             */
            public List<String> trainNos = new ArrayList<String>();
            public List<String> seats = new ArrayList<String>();
            /** 订单状态文字 */
            public String status;
        }
    }
}
