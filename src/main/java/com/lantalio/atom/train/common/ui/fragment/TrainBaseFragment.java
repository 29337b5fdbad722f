/*
 * Base class for page fragments hosted by TrainActivity. onCreate takes the page's info object
 * from the arguments; when none came, it builds one of the type given in the subclass's generic
 * parameter. onCreateView puts the subclass content under an optional title bar and runs the
 * injector over the result. onActivityCreated then calls the subclass hooks, but only once that
 * view exists. The class also keeps result listeners per request code, closes pages above a target
 * when the back event is published, and finishes its activity with or without the transition
 * animation.
 */
package com.lantalio.atom.train.common.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.framework.utils.inject.Injector;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 页面基类。顺序：validateData()（false则关闭页面）→ 标题栏 + createView → 注入@From →
 * onActivityCreated() → initView() → refreshView()
 */
public abstract class TrainBaseFragment<T extends BaseFragmentInfo> extends Fragment
        implements EventManager.OnEventObserver {

    /**
     * Never null after onCreate, because a default instance replaces a missing one.
     */
    protected T mFragmentInfo;
    protected View mTitleBar;

    /**
     * Set only when onCreateView gets past validateData; isViewCreated tests it.
     */
    private View mRootView;
    /**
     * Listeners keyed by request code; each is removed when its result arrives or when its launch
     * fails.
     */
    private final SparseArray<OnActivityResultListener> mResultListeners = new SparseArray<OnActivityResultListener>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The cast is unchecked, so an info object of another type surfaces only where a subclass
        // uses the field as T.
        mFragmentInfo = args == null ? null : (T) args.getSerializable(TrainActivity.EXTRA_FRAGMENT_INFO);
        if (mFragmentInfo == null) {
            mFragmentInfo = newFragmentInfo();
        }
    }

    /** 未传参数时按本页面的FragmentInfo类型新建一个 */
    private T newFragmentInfo() {
        // Walks up from the concrete class: for a page declared as XPage extends
        // LoadingStateFragment<XInfo>, the first parameterized superclass gives XInfo.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                // A type variable, as in an intermediate generic base such as
                // LoadingStateFragment<T>, is skipped and the search goes on with the next
                // superclass.
                if (arg instanceof Class) {
                    try {
                        // The class needs an accessible no-argument constructor; if creating it
                        // fails, the search stops and a plain BaseFragmentInfo is used.
                        return (T) ((Class<?>) arg).newInstance();
                    } catch (ReflectiveOperationException e) {
                        break;
                    }
                }
            }
        }
        // Also reached when no superclass carries a concrete class as its first type argument.
        return (T) new BaseFragmentInfo();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rejected data finishes the activity and returns no view, which leaves mRootView null so
        // the later lifecycle steps skip their work.
        if (!validateData()) {
            finish();
            return null;
        }
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        if (hasTitleBar()) {
            mTitleBar = new LinearLayout(getActivity());
            mTitleBar.setBackgroundColor(Color.parseColor("#1BA9BA"));
            // The bar is 48dp converted to pixels; the content below gets zero height and weight
            // 1, so it fills the remaining space.
            root.addView(mTitleBar, ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dip2px(48));
        }
        View content = createView(inflater, root);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Injector.inject(this, root);
        // Assigned last, so isViewCreated turns true only after the whole view, injection
        // included, is built.
        mRootView = root;
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isViewCreated()) {
            return;
        }
        // onDestroy unregisters regardless; for a page that never registered there is nothing to
        // remove.
        if (hasRegist()) {
            EventManager.getInstance().regist(VDNSDispatcher.EVENT_BACK, this);
        }
        // Order matters: the subclass setup hook first, then initView to bind views, then
        // refreshView.
        onActivityCreated();
        initView();
        refreshView();
    }

    /** validateData()通过且页面已建立 */
    protected boolean isViewCreated() {
        return mRootView != null;
    }

    @Override
    public void onDestroy() {
        EventManager.getInstance().unregist(VDNSDispatcher.EVENT_BACK, this);
        super.onDestroy();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected boolean validateData() {
        return mFragmentInfo != null;
    }

    protected void onActivityCreated() {
    }

    protected void initView() {
    }

    protected void refreshView() {
    }

    /** 页面中的holder因用户操作改动了数据：页面按新数据刷新 */
    public void onHolderDataChanged() {
        // Holders call this to redraw the page; by default it only reruns refreshView.
        refreshView();
    }

    /** true时接收VDNSDispatcher.back的关闭事件 */
    protected boolean hasRegist() {
        return false;
    }

    protected boolean hasTitleBar() {
        return true;
    }

    protected boolean hasAnima() {
        return true;
    }

    /** 处理了事件返回true。基类处理VDNSDispatcher.back：目标页之上的页面关闭 */
    @Override
    public boolean onEventChanged(String group, String event, Object data) {
        // The cast runs only for the back event, whose data must be an Integer sequence from
        // getSeq: with target 3, pages 4 and 5 finish while 3 and lower stay.
        if (VDNSDispatcher.EVENT_BACK.equals(event) && getActivity() instanceof TrainActivity
                && ((TrainActivity) getActivity()).getSeq() > (Integer) data) {
            finish();
            return true;
        }
        return false;
    }

    /** 返回键：true时关闭页面 */
    public boolean onBackPressed() {
        return true;
    }

    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            // A zero-animation override right after finish suppresses the exit transition.
            if (!hasAnima()) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public void setTitleBar(String title, boolean showBack, View... rights) {
        // Pages whose hasTitleBar returns false have no bar, so this does nothing for them; on
        // other pages each call rebuilds the bar from scratch.
        if (!(mTitleBar instanceof LinearLayout)) {
            return;
        }
        LinearLayout bar = (LinearLayout) mTitleBar;
        bar.removeAllViews();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIUtil.dip2px(12);
        if (showBack) {
            TextView back = new TextView(getActivity());
            back.setText("返回");
            back.setTextColor(Color.WHITE);
            back.setTextSize(16);
            back.setPadding(padding, 0, padding, 0);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the activity's onBackPressed, so the fragment's own
                    // onBackPressed still decides whether the page closes.
                    getActivity().onBackPressed();
                }
            });
            bar.addView(back);
        }
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        // padding is dip2px(12); without a back label the title takes it as its own left padding,
        // so the text does not touch the edge.
        titleView.setPadding(showBack ? 0 : padding, 0, 0, 0);
        // Zero width with weight 1 lets the title take all the room left after the back label and
        // before the right-hand views, which are appended in the order given.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (View right : rights) {
            bar.addView(right);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode, OnActivityResultListener listener) {
        // Stored before the launch so the result can find it; a second launch with the same
        // request code replaces a listener that is still waiting.
        mResultListeners.put(requestCode, listener);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // The listener is dropped and a short toast is shown, so no callback ever fires for
            // that request.
            mResultListeners.remove(requestCode);
            UIUtil.showShortToast("无法打开页面");
        }
    }

    public void sendSchemeForResult(String url, int requestCode, Bundle extras, OnActivityResultListener listener) {
        startActivityForResult(SchemeDispatcher.createIntent(url, extras), requestCode, listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each listener fires at most once; a result for a code with no listener gets no further
        // handling here.
        OnActivityResultListener listener = mResultListeners.get(requestCode);
        if (listener != null) {
            mResultListeners.remove(requestCode);
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** 带结果关闭页面 */
    public void backForResult(int resultCode, Bundle data) {
        Activity activity = getActivity();
        if (activity != null) {
            // An empty intent is still set when data is null, so the caller receives a result
            // intent either way.
            Intent intent = new Intent();
            if (data != null) {
                intent.putExtras(data);
            }
            activity.setResult(resultCode, intent);
        }
        // Called even without an activity, in which case finish does nothing.
        finish();
    }
}
