package com.lantalio.atom.train.common.utils.dispatcher;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.lantalio.atom.train.activity.TrainActivity;
import com.lantalio.atom.train.activity.TrainTransparentActivity;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.OnActivityResultListener;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;
import com.lantalio.atom.train.module.calendar.CalendarFragment;
import com.lantalio.atom.train.module.other.HybridFragment;
import com.lantalio.atom.train.module.rob_ticket.RobTicketFilterFragment;
import com.lantalio.atom.train.module.rob_ticket.RobTicketSeatFilterFragment;
import com.lantalio.atom.train.module.suggestion.StationSuggestionFragment;
import com.lantalio.core.basectx.SchemeDispatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面路由：表中的页面名打开本模块的页面，其他页面名属于宿主，以scheme发出
 */
public class VDNSDispatcher {
    /** back发出的关闭事件，数据为目标页面容器的序号 */
    public static final String EVENT_BACK = "VDNSDispatcher_back";

    private static final Map<String, Class<? extends TrainBaseFragment>> sPages =
            new HashMap<String, Class<? extends TrainBaseFragment>>();

    static {
        // native pages, added as each joins the build
        sPages.put("robTicketFilter", RobTicketFilterFragment.class);
        sPages.put("robTicketSeatFilter", RobTicketSeatFilterFragment.class);
        sPages.put("stationSuggestion", StationSuggestionFragment.class);
        sPages.put("calendar", CalendarFragment.class);
        sPages.put("test_hy", HybridFragment.class);
    }

    public static Class<? extends TrainBaseFragment> getPageClass(String page) {
        return sPages.get(page);
    }

    public static void open(TrainBaseFragment from, String page) {
        open(from, page, (Object) null, 0, null, TrainActivity.class);
    }

    public static void open(TrainBaseFragment from, String page, BaseFragmentInfo info) {
        open(from, page, info, 0, null, TrainActivity.class);
    }

    public static void open(TrainBaseFragment from, String page, BaseFragmentInfo info, int requestCode,
                            OnActivityResultListener listener) {
        open(from, page, info, requestCode, listener, TrainActivity.class);
    }

    public static void openTransparent(TrainBaseFragment from, String page, BaseFragmentInfo info, int requestCode,
                                       OnActivityResultListener listener) {
        open(from, page, info, requestCode, listener, TrainTransparentActivity.class);
    }

    private static void open(TrainBaseFragment from, String page, Object info, int requestCode,
                             OnActivityResultListener listener, Class<? extends Activity> host) {
        Class<? extends TrainBaseFragment> cls = sPages.get(page);
        if (cls == null) {
            String url = WebViewUtil.RAILWAY_SCHEME + page;
            if (info != null) {
                try {
                    url += "?param=" + URLEncoder.encode(JSON.toJSONString(info), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (listener != null) {
                from.sendSchemeForResult(url, requestCode, null, listener);
            } else {
                SchemeDispatcher.sendScheme(from, url);
            }
            return;
        }
        Intent intent = new Intent(from.getActivity(), host);
        intent.putExtra(TrainActivity.EXTRA_FRAGMENT_CLASS, cls.getName());
        intent.putExtra(TrainActivity.EXTRA_FRAGMENT_INFO, (BaseFragmentInfo) info);
        if (listener != null) {
            from.startActivityForResult(intent, requestCode, listener);
        } else {
            from.startActivity(intent);
        }
    }

    /** 回到page：它在本任务中打开着时关闭其上的页面，否则打开它 */
    public static void back(TrainBaseFragment from, String page) {
        Class<? extends TrainBaseFragment> cls = sPages.get(page);
        TrainActivity target = cls == null ? null : TrainActivity.findOpened(cls);
        if (target == null) {
            open(from, page);
        } else {
            EventManager.getInstance().publish(EVENT_BACK, target.getSeq());
        }
    }
}
