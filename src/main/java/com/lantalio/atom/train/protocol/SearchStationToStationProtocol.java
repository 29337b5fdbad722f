/*
 * Searches direct trains between two places on one date. Param names the date, departure and
 * arrival; the Result nests SearchData, DirectTrainInfo and a list of TrainInfo, each with its
 * seat list. TrainInfo and TicketInfo are declared at the top level of the protocol rather than
 * inside Result, so other models reuse them, as OrderBookingFromSearchProtocol does for its seats.
 * TrainTransLine and TransNode describe a multi-leg journey and are not part of the search result
 * here.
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
 * 站站搜索：某日两城市间的直达车次及其坐席
 */
public class SearchStationToStationProtocol extends BaseProtocol<SearchStationToStationProtocol.Param, SearchStationToStationProtocol.Result> {
    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.SEARCH_STATION_TO_STATION;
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
        /** yyyy-MM-dd */
        public String date;
        public String dep;
        public String arr;
    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
        public SearchData data = new SearchData();

        public static class SearchData extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            /**
             * The train list sits under two nested objects, both pre-built, so an empty Result
             * still reaches an empty list.
             */
            public DirectTrainInfo directTrainInfo = new DirectTrainInfo();
        }

        public static class DirectTrainInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public List<TrainInfo> trains = new ArrayList<TrainInfo>();
        }
    }

    public static class TrainInfo extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public String trainNumber;
        public String dStation;
        public String aStation;
        public String aCity;
        /** HH:mm */
        public String dTime;
        public String aTime;
        /** ""或"+N"：到达比出发晚N天 */
        public String dayAfter = "";
        /** 历时，如"4时48分" */
        public String time;
        /** 坐席，按服务端顺序 */
        public List<TicketInfo> ticketInfos = new ArrayList<TicketInfo>();
    }

    /** 一种坐席 */
    public static class TicketInfo extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        /** 坐席名，如"二等座" */
        public String type;
        public String ticketId;
        public double price;
        /** 余票张数 */
        public int count;
    }

    /** 中转行程 */
    public static class TrainTransLine extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public List<TransNode> transNodeList = new ArrayList<TransNode>();
        /** 第一程的订单号 */
        public String firstTransOrderNo;
    }

    /**
     * One leg of a transfer journey: its date, departure, arrival and train number.
     */
    public static class TransNode extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public String date;
        public String dpt;
        public String arr;
        public String trainNo;
    }
}
