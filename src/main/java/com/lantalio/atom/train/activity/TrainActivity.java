/*
 * Hosts a single fragment page in a plain FrameLayout container. The intent names the fragment
 * class and carries a serializable info object, which is handed to the fragment as its arguments.
 * Without a class in the intent, the page registered under the default name is looked up through
 * VDNSDispatcher, and the activity finishes if there is none. Every live instance sits in a static
 * list in creation order and gets an increasing sequence number; findOpened searches that list,
 * and fragments compare the numbers when they handle the back event. Back presses go to the hosted
 * fragment first.
 */
package com.lantalio.atom.train.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 承载一个页面（fragment）：intent给出页面类名与FragmentInfo，直接启动时打开抢票列表
 */
public class TrainActivity extends Activity {
    public static final String EXTRA_FRAGMENT_CLASS = "fragmentClass";
    public static final String EXTRA_FRAGMENT_INFO = "fragmentInfo";
    private static final String DEFAULT_PAGE = "robTicketList";

    /** 本进程中活着的页面，按打开顺序 */
    private static final List<TrainActivity> sOpened = new ArrayList<TrainActivity>();
    /**
     * Counter shared by all instances, so the first activity created gets 1, the next 2, and so
     * on.
     */
    private static int sNextSeq;

    private final int mSeq = ++sNextSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sOpened.add(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.atom_train_fragment_container);
        setContentView(container);
        // After a restore the fragment manager re-creates the fragment into the same container id
        // itself, so adding one here would give a second copy.
        if (savedInstanceState != null) {
            return;
        }
        String className = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        if (className == null) {
            Class<?> defaultPage = VDNSDispatcher.getPageClass(DEFAULT_PAGE);
            className = defaultPage == null ? null : defaultPage.getName();
        }
        if (className == null) {
            finish();
            return;
        }
        Bundle args = new Bundle();
        // The info object is passed through as it is, so the fragment receives null when the
        // intent carries none.
        args.putSerializable(EXTRA_FRAGMENT_INFO, getIntent().getSerializableExtra(EXTRA_FRAGMENT_INFO));
        Fragment fragment = Fragment.instantiate(this, className, args);
        // commitNow adds the fragment synchronously, so getFragment already finds it once onCreate
        // returns.
        getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
    }

    @Override
    protected void onDestroy() {
        sOpened.remove(this);
        super.onDestroy();
    }

    public TrainBaseFragment getFragment() {
        return (TrainBaseFragment) getFragmentManager().findFragmentById(R.id.atom_train_fragment_container);
    }

    public int getSeq() {
        return mSeq;
    }

    /** 本任务中打开的最后一个该类页面，没有时为null */
    public static TrainActivity findOpened(Class<?> fragmentClass) {
        // Searches from the newest entry down and skips activities that are finishing, so the most
        // recently opened live page of that class wins.
        for (int i = sOpened.size() - 1; i >= 0; i--) {
            TrainActivity activity = sOpened.get(i);
            if (!activity.isFinishing() && fragmentClass.isInstance(activity.getFragment())) {
                return activity;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        TrainBaseFragment fragment = getFragment();
        // A missing fragment, or a true return, lets the default handling finish the activity;
        // false means the fragment consumed the key.
        if (fragment == null || fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
