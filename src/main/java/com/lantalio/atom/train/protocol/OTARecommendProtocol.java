/*
 * Holds only nested data types for agent recommendation results: the outer class declares no
 * request key or parameters, and each model extends TrainBaseModel with a fixed serialVersionUID.
 * SearchChangeStationTrain describes one train that can be grabbed, with date and time kept as
 * separate strings and ticketGroup telling residual-value entries from same-day change entries.
 */
package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.common.model.TrainBaseModel;

/**
 * 代理商推荐（改签、残值车次）的数据模型。本模块只用到其嵌套类型，不发此请求
 */
public class OTARecommendProtocol {

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;

        public static class OTARecommendData extends TrainBaseModel {
            private static final long serialVersionUID = 1L;

            /** 途经车次的一种坐席 */
            public static class ResultTicketInfo extends TrainBaseModel {
                private static final long serialVersionUID = 1L;
                public String ticketType;
                /**
                 * Price for the seat type named by ticketType in the same entry.
                 */
                public double ticketPrice;
            }

            /** 改签、残值可抢的车次 */
            public static class SearchChangeStationTrain extends TrainBaseModel {
                private static final long serialVersionUID = 1L;
                public String trainNumber;
                public String reBeginStation;
                public String reArrStation;
                public String uFromCity;
                /** 1残值 2~4当日改签 */
                public int ticketGroup;
                /** yyyy-MM-dd */
                public String depTimeYMD;
                /** HH:mm */
                public String depTimeHM;
                public String arrTimeYMD;
                public String arrTimeHM;
            }
        }
    }
}
