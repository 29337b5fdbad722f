/*
 * Exercises WebViewUtil under Robolectric: the WebViewClient installed by configWebView, which
 * hands each URL to a callback and shows, hides or resizes the view; the SSL error decision; the
 * notice banner built from WebViewInfo; and the scheme intents that open URLs in the in-app
 * browser. Started intents are read back through the activity built in setUp.
 */
package com.lantalio.atom.train.common.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.protocol.model.WebViewInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static class RecordingHandler extends SslErrorHandler {
        /**
         * Appends rather than sets, so a handler answered twice would show both words.
         */
        String answer = "";

        @Override
        public void proceed() {
            answer += "proceed";
        }

        @Override
        public void cancel() {
            answer += "cancel";
        }
    }

    @Test
    public void configWebViewCatchesUrlsAndShowsOrHidesTheView() {
        final List<String> caught = new ArrayList<>();
        // List.add always returns true, so the callback's answer depends only on the catch:
        // prefix, and the client passes that answer back.
        WebView webView = WebViewUtil.configWebView(new WebView(activity), url -> caught.add(url) && url.startsWith("catch:"));
        webView.setLayoutParams(new ViewGroup.LayoutParams(100, 10));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "catch:me"));
        // A caught URL keeps the view visible.
        assertEquals(View.VISIBLE, webView.getVisibility());

        client.shouldOverrideUrlLoading(webView, "http://other.example/");
        // Any other page load hides the view.
        assertEquals(View.GONE, webView.getVisibility());

        // SCHEME_DISPLAY plus a number shows the view at that height in dp, here 35 through
        // dip2px; the callback still receives the URL, as the recorded list shows.
        client.shouldOverrideUrlLoading(webView, WebViewUtil.SCHEME_DISPLAY + "35");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(UIUtil.dip2px(35), webView.getLayoutParams().height);
        assertEquals("[catch:me, http://other.example/, webviewjscallback://ready35]", caught.toString());

        // An HTTP error hides the view; null request and response are accepted here.
        client.onReceivedHttpError(webView, null, null);
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void sslErrorsAreCancelledWhateverTheStoredUrl() {
        // Each row is the stored handlerSslError value and the expected answer; null means the key
        // is removed first.
        String[][] cases = {{null, "cancel"}, {"https://other.example/", "cancel"}, {"https://kyfw.12306.cn/", "cancel"}};
        for (String[] c : cases) {
            if (c[0] == null) {
                StoreManager.getInstance().remove("handlerSslError");
            } else {
                StoreManager.getInstance().put("handlerSslError", c[0]);
            }
            RecordingHandler handler = new RecordingHandler();
            // Every row expects cancel, so the stored value does not change the decision.
            WebViewUtil.handlerSslError(null, handler, null);
            assertEquals(c[0], c[1], handler.answer);
        }
    }

    @Test
    public void noticeWebViewLoadsSrcAndOpensToUrlOnClick() throws Exception {
        LinearLayout notice = new LinearLayout(activity);
        // Starts hidden so the test sees showNoticeWebView make it visible.
        notice.setVisibility(View.GONE);
        WebViewInfo info = new WebViewInfo();
        info.hight = 40;
        info.srcUrl = "http://notice.example/src";
        info.toUrl = "http://notice.example/to";
        WebViewUtil.showNoticeWebView(notice, info);

        assertEquals(View.VISIBLE, notice.getVisibility());
        // The web view is expected as the container's first child.
        WebView webView = (WebView) notice.getChildAt(0);
        assertEquals(UIUtil.dip2px(40), webView.getLayoutParams().height);
        assertEquals(info.srcUrl, shadowOf(webView).getLastLoadedUrl());

        // The click goes to the container, not the web view, and opens toUrl through a nativeJs
        // path whose params carry it as JSON.
        notice.performClick();
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/get/nativeJs", uri.getPath());
        assertEquals("{\"url\":\"http://notice.example/to\"}", uri.getQueryParameter("params"));
    }

    @Test
    public void browserUrlsCarryTheirParamsEncoded() {
        // The & inside the target URL must be encoded in the URI, or getQueryParameter would cut
        // params off at it.
        WebViewUtil.getWebview("http://a.example/?x=1&y=2", true);
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("{\"isHideMenuButton\":true,\"url\":\"http://a.example/?x=1&y=2\"}", uri.getQueryParameter("params"));

        WebViewUtil.postWebView("http://a.example/post", "k=v&w=1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("/post/default", intent.getData().getPath());
        assertEquals("{\"query\":\"k=v&w=1\",\"url\":\"http://a.example/post\"}", intent.getData().getQueryParameter("params"));
        // The default of true makes a missing extra fail the test, so postWebView must set
        // isCheckHost to false itself.
        assertFalse(intent.getBooleanExtra("isCheckHost", true));
    }
}
