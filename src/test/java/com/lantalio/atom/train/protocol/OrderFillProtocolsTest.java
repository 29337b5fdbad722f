/*
 * Runs the train-order protocols through ServerRule against its server and checks what the server
 * computes. It covers a station search turned into a RobTicketFilter, a booking for one of the
 * filter's seats, the checks an order save passes through, and red packets that apply to an order
 * once. The order helper builds a one-passenger G1 order, and save clears the last result before
 * each call. That lets one protocol object be resubmitted after changing a single field and then
 * changing it back. The order and red packet tests fix the server clock with setNow, because the
 * answers depend on the time.
 */
package com.lantalio.atom.train.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.module.rob_ticket.RobTicketFilter;
import com.lantalio.atom.train.protocol.TrainOrderSaveProtocol.Result.OrderInfo;
import com.lantalio.atom.train.protocol.model.ContactInfo;
import com.lantalio.atom.train.protocol.model.PassengerInfo;

import com.lantalio.atom.train.common.utils.ui.WebViewUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The server stand-in's order-fill keys, through the protocols the pages send. */
@RunWith(RobolectricTestRunner.class)
public class OrderFillProtocolsTest {
    @Rule
    public ServerRule rule = new ServerRule();


    @Test
    public void searchGivesTheFilesTrainsAndBookingTheirSeats() throws Exception {
        SearchStationToStationProtocol search = new SearchStationToStationProtocol();
        search.getParam().date = "2030-05-15";
        search.getParam().dep = "北京";
        search.getParam().arr = "上海";
        ServerRule.call(search);
        // The filter is built from the direct trains in the search result and the search date, and
        // the assertions below read its lists and its per-train maps.
        RobTicketFilter filter = RobTicketFilter.create(search.getResult().data.directTrainInfo,
                CalendarUtil.stringToCalendar("2030-05-15", "yyyy-MM-dd"));
        assertEquals(Arrays.asList("G1", "1461", "G3", "D311", "T109"), filter.trainNos);
        assertEquals(Arrays.asList("高铁", "动车", "特快", "其他"), filter.trainTypes);
        assertEquals("22时46分", filter.trainInfos.get("1461").time);
        assertEquals("上海", filter.trainInfos.get("G1").aCity);
        // The seat map prints as seat name to price: 1461 offers hard sleeper, hard seat and
        // standing, and the last two have the same price.
        assertEquals("{硬卧=283.5, 硬座=156.5, 无座=156.5}", filter.trainSeatDes.get("1461").toString());

        OrderBookingFromSearchProtocol booking = new OrderBookingFromSearchProtocol();
        booking.getParam().dep = "北京南";
        booking.getParam().arr = "上海虹桥";
        booking.getParam().date = "2030-05-15";
        booking.getParam().trainNumber = "G1";
        // getTicketId maps the seat name to the id the booking sends; the server answers with
        // three tickets and names the seats that have none left.
        booking.getParam().ticketId = filter.getTicketId("二等座");
        OrderBookingFromSearchProtocol.Result.OrderBookingData data = ServerRule.call(booking).getResult().data;
        assertEquals(3, data.tickets.size());
        assertEquals("O", data.studentSeatLimit);
        assertEquals("当前无票：商务座、二等座，多选坐席可提高抢票成功率", data.seatTips);
        assertEquals("05-15", data.train.depDataValue);
        // getSelected picks the selected product from the list, and its price must be exactly 20
        // because the delta is 0.
        assertEquals(20, OrderBookingFromSearchProtocol.Result.InsuranceInfo.getSelected(data.insuranceInfo.insuranceProducts).price, 0);

        // The same request is reused with ticket id 4, which the server does not find for G1, and
        // gives a refusal whose text is in bstatus.des.
        booking.getParam().ticketId = "4";
        assertEquals("该车次无此坐席", ServerRule.call(booking).getResult().bstatus.des);
    }

    /**
     * Builds a save request for one passenger on G1 at 09:00 on date. certNo is the name plus 01,
     * and departureTime drops the dashes, so 2030-05-16 gives 203005160900. The prices go in as
     * strings, so 553 becomes 553.0, and the train is also added to probableTrain.
     */
    private TrainOrderSaveProtocol order(String passenger, String date, double price, double hiPrice) {
        TrainOrderSaveProtocol protocol = new TrainOrderSaveProtocol();
        OrderInfo info = protocol.getParam().orderInfo = new OrderInfo();
        info.passengers = new ArrayList<>();
        PassengerInfo p = new PassengerInfo();
        p.name = passenger;
        p.certNo = passenger + "01";
        info.passengers.add(p);
        info.contact = new ContactInfo();
        info.contact.phone = "13800000000";
        info.trainInfo = new TrainOrderSaveProtocol.Result.TrainInfo();
        info.trainInfo.no = "G1";
        info.trainInfo.departureTime = date.replace("-", "") + "0900";
        info.probableTrain.add(info.trainInfo);
        info.ticketPrice = String.valueOf(price);
        info.hiTicketPrice = String.valueOf(hiPrice);
        return protocol;
    }

    /**
     * Clearing the result first means getResult afterwards shows only this call's answer, never
     * one left from an earlier save of the same protocol.
     */
    private int save(TrainOrderSaveProtocol protocol) throws Exception {
        protocol.setResult(null);
        return ServerRule.call(protocol).getResultCode();
    }

    @Test
    public void orderSaveRules() throws Exception {
        rule.server.setNow(CalendarUtil.stringToCalendar("2030-05-15 10:00", "yyyy-MM-dd HH:mm").getTimeInMillis());
        TrainOrderSaveProtocol p = order("张三", "2030-05-16", 553, 933);
        // A seven-digit phone is refused with code 1, and the next line restores the full number
        // before the next check.
        p.getParam().orderInfo.contact.phone = "1380000";
        assertEquals(1, save(p));
        p.getParam().orderInfo.contact.phone = "13800000000";

        // Paying by daikou while adding a second probable date gives 461; both are undone
        // afterwards so later saves do not hit that check.
        p.getParam().orderInfo.robPay = "daikou";
        p.getParam().orderInfo.probableTrainDate.add("2030-05-17");
        assertEquals(461, save(p));
        p.getParam().orderInfo.probableTrainDate.clear();
        p.getParam().orderInfo.robPay = null;

        // An end time equal to the clock, 2030-05-15 10:00, gives 115; the next line moves it to
        // 08:00 on the 16th, before the 09:00 departure.
        p.getParam().orderInfo.robEndDate = "2030-05-15 10:00";
        assertEquals(115, save(p));
        p.getParam().orderInfo.robEndDate = "2030-05-16 08:00";

        assertEquals(182, save(p));
        // The 182 answer carries an alert whose first button has type 2. Copying its throughOgnl
        // into reqThrough and saving again makes the server accept the order.
        TrainOrderSaveProtocol.Result.Button confirm = p.getResult().data.alertWindow.buttons.get(0);
        assertEquals(2, confirm.type);
        p.getParam().reqThrough.putAll(confirm.throughOgnl);
        assertEquals(0, save(p));
        TrainOrderSaveProtocol.Result.OrderSubmitData data = p.getResult().data;
        // The number reads as R, then the clock's date 20300515, then 0001 for the first order.
        assertEquals("R203005150001", data.orderInfo.orderNo);
        assertEquals(0, data.toPage);
        assertEquals(3, data.payInfo.payTypeList.size());
        assertNull(data.notWorkingHoursTips);
        JSONObject stored = rule.server.orders.get(0);
        // The stored order keeps the departure date, pays hiTicketPrice (933) rather than
        // ticketPrice (553), and waits for payment.
        assertEquals("待支付 2030-05-16 933.0", stored.getString("status") + " " + stored.getString("date") + " " + stored.getDouble("payAmount"));

        assertEquals(116, save(p));  // 张三 already robs on 2030-05-16
        // Marking the schedule conflict as accepted lets the same passenger's second order on that
        // date through.
        p.getParam().orderInfo.scheduleConflict = true;
        assertEquals(0, save(p));
        assertEquals(0, save(order("李四", "2030-05-16", 553, 553)));
        // The unpaid orders so far are 张三's two and 李四's, all on one phone.
        TrainOrderSaveProtocol fourth = order("王五", "2030-05-16", 553, 553);
        assertEquals(180, save(fourth)); // 3 unpaid orders of this phone
        // The refusal sends the page to the order list: toPage is 2 and the jump is the railway
        // scheme plus orderList.
        assertEquals(2, fourth.getResult().data.toPage);
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderList", fourth.getResult().data.jumpSchema);

        // At 23:30 a new phone avoids the unpaid-order limit, and the daikou payment saves
        // straight into robbing, with toPage 1 and a tip about time outside service.
        rule.server.setNow(CalendarUtil.stringToCalendar("2030-05-15 23:30", "yyyy-MM-dd HH:mm").getTimeInMillis());
        TrainOrderSaveProtocol credit = order("赵六", "2030-05-16", 553, 553);
        credit.getParam().orderInfo.contact.phone = "13900000000";
        credit.getParam().orderInfo.robPay = "daikou";
        assertEquals(0, save(credit));
        assertEquals(1, credit.getResult().data.toPage);
        // The index is 3 because the refused fourth order was not stored.
        assertEquals("抢票中", rule.server.orders.get(3).getString("status"));
        assertEquals(true, credit.getResult().data.notWorkingHoursTips.contains("非服务时间"));
    }

    @Test
    public void redPacketsUsableForThePriceUntilUsed() throws Exception {
        rule.server.setNow(CalendarUtil.stringToCalendar("2030-05-15 10:00", "yyyy-MM-dd HH:mm").getTimeInMillis());
        RedpackageProtocol red = new RedpackageProtocol();
        // At a price of 600 both packets apply; at 200 only RP5 does.
        red.getParam().orderPrice = 600;
        assertEquals("RP5 RP20", ids(ServerRule.call(red)));
        red.getParam().orderPrice = 200;
        assertEquals("RP5", ids(ServerRule.call(red)));

        TrainOrderSaveProtocol p = order("张三", "2030-05-16", 553, 553);
        // red still holds the answer for 200, so only RP5 goes on the order and the pay amount
        // drops from 553 to 548.
        p.getParam().orderInfo.couponList = red.getResult().data.redPackages;
        assertEquals(0, save(p));
        assertEquals(548, rule.server.orders.get(0).getDoubleValue("payAmount"), 0);
        // Once RP5 has been used, it is no longer offered for the same price.
        assertEquals("", ids(ServerRule.call(red)));
    }

    /**
     * Joins the packet ids with single spaces; an empty list gives an empty string.
     */
    private static String ids(RedpackageProtocol red) {
        StringBuilder sb = new StringBuilder();
        for (RedpackageProtocol.Result.RedPackage packet : red.getResult().data.redPackages) {
            sb.append(sb.length() > 0 ? " " : "").append(packet.id);
        }
        return sb.toString();
    }
}
