/*
 * Carries the trains the user picked on the previous page: selected train numbers and seats, each
 * train's seat prices and info, change and residual-value trains per selected train, grabbing
 * dates, and passed-by trains. getTicketId searches the stored train info for a seat.
 */
package com.lantalio.atom.train.module.rob_ticket.newOrderFill;

import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.OTARecommendProtocol;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户在上一页选好的抢票车次：车次、坐席及各车次坐席的价格、车次信息、可改签/残值抢的车次、备选日期
 */
public class RobTicketTrainMap extends TrainBaseModel {
    private static final long serialVersionUID = 1L;
    /** 所选车次，第一个为首选 */
    public List<String> selectTrainNos = new ArrayList<String>();
    /** 所选坐席，第一个为首选 */
    public List<String> selectTrainSeats = new ArrayList<String>();
    /** 车次 -> 坐席 -> 价格 */
    public Map<String, LinkedHashMap<String, Double>> selectTrainSeatDes = new HashMap<String, LinkedHashMap<String, Double>>();
    /** 车次 -> 车次信息 */
    public Map<String, SearchStationToStationProtocol.TrainInfo> trainInfos = new HashMap<String, SearchStationToStationProtocol.TrainInfo>();
    /** 所选车次 -> 它可改签、残值抢的车次 */
    public Map<String, TrainChange> trainChangeMap = new HashMap<String, TrainChange>();
    /** 抢票日期（含出发日期）*/
    public List<String> dateList = new ArrayList<String>();
    /** 途经所选车次的车次及其坐席价格 */
    public List<PassedByInfoModel> passedByList = new ArrayList<PassedByInfoModel>();

    /** 坐席的ticketId，取自所选车次的坐席信息；没有该坐席时为null */
    public String getTicketId(String seat) {
        // Searches every train in trainInfos, in HashMap order, and returns the first match. When
        // several trains list the seat, which ticketId comes back is not fixed.
        for (SearchStationToStationProtocol.TrainInfo train : trainInfos.values()) {
            for (SearchStationToStationProtocol.TicketInfo ticket : train.ticketInfos) {
                // A null seat never matches here, so it yields null.
                if (ticket.type.equals(seat)) {
                    return ticket.ticketId;
                }
            }
        }
        return null;
    }

    public List<PassedByInfoModel> getPassedByList() {
        return passedByList;
    }

    public static class TrainChange extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        /**
         * Holds only the long-distance change trains, and starts as an empty list.
         */
        public ChangeTrains longDist = new ChangeTrains();
    }

    public static class ChangeTrains extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public List<OTARecommendProtocol.Result.OTARecommendData.SearchChangeStationTrain> trains = new ArrayList<OTARecommendProtocol.Result.OTARecommendData.SearchChangeStationTrain>();
    }

    /** trainNo与otherTrainNo之一是所选车次时，ticketInfos的坐席价格也计入最高票价 */
    public static class PassedByInfoModel extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        /**
         * Empty strings rather than null, so the numbers can be compared without null checks.
         */
        public String trainNo = "";
        public String otherTrainNo = "";
        public List<OTARecommendProtocol.Result.OTARecommendData.ResultTicketInfo> ticketInfos = new ArrayList<OTARecommendProtocol.Result.OTARecommendData.ResultTicketInfo>();
    }
}
