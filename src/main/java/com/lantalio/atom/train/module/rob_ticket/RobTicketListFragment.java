/*
 * Lists the user's cloud ticket-grabbing orders, with pull-to-refresh, paged load-more and a
 * button that starts a new grabbing task. refreshTitle reads the account name from
 * HyBridgeManager, and startRequest sends it as a filter on RobOrderListProtocol. A successful
 * response replaces the shared orders list, or appends to it when loading more. refreshList then
 * either builds the adapters once or updates them. onResume reloads the first page unless the
 * loading page is shown. The start button opens the order-fill page only when the latest
 * response's robSwitch is set.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.manager.LocationManager;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.LoadingStateFragment;
import com.lantalio.atom.train.common.ui.view.ItemRightBadge;
import com.lantalio.atom.train.common.utils.ArrayUtil;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.module.order_detail.OrderDetailFragment;
import com.lantalio.atom.train.protocol.ProtocolCallback;
import com.lantalio.atom.train.protocol.RobOrderListProtocol;
import com.lantalio.framework.adapterwrapper.LoadMoreAdapter;
import com.lantalio.framework.adapterwrapper.LoadState;
import com.lantalio.framework.adapterwrapper.OnLoadMoreListener;
import com.lantalio.framework.utils.inject.From;

import java.util.ArrayList;
import java.util.List;

/**
 * 云抢票订单列表
 */
public class RobTicketListFragment extends LoadingStateFragment<BaseFragmentInfo> implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, OnLoadMoreListener, RobTicketAdapter.OnOrderClickListener {

    /**
     * Empty means no account is known, and the request is then sent without user12306Name.
     */
    private String mUser12306Account = "";

    @From(R.id.atom_train_bt_rob_ticket_start)
    private Button bt_rob_ticket_start;
    @From(R.id.atom_train_lv_cloud_rob_ticket)
    private PullToRefreshListView lv_cloud_rob_ticket;

    /**
     * The same list instance is passed to RobTicketAdapter; it is cleared on refresh, appended on
     * load-more, and its size sets the next page index.
     */
    private List<RobOrderListProtocol.Result.Order> orders = new ArrayList<RobOrderListProtocol.Result.Order>();
    private RobTicketAdapter mAdapter;
    private LoadMoreAdapter mLoadMoreAdapter;

    /**
     * A default object lets onClick read robSwitch before any response arrives; each successful
     * response replaces it.
     */
    private RobOrderListProtocol.Result.CloudRobTicketData mCloudRobTicketData = new RobOrderListProtocol.Result.CloudRobTicketData();

    @Override
    protected View createSuccessView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.atom_train_cloud_rob_ticket_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the request so that the account filter is current.
        refreshTitle();
        // Reloads on every resume unless the loading page is showing, so orders changed on
        // other pages show up here.
        if (getState() != STATE_LOADING) {
            lv_cloud_rob_ticket.setRefreshing();
            startRequest(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initView() {
        // Builds the title bar's right item, which opens the order-search page.
        ItemRightBadge itemRight = new ItemRightBadge(getContext());
        itemRight.setTextTypeItem("查找订单");
        itemRight.setTextSize(16);
        itemRight.hideBadgeView();
        itemRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                QASMDispatcher.dispatchVirtualMethod(this, v,
                        "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
                VDNSDispatcher.open(RobTicketListFragment.this, "pageFindOrder");
            }
        });
        // The item gets 10dp side padding and a fixed width of 100dp.
        int padding = UIUtil.dip2px(10);
        itemRight.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(UIUtil.dip2px(100),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemRight.setLayoutParams(ll);
        setTitleBar("抢票", true, itemRight);

        lv_cloud_rob_ticket.setOnRefreshListener(this);
        bt_rob_ticket_start.setOnClickListener(this);
        // Location is started here so that onClick can read a departure city later.
        LocationManager.getInstance().startLocation();
    }

    @Override
    protected View createNoDataView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.atom_train_cloud_rob_ticket_empty, null);
        // The empty page has its own start button, handled by the same onClick case as the list
        // page's button.
        view.findViewById(R.id.bt_rob_ticket_start2).setOnClickListener(this);
        return view;
    }

    @Override
    protected void refreshView() {
        refreshTitle();
        // The list is rebuilt only in the content state, which the request callback sets.
        if (getState() == STATE_CONTENT)
            refreshList();
    }

    private void refreshTitle() {
        HyBridgeManager.Account account = HyBridgeManager.getInstance().getAccount();

        if (account != null && !TextUtils.isEmpty(account.name)) {
            mUser12306Account = account.name;
        } else {
            mUser12306Account = "";
        }
    }

    private void refreshList() {
        if (ArrayUtil.isEmpty(orders)) {
            // An empty list shows the no-data page, the same page used for a nonzero result code.
            setViewShown(STATE_NO_DATA);
        } else {
            // The first non-empty result creates both adapters; later results reuse them and only
            // update the data and the total count.
            if (mAdapter == null) {
                mAdapter = new RobTicketAdapter(this, orders);
                mAdapter.setOnOrderClickListener(this);
                // LoadMoreAdapter wraps the order adapter and receives the server's tcount as the
                // total count.
                mLoadMoreAdapter = new LoadMoreAdapter(getActivity(), mAdapter, mCloudRobTicketData.tcount);
                mLoadMoreAdapter.setOnLoadMoreListener(this);
                lv_cloud_rob_ticket.setAdapter(mLoadMoreAdapter);
            } else {
                mAdapter.setData(orders);
                mLoadMoreAdapter.setTotalCount(mCloudRobTicketData.tcount);
            }
        }
    }

    @Override
    protected void startRequest() {
        // The request below starts at once without waiting for this callback, and the callback
        // does nothing with its result.
        HyBridgeManager.getInstance().getUserData(this, new HyBridgeManager.Callback() {
            @Override
            public void onResult(JSONObject result) {

            }
        });
        startRequest(false);
    }

    private void startRequest(final boolean loadMore) {
        RobOrderListProtocol protocol = new RobOrderListProtocol();
        if (!TextUtils.isEmpty(mUser12306Account)) {
            protocol.getParam().user12306Name = mUser12306Account;
        }
        if (loadMore) {
            // Integer division gives the next page: if pageSize were 20 with 40 orders loaded,
            // pageIndex becomes 2; with 45 loaded it is still 2.
            protocol.getParam().pageIndex = orders.size() / protocol.getParam().pageSize;
        }
        protocol.request(this, new ProtocolCallback<RobOrderListProtocol>() {
            @Override
            public void onSuccess(RobOrderListProtocol protocol) {
                // Both callbacks stop the pull-to-refresh indicator first, whatever the outcome.
                lv_cloud_rob_ticket.onRefreshComplete();

                // A nonzero result code marks only the footer as failed on load-more, as an
                // error does, and shows the no-data page otherwise.
                if (protocol.getResultCode() == 0) {
                    // Replaced on every success, load-more included, so tcount and robSwitch
                    // always come from the latest page.
                    mCloudRobTicketData = protocol.getResult().data;
                    // Content is shown before refreshList, which may still switch to the no-data
                    // page if the list is empty.
                    setViewShown(STATE_CONTENT);
                    if (!loadMore) {
                        // A refresh drops the old orders so the first page replaces them;
                        // load-more keeps them and appends.
                        orders.clear();
                    }
                    orders.addAll(mCloudRobTicketData.orders);
                    refreshList();
                } else if (loadMore && mLoadMoreAdapter != null) {
                    mLoadMoreAdapter.setState(LoadState.FAILED);
                } else {
                    setViewShown(STATE_NO_DATA);
                }
            }

            @Override
            public void onError(RobOrderListProtocol protocol) {
                lv_cloud_rob_ticket.onRefreshComplete();
                // A failed load-more marks only the footer as failed and keeps the loaded list;
                // other failures switch to the network-error page.
                if (loadMore && mLoadMoreAdapter != null) {
                    mLoadMoreAdapter.setState(LoadState.FAILED);
                } else {
                    setViewShown(STATE_NET_ERROR);
                }
            }
        });
    }

    @Override
    protected void onNetFailClick() {
        startRequest(false);
    }

    @Override
    public void onOrderClick(RobOrderListProtocol.Result.Order order) {
        OrderDetailFragment.FragmentInfo info = new OrderDetailFragment.FragmentInfo();
        // Only the order number and the contact phone are passed to the detail page.
        info.orderNo = order.orderNo;
        info.contactPhone = order.contactPhone;
        VDNSDispatcher.open(this, "orderDetail", info);
    }

    @Override
    public void onClick(View v) {
        QASMDispatcher.dispatchVirtualMethod(this, v,
                "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
        switch (v.getId()) {
        case R.id.atom_train_bt_rob_ticket_start:
        case R.id.bt_rob_ticket_start2:
            // robSwitch comes from the last successful response; when it is not set, only a notice
            // dialog is shown.
            if (mCloudRobTicketData.robSwitch) {
                RobTicketOrderFillFragment.FragmentInfo entryInfo = new RobTicketOrderFillFragment.FragmentInfo();
                String dep = LocationManager.getInstance().getLocation();
                // When LocationManager's isLocationDes check holds for the located city, the
                // departure is set to "北京" instead.
                if (LocationManager.getInstance().isLocationDes(dep)) {
                    dep = "北京";
                }
                entryInfo.dep = dep;
                VDNSDispatcher.open(this, "robTicketOrderFill", entryInfo);
            } else {
                DialogUtil.showDialog(this, "提示", "暂时无法建立云抢票任务", "确定", null, true);
            }
            break;
        }
    }

    @Override
    public void onLoad(AdapterView<?> adapterView) {
        // Load-more requests the page after the orders already held.
        startRequest(true);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads from the first page and replaces the list.
        startRequest(false);
    }
}
