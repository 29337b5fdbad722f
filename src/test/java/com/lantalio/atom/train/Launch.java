/*
 * Drives the app once in a JVM and records what it shows. The server URL must be configured before
 * the activity is built, network answers only reach the pages while the main looper is idled, and
 * the window is measured at the bitmap's size before both the text walk and the drawing. The
 * helpers lock on the TrainServer object whenever they touch its order or request lists.
 */
package com.lantalio.atom.train;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.manager.ServerConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trainserver.TrainServer;

/**
 * The start (see README "Start"): starts the server stand-in with a couple of rob orders,
 * launches TrainActivity (plainly, or with -Dpage=<fragment class> and -Dinfo=<FragmentInfo JSON>),
 * prints the visible texts of the screen and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        TrainServer server = TrainServer.start(0);
        try {
            // Set before the activity is built, because requests read this URL when they are sent.
            ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, server.url());
            seedRobOrder(server, "R1001", "zhangsan", "北京", "上海", "抢票中");
            seedRobOrder(server, "R1002", "zhangsan", "广州", "深圳", "抢票成功");
            Activity activity = Robolectric.buildActivity(TrainActivity.class, intent()).setup().get();
            // Answers come on OkHttp threads and are posted to the main looper, so the looper must
            // be idled for them to reach the pages.
            idleWhileAnswering(server);
            View decor = activity.getWindow().getDecorView();
            // Measuring and laying out at the bitmap's 720x1280 makes the listed texts and the
            // drawn picture describe the same layout.
            layout(decor, 720, 1280);
            System.out.println("---- screen texts ----");
            for (String text : visibleTexts(decor)) {
                System.out.println(text);
            }
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/launch.png");
            // try-with-resources closes the file even if compression fails; the target directory
            // must already exist or the stream cannot be opened.
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- picture: " + png.getAbsolutePath());
        } finally {
            // Stopped even if launching or drawing throws.
            server.stop();
        }
    }

    private static Intent intent() throws Exception {
        String page = System.getProperty("page", "");
        Intent intent = new Intent();
        // Without a page property the activity gets a bare intent with no extras.
        if (page.isEmpty()) {
            return intent;
        }
        intent.putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, page);
        String info = System.getProperty("info", "");
        if (!info.isEmpty()) {
            // The info class is read off the page class by reflection, so page must be a fully
            // qualified class name loadable here.
            intent.putExtra(TrainActivity.EXTRA_FRAGMENT_INFO, JSON.parseObject(info, infoClass(Class.forName(page))));
        }
        return intent;
    }

    /** The page's FragmentInfo class: the type argument of its TrainBaseFragment superclass. */
    private static Class<? extends java.io.Serializable> infoClass(Class<?> page) {
        // Walks up from the page: a page extending TrainBaseFragment<X> directly yields X at the
        // first step, a subclass of such a page finds it one level higher, and a superclass whose
        // first argument is not a class is passed over.
        for (Class<?> c = page; c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
                return (Class<? extends java.io.Serializable>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException("no FragmentInfo type on " + page);
    }

    /** Idles the main looper until no request has come in for half a second (10 s at most). */
    private static void idleWhileAnswering(TrainServer server) throws InterruptedException {
        // Example: if requests arrive at 100 ms and 300 ms, the loop stops near 800 ms; a page
        // that keeps requesting is cut off at 10 s.
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        // -1 never equals a list size, so the first pass always restarts the quiet timer.
        int seen = -1;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            // Same monitor seedRobOrder uses, so the size is read consistently while requests are
            // being recorded.
            synchronized (server) {
                if (server.requests.size() != seen) {
                    seen = server.requests.size();
                    quietSince = System.currentTimeMillis();
                }
            }
        }
    }

    /** Adds a rob order (bizMode 4) to the stand-in, a minute newer than the one added before. */
    public static JSONObject seedRobOrder(TrainServer server, String orderNo, String user12306Name,
                                          String dep, String arr, String status) {
        JSONObject order = new JSONObject();
        order.put("orderNo", orderNo);
        order.put("bizMode", 4);
        order.put("user12306Name", user12306Name);
        order.put("contactPhone", "13800138000");
        order.put("dep", dep);
        order.put("arr", arr);
        order.put("date", "2027-01-20");
        order.put("trainNos", new JSONArray(Arrays.<Object>asList("G1", "G3")));
        order.put("seats", new JSONArray(Arrays.<Object>asList("二等座", "一等座")));
        order.put("status", status);
        synchronized (server) {
            // Example: with two orders already stored, the third gets the base time plus 120000
            // ms; reading the size and adding under one lock keeps the times distinct.
            order.put("createTime", 1790000000000L + server.orders.size() * 60000L);
            server.orders.add(order);
        }
        return order;
    }

    public static void layout(View decor, int width, int height) {
        // EXACTLY specs force the decor to the given size whatever its own layout params ask for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
    }

    /** Texts of the shown TextViews (buttons included), in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return texts;
        }
        // Empty texts are left out; a parent's text comes before its children's, which follow in
        // child index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
