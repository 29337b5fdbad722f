/*
 * Holds the trains, train types and seats from one direct-train search result, together with the
 * user's picks among them. create copies each train's number, info and seat-to-price map, keeping
 * seat order, and records which types occur, all of them selected. filter() narrows filterTrainNos
 * to trains of a selected type that have not yet departed by server time. It then prunes the
 * selected trains, the per-train selected seats and the selected seat names so they stay within
 * what the remaining selected trains sell. The lists are public fields, so any holder of the
 * object can change the selections between filter calls.
 */
package com.lantalio.atom.train.module.rob_ticket;

import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 抢票的车次、车型、坐席及用户的选择。create由搜索结果建立，filter按所选车型和是否已发车筛选
 */
public class RobTicketFilter {
    /** 车次首字母对应的车型；其他（如纯数字车次）为"其他" */
    private static final String[][] TYPES = {{"G", "高铁"}, {"C", "城际"}, {"D", "动车"}, {"Z", "直达"},
            {"T", "特快"}, {"K", "快速"}};
    /**
     * Used for any train number matching no prefix in TYPES, including a null number.
     */
    private static final String TYPE_OTHER = "其他";

    /** 所有车次，按搜索结果顺序 */
    public List<String> trainNos = new ArrayList<String>();
    /** 出现的车型 */
    public List<String> trainTypes = new ArrayList<String>();
    /** 筛选后可选的车次 */
    public List<String> filterTrainNos = new ArrayList<String>();
    /**
     * User selections. filter() only removes from these lists and never adds, and create leaves
     * selectTrainNos and selectTrainSeats empty.
     */
    public List<String> selectTrainNos = new ArrayList<String>();
    public List<String> selectTrainSeats = new ArrayList<String>();
    public List<String> selectTrainTypes = new ArrayList<String>();
    /**
     * Keyed by train number. A duplicate number in the search result overwrites the earlier info,
     * while trainNos keeps both entries.
     */
    public Map<String, SearchStationToStationProtocol.TrainInfo> trainInfos = new HashMap<String, SearchStationToStationProtocol.TrainInfo>();
    /** 车次 -> 坐席 -> 价格，坐席按服务端顺序 */
    public Map<String, LinkedHashMap<String, Double>> trainSeatDes = new HashMap<String, LinkedHashMap<String, Double>>();
    /** 用户选的 车次 -> 坐席 -> 价格 */
    public Map<String, LinkedHashMap<String, Double>> selectTrainSeatDes = new HashMap<String, LinkedHashMap<String, Double>>();
    /** 坐席名 -> ticketId */
    private final Map<String, String> ticketIds = new HashMap<String, String>();
    /** 乘车日 */
    private Calendar date;

    /** 由搜索结果建立；所有车型默认选中 */
    public static RobTicketFilter create(SearchStationToStationProtocol.Result.DirectTrainInfo directTrainInfo, Calendar date) {
        RobTicketFilter filter = new RobTicketFilter();
        filter.date = date;
        for (SearchStationToStationProtocol.TrainInfo train : directTrainInfo.trains) {
            filter.trainNos.add(train.trainNumber);
            filter.trainInfos.put(train.trainNumber, train);
            LinkedHashMap<String, Double> seats = new LinkedHashMap<String, Double>();
            for (SearchStationToStationProtocol.TicketInfo ticket : train.ticketInfos) {
                seats.put(ticket.type, ticket.price);
                // Keyed by seat name alone across all trains, so when several trains sell the same
                // seat type, the last train's ticketId is kept.
                filter.ticketIds.put(ticket.type, ticket.ticketId);
            }
            filter.trainSeatDes.put(train.trainNumber, seats);
        }
        // Walking TYPES rather than the trains puts trainTypes in the fixed order, each type at
        // most once. For example, trains D1, G2 and 1461 give [高铁, 动车, 其他].
        for (String[] type : TYPES) {
            addType(filter, type[1]);
        }
        addType(filter, TYPE_OTHER);
        // Every type present starts selected, so the first filter() call keeps every train that
        // has not departed.
        filter.selectTrainTypes.addAll(filter.trainTypes);
        return filter;
    }

    private static void addType(RobTicketFilter filter, String type) {
        for (String trainNo : filter.trainNos) {
            if (getTrainType(trainNo).equals(type)) {
                filter.trainTypes.add(type);
                return;
            }
        }
    }

    private static String getTrainType(String trainNo) {
        for (String[] type : TYPES) {
            // Prefixes are tried in TYPES order. For example, "G123" matches "G" and yields 高铁,
            // while "123" matches none and yields 其他.
            if (trainNo != null && trainNo.startsWith(type[0])) {
                return type[1];
            }
        }
        return TYPE_OTHER;
    }

    /**
     * filterTrainNos：所选车型中乘车日尚未发车（对比服务端时间）的车次。
     * 不在其中的已选车次连同其坐席去掉；已选坐席中车次不再卖的去掉
     */
    public void filter() {
        filterTrainNos.clear();
        // Departure is compared against server time rather than the device clock.
        Calendar now = CalendarUtil.getServerTime();
        for (String trainNo : trainNos) {
            if (selectTrainTypes.contains(getTrainType(trainNo)) && !hasLeft(trainInfos.get(trainNo), now)) {
                filterTrainNos.add(trainNo);
            }
        }
        // selectTrainNos keeps its own order and only loses trains that are no longer in
        // filterTrainNos.
        selectTrainNos.retainAll(filterTrainNos);
        List<String> soldSeats = new ArrayList<String>();
        Iterator<Map.Entry<String, LinkedHashMap<String, Double>>> it = selectTrainSeatDes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedHashMap<String, Double>> entry = it.next();
            // Drops entries for trains no longer selected, and entries whose seat map is null.
            if (!selectTrainNos.contains(entry.getKey()) || entry.getValue() == null) {
                it.remove();
                continue;
            }
            // Retaining on the keySet view removes entries from the map itself, so only seats the
            // train still lists in trainSeatDes remain. An entry left with no seats is removed
            // next.
            entry.getValue().keySet().retainAll(trainSeatDes.get(entry.getKey()).keySet());
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        for (String trainNo : selectTrainNos) {
            soldSeats.addAll(trainSeatDes.get(trainNo).keySet());
        }
        // A seat name survives if at least one selected train sells it. For example, if G1 sells
        // 二等座 and 一等座 and D2 sells 二等座, a selected 商务座 is dropped.
        selectTrainSeats.retainAll(soldSeats);
    }

    /**
     * A null date means there is no ride day to compare against, so no train counts as departed.
     * Otherwise dTime "HH:mm" is placed on the ride day, and a departure equal to now counts as
     * departed: "08:05" against a server time of 08:05:00 returns true.
     */
    private boolean hasLeft(SearchStationToStationProtocol.TrainInfo train, Calendar now) {
        if (date == null) {
            return false;
        }
        String[] hm = train.dTime.split(":");
        Calendar departure = (Calendar) date.clone();
        departure.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        departure.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        departure.set(Calendar.SECOND, 0);
        departure.set(Calendar.MILLISECOND, 0);
        return !departure.after(now);
    }

    /** 坐席的ticketId；不认识的坐席为null */
    public String getTicketId(String seat) {
        return ticketIds.get(seat);
    }

    /** 每个可选车次一项"出发-到达"，如"08:00-12:30"，与filterTrainNos一一对应 */
    public List<String> getTrainNoTime() {
        // Built in filterTrainNos order, so index i of this list belongs to filterTrainNos.get(i).
        List<String> times = new ArrayList<String>();
        for (String trainNo : filterTrainNos) {
            SearchStationToStationProtocol.TrainInfo train = trainInfos.get(trainNo);
            times.add(train.dTime + "-" + train.aTime);
        }
        return times;
    }
}
