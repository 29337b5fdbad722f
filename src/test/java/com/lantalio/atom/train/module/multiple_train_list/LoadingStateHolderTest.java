/*
 * Tests LoadingStateHolder through a minimal subclass hosted on a TrainActivity page. Each
 * PageState shows one child page of the root frame, with the fifth child shown together with the
 * second state's page, and the retry and no-data buttons call back into the subclass. visible()
 * encodes the children's visibility as a string of 1s and 0s in child order.
 */
package com.lantalio.atom.train.module.multiple_train_list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingStateHolderTest {

    /**
     * A bare fragment so TrainActivity has a page to host.
     */
    public static class HostFragment extends TrainBaseFragment<BaseFragmentInfo> {
        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container) {
            return new FrameLayout(getActivity());
        }
    }

    /** A holder as its callers would write one. */
    static class ListHolder extends LoadingStateHolder<String> {
        final List<String> calls = new ArrayList<>();
        TextView success;

        ListHolder(TrainBaseFragment fragment) {
            super(fragment);
        }

        @Override
        public View initSuccessView() {
            success = new TextView(mFragment.getContext());
            return success;
        }

        @Override
        protected void onNetErrorClick() {
            calls.add("retry");
        }

        @Override
        protected void onNoDataClick(View v) {
            calls.add("noData");
        }

        @Override
        protected String getNoDataButtonText() {
            return "换个日期";
        }

        @Override
        protected String getNoDataDesc() {
            return "没有车次";
        }

        @Override
        public void refreshView() {
            // Reads mInfo, so setData must fill it before it calls refreshView, as the first test
            // checks.
            success.setText(mInfo);
        }
    }

    private ListHolder holder;
    private ViewGroup frame;

    @Before
    public void setUp() {
        Intent intent = new Intent().putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, HostFragment.class.getName());
        TrainActivity activity = Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
        holder = new ListHolder(activity.getFragment());
        // The root's children are the state pages; the tests index them by position.
        frame = (ViewGroup) holder.getRootView();
    }

    private String visible() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < frame.getChildCount(); i++) {
            sb.append(frame.getChildAt(i).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return sb.toString();
    }

    @Test
    public void showsOnePageAtATimeAndTheExtraLayoutWithTheNormalPage() {
        // Before any setState, only the first child is shown.
        assertEquals("10000", visible());
        // Indexed by ordinal: the second state shows children two and five, the third shows child
        // three and the fourth shows child four.
        String[] expected = {"10000", "01001", "00100", "00010"};
        for (PageState state : PageState.values()) {
            holder.setState(state);
            assertEquals(state.name(), expected[state.ordinal()], visible());
        }
        holder.setData("G1 北京南-上海虹桥");
        assertEquals("G1 北京南-上海虹桥", holder.success.getText().toString());
    }

    @Test
    public void retryAndNoDataPagesCallTheSubclass() {
        holder.setState(PageState.NET_ERROR);
        // Retry calls onNetErrorClick and returns to the first page.
        frame.findViewById(R.id.atom_train_bt_retry).performClick();
        assertEquals("10000", visible());

        holder.setState(PageState.NO_DATA);
        // The no-data page takes its button text and description from the subclass overrides.
        TextView button = frame.findViewById(R.id.atom_train_btn_no_data);
        assertEquals("换个日期", button.getText().toString());
        assertEquals("没有车次", ((TextView) frame.findViewById(R.id.atom_train_tv_no_data)).getText().toString());
        button.performClick();
        // Both clicks are recorded in the order they happened.
        assertEquals("[retry, noData]", holder.calls.toString());
    }
}
