/*
 * Tests the cloud rob-ticket order-fill page end to end against the fake server. openList pins the
 * server to 10:00 on 2030-05-15, stores a 12306 account with two passengers, saves 张三 as the last
 * order's passenger, and opens the list. start then opens the page from the list's start button.
 * Pickers for station, calendar, trains, seats and the cashier run through answer, which builds
 * the activity the page started for a result, taps texts on it and hands its result back. The
 * helpers must run in order (start, route, pick), because each step uses the fields the one before
 * it filled. The cases cover the search and booking requests, derived form fields and price, each
 * submit check, server reply codes, no-account mode, and the back and abandon paths.
 */
package com.lantalio.atom.train.module.rob_ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.Launch;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.module.order_fill.AutoOrderFillUtil;
import com.lantalio.atom.train.protocol.model.PassengerInfo;
import com.lantalio.pay.outer.activity.CashierActivity;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class RobTicketOrderFillFragmentTest {
    /**
     * An adult passenger. The same JSON is the account's first passenger and the saved last-order
     * passenger.
     */
    private static final String ZHANGSAN = "{\"name\":\"张三\",\"certType\":\"1\",\"certNo\":\"110101199001011234\",\"phone\":\"13800138000\"}";
    /**
     * The stored account: login, mobile, and two passengers, the second being a child with
     * ticketType 1.
     */
    private static final String USER = "{\"account\":{\"name\":\"zhangsan\",\"pwd\":\"pw\",\"mobile\":\"13800138000\"},\"passengers\":["
            + ZHANGSAN + ",{\"name\":\"张小宝\",\"certType\":\"1\",\"certNo\":\"110101201801011234\",\"ticketType\":1}]}";
    @Rule
    public ServerRule rule = new ServerRule();
    private ActivityController<TrainActivity> list;
    private Activity page;

    /** Server time 2030-05-15 10:00; the list (with a stored 12306 account and last order's passenger) is open. */
    @Before
    public void openList() throws Exception {
        // Server clock at 10:00 on the 15th. Deadline checks done on the server compare against
        // this value.
        rule.server.setNow(time(15, 10));
        StoreManager.getInstance().put(HyBridgeManager.KEY_USER_DATA, USER);
        AutoOrderFillUtil.AutoOrderFillInfo last = new AutoOrderFillUtil.AutoOrderFillInfo();
        last.passengerList.add(JSONObject.parseObject(ZHANGSAN, PassengerInfo.class));
        // Saves 张三 as the last order's passenger, which makes him the form's default passenger.
        AutoOrderFillUtil.saveAutoOrderFillInfo(last, 6);
        list = Robolectric.buildActivity(TrainActivity.class, new Intent()).setup();
        ServerRule.idleUntil(() -> !texts(list.get()).contains("正在加载…"));
    }

    private static long time(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2030, Calendar.MAY, day, hour, 0, 0);
        return c.getTimeInMillis();
    }


    /** The list's start button opens the order-fill page. */
    private void start() throws Exception {
        list.get().findViewById(R.id.atom_train_bt_rob_ticket_start).performClick();
        page = Robolectric.buildActivity(TrainActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        ServerRule.settle();
    }


    private static List<String> texts(Activity a) {
        View decor = a.getWindow().getDecorView();
        // A tall 480×2400 layout, so the whole form is laid out and its texts count as shown.
        Launch.layout(decor, 480, 2400);
        return Launch.visibleTexts(decor);
    }

    /** The shown view whose text is text, or starts with text and two spaces. */
    private static View view(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text.split("#")[0], View.FIND_VIEWS_WITH_TEXT);
        String[] nth = text.split("#"); // "一等座#2": the second one
        // The number after "#" picks the nth match. For "一等座#2", skip is 1: the first match
        // decrements it to 0 and is passed over, and the second match is returned.
        int skip = nth.length > 1 ? Integer.parseInt(nth[1]) - 1 : 0;
        for (View v : found) {
            String t = ((TextView) v).getText().toString();
            // Also matches rows such as "二等座  ¥553" through the two-space prefix test.
            if (v.isShown() && (t.equals(nth[0]) || t.startsWith(nth[0] + "  ")) && skip-- == 0) {
                return v;
            }
        }
        // The failure message lists the visible texts, to show what the picker displayed.
        throw new AssertionError("no " + text + " in " + texts(a));
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    /** Builds the page that the order-fill page started for a result, taps texts on it, hands its answer back. */
    private Activity answer(String... taps) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The activity class comes from the started intent, so one helper serves every picker.
        Activity child = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()),
                started.intent).setup().get();
        for (String tap : taps) {
            view(child, tap).performClick();
        }
        // Each sequence of taps must end the picker. Otherwise no result exists to hand back.
        assertTrue(child.isFinishing());
        shadowOf(page).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Settles the requests that the returned result starts, such as a search or a booking.
        ServerRule.settle();
        return child;
    }

    /** Arrival 上海虹桥 from the station page, 2030-05-17 from the calendar. */
    private void route() throws Exception {
        click(R.id.atom_train_rob_view_arr_click);
        answer("上海虹桥");
        // Pins the client clock to 10:00 on the 15th before the calendar opens, so the calendar is
        // built against that day.
        ServerRule.clientTime(time(15, 10));
        click(R.id.atom_train_ll_rob_dep_date);
        answer("2030-05-17");
    }

    /** Picks trains, then on the seat picker that opens next, seats. */
    private void pick(String[] trains, String... seats) throws Exception {
        click(R.id.atom_train_ll_rob_train_no);
        // Confirming trains opens the seat picker, and the next answer handles it.
        answer(append(trains, "确定"));
        answer(append(seats, "确定"));
    }

    private static String[] append(String[] taps, String last) {
        String[] all = Arrays.copyOf(taps, taps.length + 1);
        all[taps.length] = last;
        return all;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idles so the work the dialog button posts runs before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void submit() throws Exception {
        click(R.id.atom_train_btn_submit);
        ServerRule.settle();
    }

    @Test
    public void stationAndCalendarLoadTrainsWhosePickOpensSeatsWhosePickLoadsTheForm() throws Exception {
        start();
        click(R.id.atom_train_rob_view_arr_click);
        answer("上海虹桥");
        assertEquals("上海虹桥", text(R.id.atom_train_tv_rob_arr_station));
        ServerRule.clientTime(time(15, 10));
        click(R.id.atom_train_ll_rob_dep_date);
        answer("2030-05-17");
        assertEquals("2030年05月17日", text(R.id.atom_train_tv_rob_dep_date));
        JSONObject search = rule.params("SEARCH_STATION_TO_STATION").get(0);
        // The departure station defaults to 北京. Choosing an arrival and a date sends the search.
        assertEquals("北京 上海虹桥 2030-05-17", search.getString("dep") + " " + search.getString("arr") + " " + search.getString("date"));

        click(R.id.atom_train_ll_rob_train_no);
        Activity trains = answer("G1", "G3", "确定");
        assertTrue(texts(trains).containsAll(List.of("多选几个车次，抢票成功率更高哦！", "G1  09:00-13:28", "G3  14:00-18:32")));
        Activity seats = answer("二等座", "确定");
        // G3 comes before G1 in the seat picker even though G1 was tapped first, and each train
        // shows its seats with prices.
        assertEquals(List.of("取消", "确定", "G3", "商务座  ¥1748", "一等座  ¥933", "二等座  ¥553", "G1", "商务座  ¥1748", "一等座  ¥933",
                "二等座  ¥553"), texts(seats));
        JSONObject booking = rule.params("ORDER_BOOKING_FROM_SEARCH").get(0);
        // The booking request uses the first-listed train, G3, with the ticket id of the chosen
        // seat.
        assertEquals("G3 O 北京南", booking.getString("trainNumber") + " " + booking.getString("ticketId") + " " + booking.getString("dep"));
        assertEquals("G3、G1", text(R.id.atom_train_tv_rob_train_no));
        assertEquals("二等座", text(R.id.atom_train_tv_rob_precedence_seat));
        // The deadline, 13:30, is 30 minutes before G3's 14:00 departure. The extras are shown as
        // itemized lines.
        assertTrue(texts(page).containsAll(List.of("张三", "成人票", "2030-05-17 13:30（发车前30分钟）", "保险：铁路意外险  ¥20×1份  ▼",
                "抢票加速包  ¥10/人", "旅行意外险  ¥5×1", "满500减20  -¥20")));
        assertEquals("13800138000", text(R.id.atom_train_contact_phone));
        assertEquals("588", text(R.id.atom_train_tv_order_price)); // 553 + 10 + 20 + 5
    }

    /** The FAQ item of the title bar and whether its badge shows. */
    private boolean badgeShown() {
        // The badge is child 1 of the FAQ item's parent.
        return ((ViewGroup) view(page, "抢票须知").getParent()).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void faqBadgeShowsUntilTheItemIsFirstTapped() throws Exception {
        start();
        assertTrue(badgeShown());
        ((View) view(page, "抢票须知").getParent()).performClick();
        // The FAQ opens on the host scheme with type 9 in its param.
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "faq?param={\"type\":9}", Uri.decode(shadowOf(page).getNextStartedActivity().getData().toString()));
        assertFalse(badgeShown());
        // A new page also hides the badge, so the first tap is remembered beyond the page.
        start();
        assertFalse(badgeShown());
    }

    @Test
    public void swapExchangesTheStationsAndSearchesAgain() throws Exception {
        start();
        route();
        click(R.id.atom_train_rob_view_swap_click);
        // Lets 400 ms of the swap animation pass before settling the search it triggers.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        ServerRule.settle();
        assertEquals("上海虹桥", text(R.id.atom_train_tv_rob_dep_station));
        assertEquals("北京", text(R.id.atom_train_tv_rob_arr_station));
        // The swap sends a second search with the stations reversed.
        JSONObject search = rule.params("SEARCH_STATION_TO_STATION").get(1);
        assertEquals("上海虹桥 北京 2030-05-17", search.getString("dep") + " " + search.getString("arr") + " " + search.getString("date"));
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Ticks the passengers at the given rows of the add-passenger dialog on or off. */
    private void togglePassengers(int... rows) {
        click(R.id.atom_train_passenger_add);
        Launch.layout(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), 480, 800); // binds the ticks
        for (int row : rows) {
            // Each click flips that row's tick. Rows 0 and 1 are 张三 and the child.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        }
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private String submitRefused() throws Exception {
        submit();
        return dialogMessage();
    }

    @Test
    public void eachCheckStopsTheSubmitWithItsDialog() throws Exception {
        start();
        route();
        // The checks run in this order, so each fixture fixes only the field the next check looks
        // at.
        assertEquals("请选择指定车次", submitRefused());
        pick(new String[]{"G1"});
        assertEquals("请选择坐席", submitRefused());
        dialogButton(DialogInterface.BUTTON_POSITIVE); // opens the seat picker again
        answer("一等座", "确定");
        type(R.id.atom_train_contact_name, "");
        assertEquals("请填写联系人姓名", submitRefused());
        type(R.id.atom_train_contact_name, "张三");
        type(R.id.atom_train_contact_phone, "");
        assertEquals("请填写手机号", submitRefused());
        // Ten digits pass the empty check but fail the 11-digit check.
        type(R.id.atom_train_contact_phone, "1380013800");
        assertEquals("请填写正确的11位手机号", submitRefused());
        type(R.id.atom_train_contact_phone, "13800138000");
        togglePassengers(0, 1); // the child only
        assertEquals("儿童不能单独乘车，请选择成人同行", submitRefused());
        // Ticks 张三 back on next to the child.
        togglePassengers(0);
        ServerRule.clientTime(time(17, 9)); // past the deadline, 08:30 on the travel day
        assertEquals("停止抢票时间不能早于当前时间，请重新选择", submitRefused());
        // None of the refused submits sent a save request.
        assertTrue(rule.params("TRAIN_ORDER_SAVE").isEmpty());
    }

    private JSONObject lastSave() {
        List<JSONObject> saves = rule.params("TRAIN_ORDER_SAVE");
        return saves.get(saves.size() - 1);
    }

    /** The cashier that code 0 opened answers; the page gets its answer. */
    private void cashier(boolean paid) throws Exception {
        if (paid) {
            CashierActivity.answerPaidOnce();
        }
        // With no taps, the cashier answers and finishes by itself.
        assertEquals(CashierActivity.class.getName(), answer().getClass().getName());
    }

    @Test
    public void accountSubmitRetriedAfterANetworkErrorGoesToTheCashierWhoseUnpaidAnswerIsRecordedAndPaidAnswerOpensTheOrder() throws Exception {
        start();
        route();
        pick(new String[]{"G1"}, "一等座");
        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, ServerRule.deadUrl());
        submit();
        // A failed save gives a toast and leaves the submit button enabled, so the user can retry.
        assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(page.findViewById(R.id.atom_train_btn_submit).isEnabled());
        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, rule.server.url());
        submit();
        JSONObject orderInfo = lastSave().getJSONObject("orderInfo");
        assertEquals("zhangsan", orderInfo.getJSONObject("user12306Info").getString("account"));
        assertFalse(orderInfo.getBooleanValue("isNoAccount"));
        assertEquals("268", orderInfo.getJSONObject("trainInfo").getString("duration")); // 4时28分 in minutes
        cashier(false);
        // An unpaid cashier answer keeps the page open.
        assertFalse(page.isFinishing());

        submit(); // the same passenger on the same day
        assertEquals("7,payretr", lastSave().getString("innerCat"));
        // The server reports an existing order for 张三 on the same day.
        assertTrue(dialogMessage().startsWith("乘客张三在2030-05-17已有抢票订单"));
        dialogButton(DialogInterface.BUTTON_NEGATIVE); // 继续
        ServerRule.settle();
        // Continuing sends the save again with scheduleConflict set.
        assertTrue(lastSave().getJSONObject("orderInfo").getBooleanValue("scheduleConflict"));
        cashier(true);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderDetail", detail.getData().toString().split("\\?")[0]);
        JSONObject info = JSONObject.parseObject(detail.getData().getQueryParameter("param"));
        // The detail page opens the second saved order and passes the contact phone and backVCName
        // "main".
        assertEquals(rule.server.orders.get(1).getString("orderNo"), info.getString("orderNo"));
        assertEquals("13800138000 main", info.getString("contactPhone") + " " + info.getString("backVCName"));
        assertTrue(page.isFinishing());

        // Resuming the list reloads it, and it now shows both orders on this route.
        list.pause().resume();
        ServerRule.settle();
        assertEquals(2, Collections.frequency(texts(list.get()), "北京南 → 上海虹桥"));
    }

    @Test
    public void codes115And180And182AndAnotherEachTakeTheirBranch() throws Exception {
        start();
        route();
        pick(new String[]{"G1", "G3"}, "二等座", "一等座#2"); // G3 (leaves later, so first) at 553, G1 at 933
        type(R.id.atom_train_contact_phone, "13800138000 ");
        // A trailing space gives this dialog instead of the phone-format one.
        assertEquals("订单信息不完整", submitRefused());
        type(R.id.atom_train_contact_phone, "13800138000");

        rule.server.setNow(time(17, 14)); // the deadline, 13:30, has passed on the server
        assertEquals("停止抢票时间已过，请重新选择", submitRefused());
        rule.server.setNow(time(15, 10));

        // With three unpaid orders on the server, the submit opens the host order list instead of
        // saving.
        for (int i = 0; i < 3; i++) {
            Launch.seedRobOrder(rule.server, "U" + i, "zhangsan", "北京", "上海", "待支付");
        }
        submit();
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderList", shadowOf(page).getNextStartedActivity().getData().toString());
        // Clears those orders so the next submit is not stopped by them.
        rule.server.orders.clear();

        // With two prices picked, the dialog names the highest one (933), which is the amount to
        // be prepaid.
        assertEquals("将按所选最高票价933元/人预付，抢到低价坐席后退还差价", submitRefused());
        dialogButton(DialogInterface.BUTTON_NEGATIVE); // 确认下单
        ServerRule.settle();
        // Confirming sends the save again with priceSpreadConfirmed "1" in reqThrough.
        assertEquals("1", lastSave().getJSONObject("reqThrough").getString("priceSpreadConfirmed"));
        cashier(false);
    }

    @Test
    public void outsideServiceHoursWithoutAccountTheSubmitGoesInNoAccountModeAndTheOrderShowsInTheList() throws Exception {
        // Removes the account and overwrites the saved last-order info, then pins both clocks to
        // 02:00, which the page treats as outside 12306 service hours.
        StoreManager.getInstance().remove(HyBridgeManager.KEY_USER_DATA);
        AutoOrderFillUtil.saveAutoOrderFillInfo(AutoOrderFillUtil.getAutoOrderFillInfo(6), 0);
        rule.server.setNow(time(15, 2));
        ServerRule.clientTime(time(15, 2));
        start();
        route();
        pick(new String[]{"G1"}, "一等座");
        // Ticks the first passenger, because the default passenger was cleared.
        togglePassengers(0);
        submit();
        JSONObject orderInfo = lastSave().getJSONObject("orderInfo");
        assertTrue(orderInfo.getBooleanValue("isNoAccount"));
        assertEquals("张三", orderInfo.getJSONArray("passengers").getJSONObject(0).getString("name"));
        assertTrue(dialogMessage().startsWith("当前为12306非服务时间"));
        // The positive button of the non-service-time dialog closes the page, and the new order
        // still shows in the list.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        list.pause().resume();
        ServerRule.settle();
        assertTrue(texts(list.get()).contains("北京南 → 上海虹桥"));
    }

    @Test
    public void backAsksToAbandonTheOrder() throws Exception {
        start();
        page.onBackPressed();
        // Back asks first, and the page stays open until 放弃订单 is tapped.
        assertEquals("放弃此订单?", dialogMessage());
        assertFalse(page.isFinishing());
        dialogButton(DialogInterface.BUTTON_POSITIVE); // 放弃订单
        assertTrue(page.isFinishing());
    }

    @Test
    public void outsideServiceHoursWithoutAccountAndNoAccountSwitchOffTheNonWorkingPageOpens() throws Exception {
        StoreManager.getInstance().remove(HyBridgeManager.KEY_USER_DATA);
        // Server config is shared across tests, so finally restores the no-account switch even if
        // start fails.
        ServerConfigManager.getInstance().set("switch.grabNoAccount", "false");
        try {
            ServerRule.clientTime(time(15, 2));
            start();
        } finally {
            ServerConfigManager.getInstance().set("switch.grabNoAccount", "true");
        }
        // With no account, outside service hours and the switch off, the page opens the host
        // nonWorking page with backVCName "ota" and finishes.
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "nonWorking?param={\"backVCName\":\"ota\"}",
                Uri.decode(shadowOf(page).getNextStartedActivity().getData().toString()));
        assertTrue(page.isFinishing());
    }
}
