/*
 * Checks under Robolectric how TrainActivity and VDNSDispatcher route pages. A host page name
 * leaves as a view intent on the railway scheme with the info as JSON in a param query. A native
 * page opens in TrainTransparentActivity and passes its result back to a listener. Back to a named
 * page finishes the registered activities above it, or opens it by scheme when no open page has
 * that name, and the back key defers to the page.
 */
package com.lantalio.atom.train.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;
import com.lantalio.atom.train.module.other.HybridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrainActivityTest {

    /** A page that registers for VDNSDispatcher.back and may refuse the back key. */
    public static class Page extends TrainBaseFragment<BaseFragmentInfo> {
        /**
         * Static and shared across tests; backKeyAsksThePage sets it back to true before it ends.
         */
        static boolean closeOnBack = true;

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container) {
            return new FrameLayout(getActivity());
        }

        @Override
        protected boolean hasRegist() {
            // Opting in is what lets back finish this page's activity when the target lies beneath
            // it.
            return true;
        }

        @Override
        public boolean onBackPressed() {
            return closeOnBack;
        }
    }

    private static TrainActivity launch(Class<?> page, BaseFragmentInfo info) {
        // The page class travels by name and the info as a serializable extra, the two extras
        // TrainActivity reads.
        Intent intent = new Intent().putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, page.getName())
                .putExtra(TrainActivity.EXTRA_FRAGMENT_INFO, info);
        return Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
    }

    @Test
    public void hostPagesGoOutAsSchemesWithTheirInfoAsJson() {
        TrainActivity activity = launch(Page.class, null);
        BaseFragmentInfo info = new BaseFragmentInfo();
        info.backVCName = "main";
        // orderList is not opened in the app here, so it is expected to leave as a scheme URI.
        VDNSDispatcher.open(activity.getFragment(), "orderList", info);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "orderList", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        // The expected JSON holds only backVCName, so fields left null are absent from it.
        assertEquals("{\"backVCName\":\"main\"}", uri.getQueryParameter("param"));
    }

    @Test
    public void nativePageOpensInTrainActivityAndItsResultReachesTheListener() {
        TrainActivity activity = launch(Page.class, null);
        HybridFragment.FragmentInfo info = new HybridFragment.FragmentInfo();
        info.url = "http://page.example/";
        final List<String> results = new ArrayList<>();
        // Started for result with request code 7; the listener is kept until that result returns.
        VDNSDispatcher.openTransparent(activity.getFragment(), "test_hy", info, 7,
                (requestCode, resultCode, data) -> results.add(requestCode + ":" + resultCode + ":" + data.getStringExtra("k")));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TrainTransparentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HybridFragment.class.getName(), started.getStringExtra(TrainActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals(info.url, ((HybridFragment.FragmentInfo) started.getSerializableExtra(TrainActivity.EXTRA_FRAGMENT_INFO)).url);

        // RESULT_OK is -1, hence 7:-1:v in the recorded line.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        assertEquals("[7:-1:v]", results.toString());
    }

    @Test
    public void backClosesTheRegisteredPagesAboveAnOpenPageElseOpensIt() {
        HybridFragment.FragmentInfo info = new HybridFragment.FragmentInfo();
        info.url = "http://page.example/";
        // Three stacked activities: the hybrid target at the bottom, then two registered pages.
        TrainActivity target = launch(HybridFragment.class, info);
        TrainActivity above = launch(Page.class, null);
        TrainActivity top = launch(Page.class, null);

        // test_hy names the HybridFragment page, as the previous test shows, so the two pages
        // above it finish and it stays.
        VDNSDispatcher.back(top.getFragment(), "test_hy");
        assertTrue(above.isFinishing());
        assertTrue(top.isFinishing());
        assertFalse(target.isFinishing());

        TrainActivity other = launch(Page.class, null);
        // No open page answers to main, so back opens it by scheme and the current page stays.
        VDNSDispatcher.back(other.getFragment(), "main");
        assertEquals(WebViewUtil.RAILWAY_SCHEME + "main", shadowOf(other).getNextStartedActivity().getDataString());
        assertFalse(other.isFinishing());
    }

    @Test
    public void backKeyAsksThePage() {
        // With onBackPressed returning false the activity stays; once it returns true the same key
        // finishes it.
        Page.closeOnBack = false;
        TrainActivity activity = launch(Page.class, null);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Page.closeOnBack = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
