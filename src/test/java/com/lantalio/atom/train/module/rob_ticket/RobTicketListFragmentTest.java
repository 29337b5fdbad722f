/*
 * Tests the cloud rob-ticket order list that a plain TrainActivity launch shows, against the fake
 * server that ServerRule starts for each test. Each test seeds orders, launches, and polls with
 * ServerRule.idleUntil until the loading text is gone. texts() lays out the window and gathers its
 * visible strings, so the checks read what a user would see. The cases cover filtering by the
 * stored account, pull-to-refresh, paging with a footer, the empty page and the rob switch, the
 * network-error page and its retry, and host-scheme navigation.
 */
package com.lantalio.atom.train.module.rob_ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.Launch;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.protocol.RobOrderListProtocol;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RobTicketListFragmentTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private Activity activity;

    /** A plain launch of TrainActivity, idled until the loading page is gone. */
    private void launch() throws Exception {
        activity = Robolectric.buildActivity(TrainActivity.class, new Intent()).setup().get();
        // Repeats idling until the condition holds, so network replies have arrived before the
        // test goes on.
        ServerRule.idleUntil(() -> !texts().contains("正在加载…"));
    }

    private List<String> texts() {
        View decor = activity.getWindow().getDecorView();
        // Lays the window out at a fixed 320×470 on each call, so the texts gathered reflect the
        // current scroll and data.
        Launch.layout(decor, 320, 470);
        return Launch.visibleTexts(decor);
    }

    private ListView list() {
        View ptr = activity.findViewById(R.id.atom_train_lv_cloud_rob_ticket);
        // The list itself is child 1 of the pull-to-refresh container.
        return (ListView) ((ViewGroup) ptr).getChildAt(1);
    }

    private void seed(int count) {
        for (int i = 1; i <= count; i++) {
            // Seeds orders R1…Rcount, all for account zhangsan, going from 站i to 上海 and in the 抢票中
            // state.
            Launch.seedRobOrder(rule.server, "R" + i, "zhangsan", "站" + i, "上海", "抢票中");
        }
    }

    private void scrollToEndUntil(ListView list, Callable<Boolean> condition) throws Exception {
        ServerRule.idleUntil(() -> {
            // Scrolls 400 px on every poll, so reaching the end keeps triggering the next page
            // load until the condition holds.
            list.scrollListBy(400);
            return condition.call();
        });
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void ordersOfTheStoredAccountShowOneRowEachNewestFirst() throws Exception {
        StoreManager.getInstance().put(HyBridgeManager.KEY_USER_DATA, "{\"account\":{\"name\":\"zhangsan\"}}");
        Launch.seedRobOrder(rule.server, "R1", "zhangsan", "北京", "上海", "抢票中");
        Launch.seedRobOrder(rule.server, "R2", "lisi", "广州", "深圳", "抢票中");
        Launch.seedRobOrder(rule.server, "R3", "zhangsan", "杭州", "南京", "抢票成功");
        // R2 belongs to another account and R4 carries bizMode 1. Both stay out, which leaves two
        // rows.
        Launch.seedRobOrder(rule.server, "R4", "zhangsan", "成都", "重庆", "已出票").put("bizMode", 1);
        launch();

        List<String> texts = texts();
        assertEquals(2, list().getAdapter().getCount());
        int newest = texts.indexOf("杭州 → 南京");
        // R3 was seeded later and is listed above R1.
        assertTrue(newest >= 0 && newest < texts.indexOf("北京 → 上海"));
        assertTrue(texts.contains("抢票成功"));
        assertTrue(texts.contains("2027-01-20  G1/G3  二等座/一等座"));
        assertFalse(texts.contains("广州 → 深圳") || texts.contains("成都 → 重庆"));
        // The list request names the stored account as user12306Name.
        assertEquals("zhangsan", rule.params("ROB_ORDER_LIST").get(0).getString("user12306Name"));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        seed(1);
        launch();
        Launch.seedRobOrder(rule.server, "R9", "zhangsan", "西安", "兰州", "抢票中");
        View ptr = activity.findViewById(R.id.atom_train_lv_cloud_rob_ticket);
        long t = SystemClock.uptimeMillis();
        // A drag from y=20 down to y=220 and a release pulls the header far enough to start a
        // refresh.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 120, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 220, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 220, 0));
        assertTrue(texts().contains("正在刷新…"));

        ServerRule.idleUntil(() -> texts().contains("西安 → 兰州"));
        assertFalse(texts().contains("正在刷新…"));
        assertEquals(2, list().getAdapter().getCount());
        // Two list requests were sent: the first load and the refresh.
        assertEquals(2, rule.params("ROB_ORDER_LIST").size());
    }

    @Test
    public void reachingTheEndAppendsTheNextPageAndAFailedPageMarksOnlyTheFooter() throws Exception {
        seed(25);
        launch();
        ListView list = list();
        assertEquals(11, list.getAdapter().getCount()); // 10 orders and the footer

        // Pages hold 10 orders. After the second page, the count is 20 orders plus the footer.
        scrollToEndUntil(list, () -> list.getAdapter().getCount() == 21);
        // The second request asks for pageIndex 1, so pages are counted from 0.
        assertEquals(1, rule.params("ROB_ORDER_LIST").get(1).getIntValue("pageIndex"));
        // With newest first, page one holds R25…R16, so rows 10 and 19 are R15 and R6.
        assertEquals("R15", ((RobOrderListProtocol.Result.Order) list.getAdapter().getItem(10)).orderNo);
        assertEquals("R6", ((RobOrderListProtocol.Result.Order) list.getAdapter().getItem(19)).orderNo);

        // A dead server URL makes the third page fail. Only the footer shows the retry text, and
        // the rows and the full-page network error stay as they were.
        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, ServerRule.deadUrl());
        scrollToEndUntil(list, () -> texts().contains("加载失败，点击重试"));
        assertEquals(21, list.getAdapter().getCount());
        assertFalse(texts().contains("网络连接失败，请检查网络"));
    }

    @Test
    public void noOrdersGiveTheEmptyPageAndRobSwitchOffRefusesToStart() throws Exception {
        // With the server's rob switch off, the start button on the empty page answers with a
        // dialog.
        rule.server.robSwitch = false;
        launch();
        assertTrue(texts().contains("还没有抢票订单"));
        activity.findViewById(R.id.bt_rob_ticket_start2).performClick();
        assertEquals("暂时无法建立云抢票任务", latestDialogMessage());
    }

    @Test
    public void robSwitchOffRefusesTheStartButtonOfTheList() throws Exception {
        rule.server.robSwitch = false;
        seed(1);
        launch();
        // The list's own start button gives the same refusal when orders are shown.
        activity.findViewById(R.id.atom_train_bt_rob_ticket_start).performClick();
        assertEquals("暂时无法建立云抢票任务", latestDialogMessage());
    }

    @Test
    public void serverDownShowsTheNetworkErrorPageWhoseRetryLoads() throws Exception {
        // Keeps the live URL so that retry can succeed after the dead one fails.
        String url = rule.server.url();
        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, ServerRule.deadUrl());
        seed(1);
        launch();
        assertTrue(texts().contains("网络连接失败，请检查网络"));

        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, url);
        activity.findViewById(R.id.atom_train_bt_retry).performClick();
        ServerRule.idleUntil(() -> texts().contains("站1 → 上海"));
        assertFalse(texts().contains("网络连接失败，请检查网络"));
    }

    @Test
    public void tappedOrderOpensHostOrderDetail() throws Exception {
        seed(1);
        launch();
        texts(); // lays out the rows
        list().getChildAt(0).performClick();
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        // Only the part before the query is compared, and the order details are read from the
        // "param" JSON.
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderDetail", uri.toString().split("\\?")[0]);
        JSONObject info = JSON.parseObject(uri.getQueryParameter("param"));
        assertEquals("R1", info.getString("orderNo"));
        assertEquals("13800138000", info.getString("contactPhone"));
    }

    @Test
    public void findOrderOpensHostPageFindOrder() throws Exception {
        launch();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "查找订单", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "pageFindOrder",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
