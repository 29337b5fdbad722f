/*
 * Robolectric tests that run HybridFragment inside TrainActivity and play the web engine's side by
 * hand. A test first calls open or openLoaded, which fill controller, activity, hy and web; every
 * other helper reads those fields. Robolectric's WebView loads nothing, so page callbacks go
 * through the client that the fragment registered on the ShadowWebView, and JavaScript calls go
 * through the "HyBridge" interface. The checks cover plugin registration, cache mode, the URL
 * label, title changes requested by the page, the URL panel, back through web history, lifecycle
 * and result delivery to status listeners, and teardown of the loading animation.
 */
package com.lantalio.atom.train.module.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.framework.view.LoadingView;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HybridFragmentTest {
    /**
     * Every test loads this URL, and later checks compare it with the last loaded URL, the URL
     * label and the web history.
     */
    private static final String URL = "https://m.example.com/train/index.html";

    private ActivityController<TrainActivity> controller;
    private TrainActivity activity;
    private HyPRWebView hy;
    private WebView web;

    /**
     * Builds TrainActivity the way a caller would, with the fragment class name and a FragmentInfo
     * in the intent. setup() runs create, start and resume, so the fragment's view exists before
     * the lookups below.
     */
    private void open(String url) {
        HybridFragment.FragmentInfo info = new HybridFragment.FragmentInfo();
        info.url = url;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainActivity.class)
                .putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, HybridFragment.class.getName())
                .putExtra(TrainActivity.EXTRA_FRAGMENT_INFO, info);
        controller = Robolectric.buildActivity(TrainActivity.class, intent).setup();
        activity = controller.get();
        hy = activity.findViewById(R.id.atom_train_hywebview);
        // hy is null when the fragment closes before building its view, as with an empty URL. web
        // then stays null instead of throwing.
        web = hy == null ? null : (WebView) hy.getHyIWebView().getWebView();
    }

    /** opens the page and lets the engine finish loading it */
    private void openLoaded() {
        open(URL);
        // Calls the fragment's own client as if the page had loaded, because the shadow WebView
        // never finishes a load by itself. Until this call the loading page covers the container.
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
    }

    /** a call from the page's JavaScript */
    private void jsCall(String name, String data) {
        ((HyPRWebView.JsBridge) shadowOf(web).getJavascriptInterface("HyBridge")).call(name, data);
        // The bridge's work is posted to the main looper, so without this idle the assertions
        // after jsCall would still see the old state.
        ShadowLooper.idleMainLooper();
    }

    private View titleBar() {
        // Takes child 0 of the fragment's root view as the title bar, so these tests depend on
        // that layout order.
        return ((ViewGroup) activity.getFragment().getView()).getChildAt(0);
    }

    @Test
    public void pageRegistersPluginsLoadsItsUrlAndShowsItWhenStopped() throws Exception {
        open(URL);
        PluginManager plugins = ProjectManager.getInstance().getProject("flight_train_app1").getPluginManager();
        // Each plugin class is created only to read its name(). The project's manager must then
        // hold an instance of exactly that class under the name.
        for (Class<?> c : HybridFragment.HY_COMMON_PLUGIN_CLASS) {
            assertSame(c, plugins.getPlugin(((HyPlugin) c.newInstance()).name()).getClass());
        }
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        TextView urlLabel = activity.findViewById(R.id.atom_train_hyUrl_tv);
        assertFalse(hy.isShown()); // the loading page shows until the engine stops

        shadow.getWebViewClient().onPageFinished(web, URL);
        assertTrue(hy.isShown());
        assertTrue(urlLabel.isShown());
        // The label shows a fixed prefix followed by the URL that was loaded.
        assertEquals("当前URL ：" + URL, urlLabel.getText().toString());
    }

    @Test
    public void emptyUrlClosesThePageBeforeBuildingIt() {
        // validateData refuses an empty url, so startRequest's network-error branch is never reached
        open("");
        assertTrue(activity.isFinishing());
        // The fragment returned no view, so nothing after validation was built.
        assertNull(activity.getFragment().getView());
    }

    @Test
    public void pageCallsRefreshTheTitleAndHideTheTitleBar() {
        openLoaded();
        jsCall("refresh", "{\"title\":{\"text\":\"抢票须知\"}}");
        // The title text is child 1 of the title bar.
        assertEquals("抢票须知", ((TextView) ((ViewGroup) titleBar()).getChildAt(1)).getText().toString());

        // The page's "display" call maps "show" to VISIBLE and "hide" to GONE.
        jsCall("display", "{\"value\":\"show\"}");
        assertEquals(View.VISIBLE, titleBar().getVisibility());
        jsCall("display", "{\"value\":\"hide\"}");
        assertEquals(View.GONE, titleBar().getVisibility());
    }

    @Test
    public void settingTogglesTheUrlPanelAndOpenNewOpensTheTypedUrl() {
        openLoaded();
        View panel = activity.findViewById(R.id.atom_train_input_layout);
        View setting = activity.findViewById(R.id.atom_train_btn_setting);
        assertFalse(panel.isShown());
        // Each tap on the setting button toggles the panel. The third tap leaves it open for the
        // open-new checks.
        setting.performClick();
        assertTrue(panel.isShown());
        setting.performClick();
        assertFalse(panel.isShown());
        setting.performClick();

        // With the field still empty, the button shows a toast and starts nothing.
        activity.findViewById(R.id.atom_train_btn_open_new).performClick();
        assertEquals("输入的URL为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.atom_train_hyUrl_ev)).setText("https://m.example.com/b.html");
        activity.findViewById(R.id.atom_train_btn_open_new).performClick();
        // A typed URL starts a new TrainActivity that hosts HybridFragment with that URL in its
        // FragmentInfo.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HybridFragment.class.getName(), next.getStringExtra(TrainActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals("https://m.example.com/b.html",
                ((HybridFragment.FragmentInfo) next.getSerializableExtra(TrainActivity.EXTRA_FRAGMENT_INFO)).url);

        // A tap on the panel itself hides it again.
        panel.performClick();
        assertFalse(panel.isShown());
    }

    @Test
    public void backStepsThroughWebHistoryBeforeClosing() {
        openLoaded();
        // Two history entries: the first back press returns to URL and keeps the screen open, and
        // the second, with no history left, finishes the activity.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory("https://m.example.com/train/list.html");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(URL, hy.getUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startStopAndActivityResultsReachStatusListeners() {
        openLoaded();
        final List<String> seen = new ArrayList<>();
        ((HybridFragment) activity.getFragment()).registerActivityStatusListener(new HyStatusListener() {
            @Override
            public void onShow() {
                seen.add("show");
            }

            @Override
            public void onHide() {
                seen.add("hide");
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("k"));
            }
        });
        // pause().stop() gives "hide" and restart().resume() gives "show". The container's own
        // listener pauses the WebView at the same point.
        controller.pause().stop();
        assertTrue(shadowOf(web).wasOnPauseCalled()); // the container's own listener
        controller.restart().resume();
        Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.example.com/login"));
        // The result goes to the fragment's request code 7. RESULT_OK is -1, which gives the
        // string "result 7 -1 v".
        activity.getFragment().startActivityForResult(login, 7);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        assertEquals("[hide, show, result 7 -1 v]", seen.toString());
    }

    @Test
    public void destroyStopsTheLoadingViewAndDestroysTheWebView() {
        openLoaded();
        // onPageStarted brings the loading view back over the page, so its animation can be
        // observed.
        shadowOf(web).getWebViewClient().onPageStarted(web, URL, null);
        LoadingView loading = hy.findViewById(
                activity.getResources().getIdentifier("pub_hy_lv_loading", "id", activity.getPackageName()));
        assertTrue(loading.isShown());
        // Child 0 is rotated on a timer and child 1 runs a frame animation, so 200 ms of looper
        // time must change the rotation.
        View city = loading.getChildAt(0);
        AnimationDrawable camel = (AnimationDrawable) loading.getChildAt(1).getBackground();
        assertTrue(camel.isRunning());
        float angle = city.getRotation();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNotEquals(angle, city.getRotation(), 0f);

        // After destroy, the same 200 ms leaves the rotation unchanged, so the timer has been
        // stopped.
        controller.pause().stop().destroy();
        angle = city.getRotation();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(angle, city.getRotation(), 0f);
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Any throwable logged under the fragment's tag fails the test and shows its message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HybridFragment")) {
            assertNull(item.msg, item.throwable); // the reflective stops found their members
        }
    }
}
