/*
 * Drives the new rob-ticket order fill page inside TrainActivity under Robolectric, against the
 * fake server that ServerRule provides, and checks what the form shows, what it sends and where it
 * goes next. Each test builds a FragmentInfo from the fake server's own search and booking answers
 * through info, then opens the page with open, which blocks until the red-packet line is laid out,
 * and then clicks and reads views. Server time, the stored account data and the auto-fill store
 * are set before opening. The send helper counts TRAIN_ORDER_SAVE requests before a click, so the
 * orderInfo it returns always belongs to that click. close destroys the activity after each test,
 * and one test also calls it between the two pages it opens.
 */
package com.lantalio.atom.train.module.rob_ticket.newOrderFill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.Launch;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.module.order_fill.AutoOrderFillUtil;
import com.lantalio.atom.train.protocol.OTARecommendProtocol.Result.OTARecommendData.SearchChangeStationTrain;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol;
import com.lantalio.atom.train.protocol.model.PassengerInfo;
import com.lantalio.pay.outer.activity.CashierActivity;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** The new rob-ticket order fill, opened by class with the FragmentInfo its caller builds. */
@RunWith(RobolectricTestRunner.class)
public class NewRobTicketOrderFillFragmentTest {
    /**
     * Used as the travel date of the search, the booking and FragmentInfo.date; the clock that
     * signIn sets lies before the deadline that info gives, so submits are accepted unless a test
     * moves the clock.
     */
    private static final String DATE = "2030-05-16";
    /**
     * The rule owns the fake server: its clock, its order list, payFinishSwitch, replaceable
     * handlers and params, the record of every request sent.
     */
    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * Kept so that close can destroy the activity; null means no page is open.
     */
    private ActivityController<TrainActivity> controller;
    private Activity activity;

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
            // Reset to null so a second call does nothing, as when the payment test closes its
            // last page and After runs again.
            controller = null;
        }
    }

    @Before
    public void signIn() {
        // Every test starts with this clock; a test that needs a passed deadline moves it later.
        serverTime("2030-05-15 10:00");
        // the host's 12306 sign-in: the account and its passengers
        StoreManager.getInstance().put(HyBridgeManager.KEY_USER_DATA, "{\"account\":{\"name\":\"zhangsan\",\"pwd\":\"pw\","
                + "\"id_no\":\"Z1\",\"id_type_code\":\"1\",\"mobile\":\"13800000000\"},\"passengers\":["
                + "{\"name\":\"张三\",\"certType\":\"1\",\"certNo\":\"Z1\"},{\"name\":\"李四\",\"certType\":\"1\",\"certNo\":\"L1\"}]}");
    }

    /**
     * The pattern has minute precision, so time must be given as year-month-day hour:minute.
     */
    private void serverTime(String time) {
        rule.server.setNow(CalendarUtil.stringToCalendar(time, "yyyy-MM-dd HH:mm").getTimeInMillis());
    }


    /** As the page before builds it: the chosen trains and seats of a search, the first train's booking data, two dates. */
    private NewRobTicketOrderFillFragment.FragmentInfo info(List<String> trainNos, String... seats) throws Exception {
        // The real search answer supplies the trains, so train numbers and prices match what the
        // booking call and the page see.
        SearchStationToStationProtocol search = new SearchStationToStationProtocol();
        search.getParam().date = DATE;
        search.getParam().dep = "北京";
        search.getParam().arr = "上海";
        RobTicketTrainMap map = new RobTicketTrainMap();
        for (SearchStationToStationProtocol.TrainInfo train : ServerRule.call(search).getResult().data.directTrainInfo.trains) {
            map.trainInfos.put(train.trainNumber, train);
            LinkedHashMap<String, Double> prices = new LinkedHashMap<>();
            for (SearchStationToStationProtocol.TicketInfo ticket : train.ticketInfos) {
                // Only the asked seat types are kept, in the search's order; a train without such
                // a seat gets an empty price map rather than no entry.
                if (Arrays.asList(seats).contains(ticket.type)) {
                    prices.put(ticket.type, ticket.price);
                }
            }
            map.selectTrainSeatDes.put(train.trainNumber, prices);
        }
        // The order of trainNos here is the order later sent as probableTrain, as the G3-before-G1
        // test shows.
        map.selectTrainNos.addAll(trainNos);
        map.selectTrainSeats.addAll(Arrays.asList(seats));
        // The travel date plus one backup date; only the backup appears in the sent
        // probableTrainDate.
        map.dateList.addAll(Arrays.asList(DATE, "2030-05-17"));
        OrderBookingFromSearchProtocol booking = new OrderBookingFromSearchProtocol();
        booking.getParam().dep = "北京";
        booking.getParam().arr = "上海";
        booking.getParam().date = DATE;
        // Booking data comes from the first train and first seat only, so neither trainNos nor
        // seats may be empty.
        booking.getParam().trainNumber = trainNos.get(0);
        booking.getParam().ticketId = map.getTicketId(seats[0]);
        NewRobTicketOrderFillFragment.FragmentInfo info = new NewRobTicketOrderFillFragment.FragmentInfo();
        info.orderBookingData = ServerRule.call(booking).getResult().data;
        // defaultInsurance is what getSelected picks from the booking's products;
        // selectedInsurance stays unset unless a test sets it.
        info.defaultInsurance = OrderBookingFromSearchProtocol.Result.InsuranceInfo.getSelected(info.orderBookingData.insuranceInfo.insuranceProducts);
        info.robTicketTrainMap = map;
        info.date = DATE;
        info.deadLine = "2030-05-16 08:00";
        info.phoneNum = "13900000000";
        return info;
    }

    /** Passengers of the last order with the 12306 account. */
    private static void saveAutoFill(PassengerInfo... passengers) {
        AutoOrderFillUtil.AutoOrderFillInfo saved = new AutoOrderFillUtil.AutoOrderFillInfo();
        saved.passengerList.addAll(Arrays.asList(passengers));
        // Stored under key 6 as the last order's passengers; the page checks them against the
        // account's passengers, so a saved passenger missing from the account is dropped.
        AutoOrderFillUtil.saveAutoOrderFillInfo(saved, 6);
    }

    private static PassengerInfo passenger(String name, String certNo) {
        PassengerInfo p = new PassengerInfo();
        p.name = name;
        // Cert type 1 matches the account's passengers from signIn, so the same cert number counts
        // as the same person.
        p.certType = "1";
        p.certNo = certNo;
        return p;
    }

    private NewRobTicketOrderFillFragment.FragmentInfo withLisi(NewRobTicketOrderFillFragment.FragmentInfo info) {
        // Adds the account's second passenger to the passengers passed in by the caller.
        info.passengers.add(passenger("李四", "L1"));
        return info;
    }

    /** Opens the page and waits for the red packets of its price. */
    private void open(NewRobTicketOrderFillFragment.FragmentInfo info) throws Exception {
        // TrainActivity picks the fragment by class name and gets info as a serializable extra;
        // setup runs the activity through resume.
        Intent intent = new Intent().putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, NewRobTicketOrderFillFragment.class.getName())
                .putExtra(TrainActivity.EXTRA_FRAGMENT_INFO, info);
        controller = Robolectric.buildActivity(TrainActivity.class, intent).setup();
        activity = controller.get();
        // Waiting for the red-packet line means the price and coupon answers have arrived, so
        // later price checks see the final total.
        ServerRule.idleUntil(() -> texts().contains("抢票立减5元  -¥5"));
    }

    private List<String> texts() {
        View decor = activity.getWindow().getDecorView();
        // Lays out the decor at a fixed, very tall size so every row of the form is measured
        // before its texts are read.
        Launch.layout(decor, 480, 4000);
        return Launch.visibleTexts(decor);
    }

    private String passengers() {
        return Launch.visibleTexts(activity.findViewById(R.id.atom_train_passenger_list)).toString();
    }

    private String price() {
        return ((TextView) activity.findViewById(R.id.atom_train_tv_order_price)).getText().toString();
    }

    /** Runs fn (a click that sends the order), waits for the answer and gives the orderInfo sent. */
    private JSONObject send(Runnable fn) throws Exception {
        // Counted before the click so a request that is already recorded is not taken for the new
        // one.
        int before = rule.params("TRAIN_ORDER_SAVE").size();
        fn.run();
        ServerRule.idleUntil(() -> rule.params("TRAIN_ORDER_SAVE").size() > before);
        // settle lets the handling of the answer, such as dialogs and started pages, finish before
        // the test asserts on it.
        ServerRule.settle();
        return rule.params("TRAIN_ORDER_SAVE").get(rule.params("TRAIN_ORDER_SAVE").size() - 1).getJSONObject("orderInfo");
    }

    private JSONObject submit() throws Exception {
        return send(() -> activity.findViewById(R.id.atom_train_btn_submit).performClick());
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the button of the latest dialog that reads text. */
    private void click(String text) {
        // Only the positive and negative buttons are tried; a neutral button is never found.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (text.contentEquals(dialog().getButton(which).getText())) {
                dialog().getButton(which).performClick();
                // Runs work that the button posted to the main looper before the test goes on.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private Intent lastStarted() {
        Intent last = null;
        // getNextStartedActivity consumes the queue, so this drains it and a later call sees only
        // newer starts; with nothing started it returns null.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private String hostPage() {
        // Drops the query so only scheme and page are compared; this fails if no page was started.
        return lastStarted().getData().toString().replaceAll("\\?.*", "");
    }

    /**
     * The passed passenger is listed, not the saved one, and the contact phone from info is copied
     * into that passenger on the way back.
     */
    @Test
    public void formShowsTheChoiceAndBackReturnsIt() throws Exception {
        saveAutoFill(passenger("张三", "Z1"));
        open(withLisi(info(Arrays.asList("G1", "G3"), "二等座")));
        List<String> texts = texts();
        for (String shown : new String[]{"北京南 → 上海虹桥", "出发日期 2030-05-16　备选日期 2030-05-17", "车次 G1、G3",
                "坐席 二等座 ¥553起", "13900000000", "保险：铁路意外险  ¥20×1份  ▼", "抢票加速包  ¥10/人", "信用抢"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        assertEquals("[李四, 成人票, 保险, 删除]", passengers());
        // 553 ticket + 10 speed-up + 20 insurance + 5 tied travel insurance
        assertEquals("588", price());
        ((CompoundButton) findText("抢票立减5元  -¥5")).performClick();
        assertEquals("583", price());

        // Back hands the form's state to the caller: result code 259 with the passenger list,
        // phone, chosen insurance and the no-account flag.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(259, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        List<PassengerInfo> passengers = (List<PassengerInfo>) result.getSerializableExtra("passengerList");
        assertEquals("李四 13900000000", passengers.get(0).name + " " + passengers.get(0).phone);
        assertEquals("13900000000", result.getSerializableExtra("phone"));
        assertEquals("PA20", ((OrderBookingFromSearchProtocol.Result.InsuranceProduct) result.getSerializableExtra("selectedInsurance")).productCode);
        assertEquals(false, result.getSerializableExtra("isUserChooseNoAccount"));
    }

    private View findText(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first match in view order and throws when no view carries the text.
        return found.get(0);
    }

    @Test
    public void savedPassengersAreCheckedAgainstTheAccountAndAPaidInsuranceHidesTheChoice() throws Exception {
        // The first saved passenger has no match in the account and is dropped, while the matching
        // one stays and also fills the contact name.
        saveAutoFill(passenger("赵六", "Z6"), passenger("张三", "Z1"));
        NewRobTicketOrderFillFragment.FragmentInfo info = info(Arrays.asList("G1"), "二等座");
        // A passed insurance product replaces the choice row, so no insurance line is shown; with
        // 553 + 10 + 30 + 5 the total is 598.
        info.selectedInsurance = info.orderBookingData.insuranceInfo.insuranceProducts.get(2);
        open(info);
        assertEquals("[张三, 成人票, 保险, 删除]", passengers());
        assertEquals("张三", ((TextView) activity.findViewById(R.id.atom_train_contact_name)).getText().toString());
        assertFalse(texts().toString().contains("保险："));
        // the passed 30 insurance is priced
        assertEquals("598", price());
    }

    @Test
    public void noAccountEventTogglesTheModeAndReopensThePassengerChoice() throws Exception {
        open(withLisi(info(Arrays.asList("G1"), "二等座")));
        // A null payload toggles the mode: here it turns no-account mode on, empties the list and
        // opens the passenger choice capped at five.
        EventManager.getInstance().publish("RobTicketWithNotAccountEvent", null);
        assertEquals("[]", passengers());
        assertEquals("选择乘客（最多5人）", shadowOf(dialog()).getTitle().toString());
        assertFalse(texts().contains("没有12306账号？不登录直接抢票"));
        dialog().dismiss();
        // Published again with null, it toggles back and the no-account link reappears; true then
        // turns the mode on whatever its state.
        EventManager.getInstance().publish("RobTicketWithNotAccountEvent", null);
        assertTrue(texts().contains("没有12306账号？不登录直接抢票"));
        EventManager.getInstance().publish("RobTicketWithNotAccountEvent", true);
        // Item 1 is the second passenger, so after confirming, that passenger alone is listed.
        shadowOf(dialog()).clickOnItem(1);
        click("确定");
        assertEquals("[李四, 成人票, 保险, 删除]", passengers());

        JSONObject sent = submit();
        assertTrue(sent.getBooleanValue("isNoAccount"));
        assertEquals("李四", sent.getJSONArray("passengers").getJSONObject(0).getString("name"));
    }

    @Test
    public void bindCardSuccessOpensCreditRobAndA461ResubmitsOnlyNormalTrains() throws Exception {
        NewRobTicketOrderFillFragment.FragmentInfo info = withLisi(info(Arrays.asList("G3", "G1"), "二等座"));
        // A transfer train hung off G3 as a long-distance change; it is sent after the normal
        // trains.
        SearchChangeStationTrain change = new SearchChangeStationTrain();
        change.trainNumber = "G5";
        change.reBeginStation = "北京南";
        change.reArrStation = "南京南";
        change.ticketGroup = 1;
        change.depTimeYMD = change.arrTimeYMD = DATE;
        change.depTimeHM = "10:00";
        change.arrTimeHM = "13:00";
        RobTicketTrainMap.TrainChange residual = new RobTicketTrainMap.TrainChange();
        residual.longDist.trains.add(change);
        info.robTicketTrainMap.trainChangeMap.put("G3", residual);
        open(info);
        CompoundButton red = (CompoundButton) findText("抢票立减5元  -¥5");
        red.performClick();

        // The switch is found by position, as the second child of the first child of the bind-card
        // layout, so reordering that layout breaks this lookup.
        ViewGroup bindCard = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.atom_train_rob_fl_bind_card_layout)).getChildAt(0);
        Switch credit = (Switch) bindCard.getChildAt(1);
        credit.performClick();
        Intent bind = lastStarted();
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "bindCard", bind.getData().toString());
        // An OK result with a card id turns credit rob on, which unchecks and disables the coupon
        // and shows why.
        shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, new Intent().putExtra("cardID", "6222000011112222"));
        assertTrue(credit.isChecked());
        red = (CompoundButton) findText("抢票立减5元  -¥5");
        assertFalse(red.isChecked() || red.isEnabled());
        assertTrue(texts().contains("信用抢不支持使用代金券哦"));

        // The first credit submit still carries the backup date and the transfer train; the server
        // answers with a dialog saying credit rob takes only one date and normal trains.
        JSONObject sent = submit();
        assertEquals("daikou", sent.getString("robPay"));
        assertEquals("[\"2030-05-17\"]", sent.getJSONArray("probableTrainDate").toJSONString());
        assertEquals("G3 G1 G5", trainNos(sent));
        assertEquals("272", sent.getJSONArray("probableTrain").getJSONObject(0).getString("duration")); // 4时32分 in minutes
        // The third train is the transfer G5, marked with journey type 2.
        assertEquals(2, sent.getJSONArray("probableTrain").getJSONObject(2).getIntValue("robJourneyType"));
        assertEquals(0, sent.getJSONArray("couponList").size());
        assertTrue(dialogMessage().startsWith("信用抢只支持单个日期的普通车次"));

        // Confirming resubmits without the backup dates and the transfer, and the answer opens
        // order detail.
        sent = send(() -> click("确定"));
        assertEquals("G3 G1", trainNos(sent));
        assertEquals(0, sent.getJSONArray("probableTrainDate").size());
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderDetail", hostPage());
    }

    /**
     * Checks that the cashier was started, builds it from that intent and hands its result back to
     * the page as if the cashier had returned.
     */
    private void cashierAnswersPaid() {
        Intent cashier = lastStarted();
        assertEquals(CashierActivity.class.getName(), cashier.getComponent().getClassName());
        CashierActivity.answerPaidOnce();
        // Only create is run, which is enough for the cashier to set its result before it is read.
        Activity paid = Robolectric.buildActivity(CashierActivity.class, cashier).create().get();
        shadowOf(activity).receiveResult(cashier, shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
    }

    @Test
    public void aPaidCashierAnswerOpensOrderDetailOrThePayResultPage() throws Exception {
        // With payFinishSwitch off the page opens order detail, with it on the pay result page;
        // orders are cleared so the first run's order cannot clash with the second.
        for (boolean payFinish : new boolean[]{false, true}) {
            rule.server.payFinishSwitch = payFinish;
            rule.server.orders.clear();
            open(withLisi(info(Arrays.asList("G1", "G3"), "二等座")));
            JSONObject sent = submit();
            assertEquals("G1 G3", trainNos(sent));
            assertEquals("[\"2030-05-17\"]", sent.getJSONArray("probableTrainDate").toJSONString());
            assertEquals("zhangsan", sent.getJSONObject("user12306Info").getString("account"));
            // Without credit rob no robPay key is sent.
            assertFalse(sent.containsKey("robPay"));
            cashierAnswersPaid();
            assertEquals(payFinish ? WebViewUtil.RAILWAY_SCHEME + "payResult" : WebViewUtil.RAILWAY_SCHEME + "orderDetail", hostPage());
            assertTrue(activity.isFinishing());
            // Closed here because the next run's open replaces controller.
            close();
        }
    }

    private void addOrder(String passenger, String status) {
        JSONObject order = new JSONObject();
        // Order numbers follow the list size, so the first added order is R0; every passenger gets
        // the cert number P unless a test changes it.
        order.put("orderNo", "R" + rule.server.orders.size());
        order.put("date", DATE);
        order.put("contactPhone", "13900000000");
        order.put("status", status);
        order.put("passengers", JSON.parseArray("[{\"name\":\"" + passenger + "\",\"certType\":\"1\",\"certNo\":\"P\"}]"));
        rule.server.orders.add(order);
    }

    @Test
    public void answerCodes115And180And116TakeTheirBranches() throws Exception {
        open(withLisi(info(Arrays.asList("G1"), "二等座")));
        // Moves the clock past the deadline that info sets, so the save is refused with the
        // stop-time message.
        serverTime("2030-05-16 09:00");
        submit();
        assertEquals("停止抢票时间已过，请重新选择", dialogMessage());

        serverTime("2030-05-15 10:00");
        for (int i = 0; i < 3; i++) {
            addOrder("王五", "待支付");
        }
        submit();
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderList", hostPage());
        assertFalse(activity.isFinishing());

        rule.server.orders.clear();
        addOrder("李四", "抢票中");
        // Gives the order's passenger the passed passenger's cert number so the server sees the
        // same person on the same date.
        rule.server.orders.get(0).getJSONArray("passengers").getJSONObject(0).put("certNo", "L1");
        submit();
        assertTrue(dialogMessage().startsWith("乘客李四在2030-05-16已有抢票订单R0"));
        // Continuing resubmits with scheduleConflict set and then starts the cashier.
        JSONObject sent = send(() -> click("继续"));
        assertTrue(sent.getBooleanValue("scheduleConflict"));
        assertEquals(CashierActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void priceSpread182ConfirmResubmitsAndAnOtherPageGoesToTheOrderList() throws Exception {
        // With two seat types the lowest and highest prices are both sent, 553 and 933, and the
        // page must confirm prepaying the higher one.
        open(withLisi(info(Arrays.asList("G1"), "二等座", "一等座")));
        JSONObject sent = submit();
        assertEquals("553 933", sent.getString("ticketPrice") + " " + sent.getString("hiTicketPrice"));
        assertEquals("将按所选最高票价933元/人预付，抢到低价坐席后退还差价", dialogMessage());
        // a save answer that sends the user to the order list (toPage 2)
        rule.server.register("TRAIN_ORDER_SAVE", (param, server) -> {
            JSONObject answer = JSON.parseObject("{\"toPage\":2,\"orderInfo\":{\"orderNo\":\"R9\"}}");
            answer.getJSONObject("orderInfo").put("contact", param.getJSONObject("orderInfo").getJSONObject("contact"));
            return answer;
        });
        send(() -> click("确认下单"));
        // Index 1 is the resubmit after the first save; it carries priceSpreadConfirmed as the
        // string 1.
        assertEquals("1", rule.params("TRAIN_ORDER_SAVE").get(1).getJSONObject("reqThrough").getString("priceSpreadConfirmed"));
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderList", hostPage());
        assertTrue(activity.isFinishing());
    }

    /**
     * Joins the no field of each probableTrain entry in sent order, so order matters in
     * comparisons.
     */
    private static String trainNos(JSONObject orderInfo) {
        List<String> nos = new ArrayList<>();
        for (int i = 0; i < orderInfo.getJSONArray("probableTrain").size(); i++) {
            nos.add(orderInfo.getJSONArray("probableTrain").getJSONObject(i).getString("no"));
        }
        return String.join(" ", nos);
    }
}
