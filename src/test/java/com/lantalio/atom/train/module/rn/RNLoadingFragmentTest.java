/*
 * Tests RNLoadingFragment hosted in TrainActivity. For a page name it registers TrainRNPackage
 * once for the "train_rn" instance, starts QReactActivity with init props built from the name and
 * params, and finishes once that React page comes up. A failed instance creation opens a fallback
 * page on the host scheme and logs a monitor entry, both only when the fallback page and its info
 * are set. An empty page name finishes at once. launch and info are public static helpers, and
 * tearDown destroys the shared React instance so packages and context don't carry over to the next
 * test.
 */
package com.lantalio.atom.train.module.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;
import com.lantalio.atom.train.rn.TrainRNPackage;
import com.lantalio.react.QReactActivity;
import com.lantalio.react.QReactNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class RNLoadingFragmentTest {

    /** Opens RNLoadingFragment the way its caller does: TrainActivity with the class and info. */
    public static TrainActivity launch(RNLoadingFragment.FragmentInfo info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainActivity.class);
        intent.putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, RNLoadingFragment.class.getName());
        intent.putExtra(TrainActivity.EXTRA_FRAGMENT_INFO, info);
        TrainActivity activity = Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
        // Runs the work the fragment posts to the main looper, such as creating the instance and
        // starting the React page, before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static RNLoadingFragment.FragmentInfo info(String rnPageName) {
        RNLoadingFragment.FragmentInfo info = new RNLoadingFragment.FragmentInfo();
        info.rnPageName = rnPageName;
        return info;
    }

    @After
    public void tearDown() {
        // React instances are kept statically by id, so each test has to start without "train_rn".
        QReactNative.destroyReactInstance("train_rn");
    }

    @Test
    public void startsTheReactPageWithItsPropsAndClosesWhenItIsActive() {
        RNLoadingFragment.FragmentInfo info = info("robTicketHome");
        info.param.put("orderNo", "T1");
        TrainActivity first = launch(info);
        // A second launch with the same info checks that the package is registered only once (size
        // 1) while a React page is still started.
        TrainActivity second = launch(info);

        assertEquals(1, QReactNative.getReactPackages("train_rn").size());
        assertTrue(QReactNative.getReactPackages("train_rn").get(0) instanceof TrainRNPackage);
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(QReactActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("train_rn", started.getStringExtra(QReactNative.EXTRA_ID));
        assertEquals("TrainRN", started.getStringExtra(QReactNative.EXTRA_MODULE_NAME));
        Bundle props = started.getBundleExtra(QReactNative.EXTRA_INIT_PROPS);
        assertEquals("robTicketHome", props.getString("qInitView"));
        // The param map is passed as a JSON string under "param", and the page name is passed as
        // "qInitView".
        assertEquals("{\"orderNo\":\"T1\"}", props.getString("param"));
        assertEquals(QReactActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!first.isFinishing() && !second.isFinishing());

        // the React page that the loading page started comes to the front: both loading pages close
        Robolectric.buildActivity(QReactActivity.class, started).setup();
        assertTrue(first.isFinishing() && second.isFinishing());
    }

    @Test
    public void aFailedLoadOpensTheFallbackPageAndSendsTheMonitorOnlyWhenPageAndInfoAreSet() throws Exception {
        RNLoadingFragment.FragmentInfo info = info("robTicketHome");
        info.watcherType = "train_rn_load_fail";
        info.pageNameWhenLoadFailed = "orderList";
        info.fragmentInfoWhenLoadFailed = new BaseFragmentInfo();
        info.fragmentInfoWhenLoadFailed.backVCName = "main";
        // Makes the next instance creation fail, so the fallback path runs.
        QReactNative.failNextCreation();
        TrainActivity activity = launch(info);

        // The fallback URL is the host scheme, the page name, and "?param=" followed by the
        // URL-encoded JSON of the fallback info.
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderList?param=" + URLEncoder.encode("{\"backVCName\":\"main\"}", "utf-8"),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        // Exactly one monitor entry, whose text is the watcher type followed by "fail".
        assertEquals(1, ShadowLog.getLogsForTag("WatcherManager").size());
        assertEquals("train_rn_load_fail fail", ShadowLog.getLogsForTag("WatcherManager").get(0).msg);

        // without the fallback's info: no page, no monitor, the screen just closes
        info.fragmentInfoWhenLoadFailed = null;
        QReactNative.failNextCreation();
        activity = launch(info);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        // ShadowLog keeps earlier entries within a test, so a count that stays at 1 means this run
        // logged nothing.
        assertEquals(1, ShadowLog.getLogsForTag("WatcherManager").size());
    }

    @Test
    public void withoutAPageNameItClosesAtOnce() {
        TrainActivity activity = launch(info(""));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With an empty name no React context is ever created.
        assertNull(QReactNative.getReactContext("train_rn"));
    }
}
