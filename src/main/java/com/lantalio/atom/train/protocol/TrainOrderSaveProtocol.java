/*
 * Submits a train order and returns what the client should do next. Param wraps an OrderInfo (the
 * same nested type the Result echoes back), the chosen add-on product and bought tied sales, a
 * statistics block recording which options were shown and chosen, and a map of values sent back to
 * the server. The Result's OrderSubmitData carries the saved OrderInfo, whose orderNo
 * BindOrderNoWithThirdPartyProtocol reads, plus the target page, an optional alert with typed
 * buttons and the payment methods on offer.
 */
package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.model.BaseTrainParam;
import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.base.BaseProtocol;
import com.lantalio.atom.train.protocol.base.ProtocolMap;
import com.lantalio.atom.train.protocol.model.ContactInfo;
import com.lantalio.atom.train.protocol.model.PassengerInfo;
import com.lantalio.atom.train.protocol.model.ReceiverInfo;
import com.lantalio.patch.task.IServiceMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提交订单（抢票单 bizMode 4）。结果码：0成功，115提示，116行程冲突，180跳转，182弹窗，461信用抢不支持
 */
public class TrainOrderSaveProtocol extends BaseProtocol<TrainOrderSaveProtocol.Param, TrainOrderSaveProtocol.Result> {
    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.TRAIN_ORDER_SAVE;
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
        public int source;
        public int bizMode;
        /**
         * Declared as Result.OrderInfo, so request and response share one shape;
         * BindOrderNoWithThirdPartyProtocol reads orderNo from the response copy.
         */
        public Result.OrderInfo orderInfo;
        public StatInfo statInfo = new StatInfo();
        /**
         * Same Product type as the booking data's product and TieinHolderInfo.dataPackage.
         */
        public OrderBookingFromSearchProtocol.Result.Product product;
        /**
         * Same element type as the list from TiedSaleHolder.getSelectedTileSaleProducts, which
         * holds only items that are open with num above 0.
         */
        public List<OrderBookingFromSearchProtocol.Result.TiedSale> bundlesBought;
        /** 透传给服务端的值 */
        public Map<String, String> reqThrough = new HashMap<String, String>();
        public String innerCat;
        public String ext;
        public String extra;
    }

    /** 统计：保险展示与用户对产品、数据包、捆绑销售的选择 */
    public static class StatInfo extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public ShowInsureInfo showInsureInfo = new ShowInsureInfo();
        /**
         * One entry per option; example: a product the server flagged selected but the user
         * unchecked is recorded with byDefault true and selected false.
         */
        public List<UserAction> userActions = new ArrayList<UserAction>();
    }

    public static class ShowInsureInfo extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        /** 1：用户展开过保险 */
        public int selectStatus;
        public double defaultPrice;
    }

    /** 一项可选项：默认是否选中、提交时是否选中 */
    public static class UserAction extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        /** product、dataPackage、tiedSale */
        public String type;
        public String name;
        public boolean byDefault;
        public boolean selected;
    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
        public OrderSubmitData data = new OrderSubmitData();

        public static class OrderInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public User12306Info user12306Info;
            public boolean isNoAccount;
            public String orderId;
            public String orderNo;
            public AgentInfo agent;
            public String insuranceCorp;
            public String insuranceProductCode;
            public double insurancePrice;
            public boolean withInsurance;
            public boolean withReceiver;
            public ReceiverInfo receiver;
            /** 单价（首选车次首选坐席） */
            public String ticketPrice;
            /** 所选坐席的最高单价，按它预付 */
            public String hiTicketPrice;
            /** 使用的红包 */
            public List<RedpackageProtocol.Result.RedPackage> couponList;
            public List<PassengerInfo> passengers;
            public ContactInfo contact;
            /** 停止抢票时间 yyyy-MM-dd HH:mm */
            public String robEndDate;
            public boolean isNeedPaper;
            /** 首选车次 */
            public TrainInfo trainInfo;
            /** 所有备选车次 */
            public List<TrainInfo> probableTrain = new ArrayList<TrainInfo>();
            /** 备选日期 yyyy-MM-dd */
            public List<String> probableTrainDate = new ArrayList<String>();
            /** "daikou"：信用抢（抢到后代扣） */
            public String robPay;
            /** 已知行程冲突仍要下单 */
            public boolean scheduleConflict;
        }

        public static class User12306Info extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String account;
            public String password;
            public String certNo;
            public String certType;
            public String phone;
        }

        public static class AgentInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
        }

        public static class TrainInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String from;
            public String to;
            public String arrCity;
            public String no;
            public String distance;
            public String duration;
            public String durationForShow;
            public String dayDeltaForShow;
            public String arrTimeForShow;
            public String depTimeForShow;
            public String depDateForShow;
            /** yyyyMMddHHmm */
            public String departureTime;
            public String arrDate;
            public String arrivalTime;
            public String seat;
            public List<String> candidateSeats;
            /** 0普通抢 1当日改签 2残值抢 */
            public int robJourneyType;
        }

        public static class OrderSubmitData extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public OrderInfo orderInfo = new OrderInfo();
            /** 非12306服务时间下单的提示 */
            public String notWorkingHoursTips;
            /** 0支付 1订单详情 2按jumpSchema跳转 */
            public int toPage;
            public String jumpSchema;
            /**
             * Starts non-null with an empty button list, so callers can inspect it without a null
             * check.
             */
            public AlertWindow alertWindow = new AlertWindow();
            public PayInfo payInfo;
            public boolean payFinishSwitch;
            public String extra;
            public boolean alertable;
            public String alertMsg;
        }

        public static class AlertWindow extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String title;
            public String content;
            public List<Button> buttons = new ArrayList<Button>();
        }

        public static class PayInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            /** 可用支付方式 */
            public List<String> payTypeList;
        }

        public static class Button extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String text;
            /** 0存透传值 1打开jumpTo 2存透传值并重新下单 4学生改成人 */
            public int type;
            public Map<String, String> throughOgnl;
            public String jumpTo;
        }
    }
}
