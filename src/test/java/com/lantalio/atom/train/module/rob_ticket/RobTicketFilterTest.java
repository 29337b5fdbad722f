/*
 * Tests RobTicketFilter, built from a direct-train search result and a travel date, with the
 * client clock pinned by ServerRule to 12:00 on 2030-05-15. create keeps trains in server order,
 * groups them into types, and maps each train to a seat-name→price map. getTicketId looks up a
 * seat's ticket id by name. filter() keeps trains of the selected types that have not left,
 * judging departure against the clock only when the date is today. It also prunes selected trains,
 * seat maps and seat names whose train or seat is no longer sold.
 */
package com.lantalio.atom.train.module.rob_ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol.TicketInfo;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol.TrainInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class RobTicketFilterTest {
    private Calendar today;


    @Before
    public void serverTimeIsNoon() throws Exception {
        today = Calendar.getInstance();
        today.set(2030, Calendar.MAY, 15, 12, 0, 0);
        // The filter takes "now" from this pinned client time, so departures before 12:00 count as
        // gone on the 15th.
        ServerRule.clientTime(today.getTimeInMillis()); // the server clock reads 12:00
    }

    @After
    public void resetServerTime() throws Exception {
        // Puts the shared clock back, so later tests are not pinned to 2030.
        ServerRule.clientTime(System.currentTimeMillis());
    }

    /** seats as "name:ticketId:price" */
    private static TrainInfo train(String no, String dTime, String... seats) {
        TrainInfo train = new TrainInfo();
        train.trainNumber = no;
        train.dStation = "北京南";
        train.aStation = "上海虹桥";
        train.dTime = dTime;
        train.aTime = "23:00";
        for (String seat : seats) {
            // Splitting on ":" means seat names in these fixtures can't contain a colon.
            String[] parts = seat.split(":");
            TicketInfo ticket = new TicketInfo();
            ticket.type = parts[0];
            ticket.ticketId = parts[1];
            // Prices are doubles, which is why the seat maps print "409.0" and not "409".
            ticket.price = Double.parseDouble(parts[2]);
            train.ticketInfos.add(ticket);
        }
        return train;
    }

    private static RobTicketFilter create(Calendar date, TrainInfo... trains) {
        SearchStationToStationProtocol.Result.DirectTrainInfo info = new SearchStationToStationProtocol.Result.DirectTrainInfo();
        info.trains.addAll(Arrays.asList(trains));
        return RobTicketFilter.create(info, date);
    }

    private static LinkedHashMap<String, Double> seats(String... nameAndPrice) {
        // A LinkedHashMap keeps insertion order, so the toString comparisons against the filter's
        // maps are stable.
        LinkedHashMap<String, Double> map = new LinkedHashMap<>();
        for (int i = 0; i < nameAndPrice.length; i += 2) {
            map.put(nameAndPrice[i], Double.valueOf(nameAndPrice[i + 1]));
        }
        return map;
    }

    @Test
    public void createKeepsServerOrderAndTypesFromTheTrainLetter() {
        RobTicketFilter filter = create(today,
                train("D5", "13:00", "二等座:O:409", "无座:WZ:409"),
                train("1461", "14:00", "硬座:1:156.5"),
                train("G1", "15:00", "商务座:9:1748", "二等座:O:553"),
                train("K7", "16:00", "硬座:1:100"));

        assertEquals(Arrays.asList("D5", "1461", "G1", "K7"), filter.trainNos);
        // The type list comes out in its own order (高铁, 动车, 快速, 其他), not in train order (D5 comes
        // first), and all types start selected.
        assertEquals(Arrays.asList("高铁", "动车", "快速", "其他"), filter.trainTypes);
        assertEquals(filter.trainTypes, filter.selectTrainTypes);
        // Each train's seat map keeps the order of its tickets.
        assertEquals("{商务座=1748.0, 二等座=553.0}", filter.trainSeatDes.get("G1").toString());
        assertEquals("{二等座=409.0, 无座=409.0}", filter.trainSeatDes.get("D5").toString());
        assertEquals("北京南", filter.trainInfos.get("1461").dStation);
        // Seat names map to ticket ids across the whole result, and an unsold seat gives null.
        assertEquals("O", filter.getTicketId("二等座"));
        assertEquals("9", filter.getTicketId("商务座"));
        assertNull(filter.getTicketId("软卧"));
    }

    @Test
    public void filterKeepsTrainsOfSelectedTypesThatHaveNotLeft() {
        TrainInfo[] trains = {train("G1", "11:00", "二等座:O:553"), train("G3", "13:00", "二等座:O:553"),
                train("D5", "14:00", "二等座:O:409"), train("1461", "15:00", "硬座:1:156.5")};
        RobTicketFilter filter = create(today, trains);
        filter.filter();
        assertEquals(Arrays.asList("G3", "D5", "1461"), filter.filterTrainNos); // G1 left at 11:00 today
        // getTrainNoTime gives "departure-arrival" for each kept train, in the same order.
        assertEquals(Arrays.asList("13:00-23:00", "14:00-23:00", "15:00-23:00"), filter.getTrainNoTime());

        // Deselecting 动车 drops D5 on the next filter() and leaves the other types untouched.
        filter.selectTrainTypes.remove("动车");
        filter.filter();
        assertEquals(Arrays.asList("G3", "1461"), filter.filterTrainNos);

        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // For tomorrow's date, departure times are not compared with the clock, so G1 at 11:00 is
        // kept.
        filter = create(tomorrow, trains);
        filter.filter();
        assertEquals(Arrays.asList("G1", "G3", "D5", "1461"), filter.filterTrainNos);
    }

    @Test
    public void filterDropsSelectionsWhoseTrainOrSeatIsGone() {
        RobTicketFilter filter = create(today, train("G1", "11:00", "二等座:O:553"),
                train("G3", "13:00", "一等座:M:933", "二等座:O:553"), train("D5", "14:00", "二等座:O:409"));
        filter.selectTrainNos.addAll(Arrays.asList("G1", "G3", "D5", "X9"));
        filter.selectTrainSeatDes.put("G1", seats("二等座", "553"));
        filter.selectTrainSeatDes.put("G3", seats("站票", "100", "二等座", "553"));
        filter.selectTrainSeatDes.put("D5", seats("软卧", "710"));
        filter.selectTrainSeatDes.put("X9", seats("二等座", "300"));
        filter.selectTrainSeats.addAll(Arrays.asList("站票", "二等座", "软卧"));

        filter.filter();

        // G1 has left, X9 is no longer sold; G3 no longer sells 站票 and D5 no longer sells 软卧
        assertEquals(Arrays.asList("G3", "D5"), filter.selectTrainNos);
        // G3's map loses 站票 and keeps 二等座. D5's only seat is gone, so its entry is removed rather
        // than left empty.
        assertEquals("{G3={二等座=553.0}}", filter.selectTrainSeatDes.toString());
        // Only seat names that a kept selection still sells remain.
        assertEquals(Arrays.asList("二等座"), filter.selectTrainSeats);

        filter.selectTrainTypes.remove("高铁");
        filter.filter();
        // Deselecting 高铁 removes G3 both from the selected trains and from the seat maps.
        assertEquals(Arrays.asList("D5"), filter.selectTrainNos);
        assertEquals("{}", filter.selectTrainSeatDes.toString());
    }
}
