/*
 * Drives the order form for a ticket-grabbing task: the user sets route, date, train types, train
 * numbers and seats, adds passengers, contact, insurance and extras, then submits one order that
 * covers several candidate trains. validateData seeds the shared RobTicketFilter from the incoming
 * FragmentInfo and decides whether the form may open. startRequest then runs requestSearchStation,
 * which rebuilds the filter from the station search, and requestBooking, which loads booking data
 * for the first selected train. Each path ends in refreshView, which pushes the shared state
 * (filter selections, booking data, passenger count, computed prices) into the section holders.
 * Pickers opened through VDNSDispatcher report back through result listeners that update the
 * filter and rerun search, booking or refresh. submitCloudRobTask validates the form, builds the
 * save request and sends each server result code to payment, a dialog or navigation.
 */
package com.lantalio.atom.train.module.rob_ticket;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.helper.ActFragHelper;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.LoadingStateFragment;
import com.lantalio.atom.train.common.ui.fragment.OnActivityResultListener;
import com.lantalio.atom.train.common.ui.view.ItemRightBadge;
import com.lantalio.atom.train.common.utils.AnimationUtils;
import com.lantalio.atom.train.common.utils.ArrayUtil;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.common.utils.CheckUtil;
import com.lantalio.atom.train.common.utils.JsonUtil;
import com.lantalio.atom.train.common.utils.StringUtil;
import com.lantalio.atom.train.common.utils.TagUtil;
import com.lantalio.atom.train.common.utils.UserActionUtil;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.FragmentUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.module.calendar.CalendarFragment;
import com.lantalio.atom.train.module.contact.ContactHolder;
import com.lantalio.atom.train.module.faq.FaqFragment;
import com.lantalio.atom.train.module.insurance.InsuranceHolder;
import com.lantalio.atom.train.module.monitor.Monitor;
import com.lantalio.atom.train.module.monitor.MonitorService;
import com.lantalio.atom.train.module.order_detail.OrderDetailFragment;
import com.lantalio.atom.train.module.order_fill.AutoOrderFillUtil;
import com.lantalio.atom.train.module.order_fill.OrderFillFragment;
import com.lantalio.atom.train.module.ota.model.FlightTransLine;
import com.lantalio.atom.train.module.other.NonWorkingFragment;
import com.lantalio.atom.train.module.other.PriceDetailHolder;
import com.lantalio.atom.train.module.passenger.PassengerHolder;
import com.lantalio.atom.train.module.pay.RailwayPayController;
import com.lantalio.atom.train.module.redpackage.RedpackageHolder;
import com.lantalio.atom.train.module.suggestion.StationSuggestionFragment;
import com.lantalio.atom.train.module.tied_sale.TiedSaleHolder;
import com.lantalio.atom.train.module.tiein.TieinHolder;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol;
import com.lantalio.atom.train.protocol.ProtocolCallback;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol;
import com.lantalio.atom.train.protocol.TrainOrderSaveProtocol;
import com.lantalio.atom.train.protocol.model.ContactInfo;
import com.lantalio.atom.train.protocol.model.PassengerInfo;
import com.lantalio.atom.train.protocol.model.ReceiverInfo;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.framework.utils.inject.From;
import com.lantalio.patch.util.BusinessUtils;
import com.lantalio.pay.outer.activity.CashierActivity;
import com.lantalio.tools.ArrayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click listener for the route, date, filter, price and submit views. Its
 * mutable fields are shared by the refresh, request and submit paths, so the order in which those
 * paths update them matters throughout.
 */
public class RobTicketOrderFillFragment
        extends LoadingStateFragment<RobTicketOrderFillFragment.FragmentInfo>
        implements View.OnClickListener {
    @From(R.id.atom_train_rob_view_dept_click)
    private View rob_view_dept_click;
    @From(R.id.atom_train_tv_rob_dep_station)
    private TextView tv_rob_dep_station;
    @From(R.id.atom_train_rob_view_arr_click)
    private View rob_view_arr_click;
    @From(R.id.atom_train_tv_rob_arr_station)
    private TextView tv_rob_arr_station;
    @From(R.id.atom_train_rob_view_swap_click)
    private View rob_view_swap_click;
    @From(R.id.atom_train_rob_btn_swap)
    private Button rob_btn_swap;
    @From(R.id.atom_train_ll_rob_dep_date)
    private LinearLayout ll_rob_dep_date;
    @From(R.id.atom_train_tv_rob_dep_date)
    private TextView tv_rob_dep_date;
    @From(R.id.atom_train_ll_rob_train_type)
    private LinearLayout ll_rob_train_type;
    @From(R.id.atom_train_tv_rob_train_type)
    private TextView tv_rob_train_type;
    @From(R.id.atom_train_ll_rob_train_no)
    private LinearLayout ll_rob_train_no;
    @From(R.id.atom_train_tv_rob_train_no)
    private TextView tv_rob_train_no;
    @From(R.id.atom_train_ll_rob_pre_seat)
    private LinearLayout ll_rob_pre_seat;
    @From(R.id.atom_train_tv_rob_precedence_seat)
    private TextView tv_rob_precedence_seat;

    //contact
    @From(R.id.atom_train_rob_fl_contact_layout)
    private FrameLayout fl_contact_layout;
    /**
     * Created in initContact. refreshContact fills it from the auto-fill contact, the first
     * passenger and the current ticket price, and submit reads the contact's name and phone from
     * it.
     */
    private ContactHolder mContactHolder;

    //passenger
    @From(R.id.atom_train_rob_fl_passenger_layout)
    private FrameLayout fl_passenger_layout;
    /**
     * Created in initPassenger with a cap of five passengers. Its passenger list supplies the
     * counts used by the price, insurance, tied-sale, tie-in and red-packet refreshes, so every
     * refresh after refreshPassenger depends on it.
     */
    private PassengerHolder mPassengerHolder;

    //deadline
    @From(R.id.atom_train_rob_fl_deadline)
    private FrameLayout rob_fl_deadline;
    /**
     * Receives a yyyyMMddHHmm departure stamp from refreshDeadLine, or an empty string when no
     * train is selected. Its end time is checked against server time in checkParam and sent as
     * robEndDate.
     */
    private RobTicketDeadlineHolder mDeadlineHolder;

    //tied sale
    @From(R.id.atom_train_fl_tied_sale)
    private FrameLayout rob_fl_tied_sale;
    /**
     * Shows the bundled items from the booking data. Its selected items and their price feed the
     * total, the price detail and the submitted bundlesBought list.
     */
    private TiedSaleHolder mTiedSaleHolder;

    //insurance Unified select module
    @From(R.id.atom_train_fl_insurance_type)
    private FrameLayout fl_insurance_type;
    /**
     * Holds the selected insurance, the receiver info and the isNeedOpen12306ListPage flag. Its
     * selected product's price is multiplied by the passenger holder's insurance count wherever
     * prices are computed.
     */
    private InsuranceHolder mInsuranceHolder;

    //insurance speed
    @From(R.id.atom_train_rob_fl_speed)
    private FrameLayout rob_fl_speed;
    /**
     * Only shown while the insurance section is visible. It gets the booking's insurance info and
     * defaultInsurance from refreshInsuranceSpeed.
     */
    private RobTicketInsuranceSpeedHolder mInsuranceSpeedHolder;

    //tiein
    @From(R.id.atom_train_fl_tiein)
    private FrameLayout rob_fl_tiein;
    /**
     * Tie-in products and data packages. The tie-in's productPrice and dataPackagePrice are copied
     * into mProductPrice and mDataPackagePrice by calculateOrderPrice.
     */
    private TieinHolder mTieinHolder;

    //red envelope
    @From(R.id.atom_train_orderFill_fl_redpackage)
    private FrameLayout fl_redpackage_layout;
    /**
     * Gets mOrderPrice and the passenger count on each refresh. Its discount is subtracted only in
     * the displayed total, and its checked packets go out as the order's coupon list.
     */
    private RedpackageHolder mRedpackageHolder;

    //price
    @From(R.id.atom_train_rl_order_price)
    private RelativeLayout rl_order_price;
    @From(R.id.atom_train_tv_order_price)
    private TextView atom_train_tv_order_price;
    @From(R.id.tv_price_label)
    private TextView tv_price_label;
    @From(R.id.atom_train_tv_order_price_label)
    private TextView tv_order_price_label;
    @From(R.id.atom_train_ic_tri)
    private TextView ic_tri;
    /**
     * The expandable price breakdown. It is toggled by onOrderPriceCilck and refilled by
     * refreshPrice on every refresh.
     */
    private PriceDetailHolder mPriceHolder;
    /**
     * Set by calculateOrderPrice as first-seat ticket times passengers, plus products, data
     * package and insurance, with no red-packet discount. A value of zero or less stops the price
     * detail from opening.
     */
    private double mOrderPrice;//order price
    /**
     * The highest price among all selected seats of all selected trains. The displayed total and
     * hiTicketPrice charge at this price.
     */
    private double mTicketHighPrice;//the highest ticket price
    /**
     * The price of the first selected seat of the first selected train. It stays 0 until
     * calculateOrderPrice finds that price.
     */
    private double mTicketPrice;//ticket price
    /**
     * mTicketHighPrice minus mTicketPrice. The price detail shows it as the option price.
     */
    private double mPriceSpread;//price spread
    /**
     * The tie-in products' price, which is charged once per passenger.
     */
    private double mProductPrice;//product price
    /**
     * The data package price, which is charged once per order rather than per passenger.
     */
    private double mDataPackagePrice;//data package price
    @From(R.id.atom_train_btn_submit)
    private Button btn_submit;

    /**
     * Replaced by an empty instance whenever a station search starts, and rebuilt from the search
     * result when it succeeds. Train and seat selections survive only through numberList and a
     * copied seat map taken just before the replacement.
     */
    private RobTicketFilter mRobFilter = new RobTicketFilter();//the item to be filtered
    /**
     * Replaced on each successful booking and reset to a new empty instance when booking fails.
     * Refresh code reads nested fields such as insuranceInfo, product, tickets and train from it.
     */
    private OrderBookingFromSearchProtocol.Result.OrderBookingData mOrderBookingData =
            new OrderBookingFromSearchProtocol.Result.OrderBookingData();// order detail data
    /**
     * Set from each save response. Payment, the dialog-button handling and the transfer-route
     * bookkeeping all read this result.
     */
    private TrainOrderSaveProtocol.Result.OrderSubmitData mOrderSubmitData =
            new TrainOrderSaveProtocol.Result.OrderSubmitData(); // order submit data
    /**
     * Assigned to the insurance holder's receiverInfo on every refresh of a visible insurance
     * section.
     */
    private ReceiverInfo mReceiverInfo = new ReceiverInfo();//express addressee

    /**
     * Handed to the contact, tie-in and insurance holders. This class never reassigns it.
     */
    private OrderBookingFromSearchProtocol.Result.Product mDataPackage = new OrderBookingFromSearchProtocol.Result.Product();
    /**
     * Set from the booking result's selected insurance product. It is also reapplied as the
     * selection when the user switches to no-account mode while a zero-price insurance is
     * selected.
     */
    public OrderBookingFromSearchProtocol.Result.InsuranceProduct defaultInsurance = new OrderBookingFromSearchProtocol.Result.InsuranceProduct();//the best insurance in default
    /**
     * Loaded in validateData and written back by saveAutoOrderFillInfo just before the order is
     * sent. refreshPassenger reads its passengers once, and refreshContact and refreshInsurance
     * read it only when their holders have no data yet.
     */
    private AutoOrderFillUtil.AutoOrderFillInfo mAutoOrderFillInfo = new AutoOrderFillUtil.AutoOrderFillInfo();//auto order fill info
    /**
     * Makes the saved passengers load only on the first refreshPassenger, so later refreshes keep
     * the user's edits.
     */
    private boolean mIsAutoOrderFilled = false;
    /**
     * Copied from the booking result whatever its code, and returned unchanged in the save request
     * as param.ext.
     */
    private String ext;
    /**
     * Key-value pairs gathered from server dialog buttons of type 0 and 2. They are attached to
     * the save request whenever the map is non-empty.
     */
    private Map<String, String> mReqThrough = new HashMap<String, String>();
    /**
     * Ticket ids allowed for student tickets, rebuilt from a comma-separated booking field on each
     * refresh. An empty list puts no seat limit on students.
     */
    private List<String> mStudentSeatLimit = new ArrayList<String>();//student seat limit
    /**
     * The student date-limit dialog text. It is empty when the departure date is allowed or when
     * the booking data gives no limit.
     */
    private String mStudentDateLimit = "";//student date limit

    /**
     * Caps how many train numbers the picker accepts. A value above 1 also adds a tip to the
     * picker.
     */
    private int maxTrainCount = 5;//max select train count,default be 5
    /**
     * Obtained in onActivityCreated. Its value goes out as param.innerCat and it records
     * payment-retry events.
     */
    private Monitor mMonitor;

    @From(R.id.atom_train_rob_fl_guidance)
    private FrameLayout atom_train_rob_fl_guidance;
    /**
     * While true, a successful initial booking does not open the train picker, because a tap on
     * the guidance overlay opens it instead.
     */
    private boolean isGuidancePageShow = false;
    /**
     * Seat names passed in by the caller. initSeatSelected consumes them once the seat prices are
     * known, then clears the list.
     */
    private List<String> seatList = new ArrayList<String>();//seat list,come from other vc
    /**
     * Train numbers passed in by the caller. requestSearchStation also uses this list to carry the
     * current selection across the filter's replacement.
     */
    private List<String> numberList = new ArrayList<String>();//train number list,come from other vc
    /**
     * The booking's preselected tie-in products, passed only to the user-action statistics on
     * submit.
     */
    private List<OrderBookingFromSearchProtocol.Result.ProductInfo> mDefaultProduct = new ArrayList<>();
    private List<OrderBookingFromSearchProtocol.Result.TiedSale> mDefaultTiedSale = new ArrayList<OrderBookingFromSearchProtocol.Result.TiedSale>();//default tied sale

    /**
     * Server switch that allows ordering without an account. It also lets the form open outside
     * working time in checkNonWorkSupport.
     */
    private boolean mRobNoAccountSwitch;//is support user choose no 12306 account
    /**
     * Server switch passed on to the insurance holder.
     */
    private boolean mBindInsuranceSwitch;//user bind buy insurance
    /**
     * Chooses the flow: when true, the passengers are sent as entered and no account credentials
     * are attached; when false, account credentials are required and passengers are checked
     * against the account's list.
     */
    private boolean mIsUserChooseNoAccount;//user chose no 12306 account

    @Override
    protected View createSuccessView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.atom_train_rob_ticket_order_fill_fragment, container, false);
    }

    @Override
    protected boolean hasRegist() {
        return true;
    }

    @Override
    protected void onActivityCreated() {
        super.onActivityCreated();
        // Registered here and unregistered in onDestroy. onEventChanged handles this event.
        EventManager.getInstance().regist("RobTicketWithNotAccountEvent", this);
        StoreManager.getInstance().remove("verify");
        // The callback ignores the returned user data.
        HyBridgeManager.getInstance().getUserData(this, new HyBridgeManager.Callback() {
            @Override
            public void onResult(JSONObject jsonObject) {
            }
        });
        initGuidancePage();
        // The monitor must exist before submit and payment, which read it and record to it.
        mMonitor = MonitorService.getInstance().getMonitor("innerCat");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.getInstance().unregist("RobTicketWithNotAccountEvent", this);
    }

    /**
     * Handles the no-account toggle: a null payload flips the current choice and a Boolean sets
     * it. Switching on restores defaultInsurance when the current pick costs nothing, empties the
     * passengers, refreshes, and reopens the passenger picker. It returns true whenever the
     * superclass or this event consumed the call, even when the toggle switched the mode off.
     */
    @Override
    public boolean onEventChanged(String group, String event, Object object) {
        if (super.onEventChanged(group, event, object))
            return true;

        if (event.equals("RobTicketWithNotAccountEvent")) {
            mIsUserChooseNoAccount = object == null ? !mIsUserChooseNoAccount : (Boolean) object;
            if (mIsUserChooseNoAccount) {
                if (mInsuranceHolder.getSelectedInsurance().price == 0) {
                    mInsuranceHolder.setSelectedInsurance(defaultInsurance);
                }
                mPassengerHolder.getData().passengers.clear();
                refreshView();
                mPassengerHolder.onAddPassengerClick();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs before the form opens. It normalises the incoming arguments, applies the pre-selections
     * to the filter and reads the server switches. Returning false opens the non-working page
     * instead of the form. The form opens when the user already chose no-account, when it is
     * working time, or when checkNonWorkSupport allows it.
     */
    @Override
    protected boolean validateData() {
        if (TextUtils.isEmpty(mFragmentInfo.dep)) {
            mFragmentInfo.dep = "北京";
        }
        if (!TextUtils.isEmpty(mFragmentInfo.seat)) {
            // The stripped name is what initSeatSelected later looks up in the train's seat-price
            // map.
            mFragmentInfo.seat = mFragmentInfo.seat.replace("下", "");
            seatList.add(mFragmentInfo.seat);
        }
        if (!TextUtils.isEmpty(mFragmentInfo.trainNumber)) {
            numberList.add(mFragmentInfo.trainNumber);
        }
        // These pre-selections are copied back into numberList by requestSearchStation before it
        // replaces the filter, so they carry through the first search.
        mRobFilter.selectTrainNos.addAll(numberList);
        mRobFilter.selectTrainSeats.addAll(seatList);

        // The server value replaces the default of 5 only when it is non-empty.
        if (!TextUtils.isEmpty(ServerConfigManager.getInstance().getServerConfig("multiTrainRob.maxTrainCount"))) {
            maxTrainCount = Integer.parseInt(ServerConfigManager.getInstance().getServerConfig("multiTrainRob.maxTrainCount"));
        }
        mRobNoAccountSwitch = ServerConfigManager.getInstance().isOpen("switch.grabNoAccount");
        mBindInsuranceSwitch = ServerConfigManager.getInstance().isOpen("switch.grabNoAccount.bind.insurance");
        // The slot number used here matches the one saveAutoOrderFillInfo writes in account mode.
        // No-account submits save to slot 0 instead.
        mAutoOrderFillInfo = AutoOrderFillUtil.getAutoOrderFillInfo(6);
        // This assignment must come before the check below: checkNonWorkSupport may set the flag
        // to true, and assigning after it would undo that.
        mIsUserChooseNoAccount = mFragmentInfo.isUserChooseNoAccount;
        if (mIsUserChooseNoAccount || CalendarUtil.isWorkingTime() || checkNonWorkSupport()) {
            return true;
        } else {
            showNonWorkPage();
            return false;
        }
    }

    /**
     * Creates each section holder once. Every refresh method dereferences these holders, so
     * initView has to run before the first refreshView.
     */
    @Override
    protected void initView() {
        initTitle();
        initTop();
        initPassenger();
        initContact();
        initDeadline();
        initTiedSale();
        initTiein();
        initInsurance();
        initSpeed();
        initRedpackage();
        initBottom();
    }

    private void initTitle() {
        // The item is a fixed 100 dp wide with 10 dp of side padding.
        final int padding = UIUtil.dip2px(10);
        final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(UIUtil.dip2px(100), LinearLayout.LayoutParams.WRAP_CONTENT);
        final ItemRightBadge itemRight = new ItemRightBadge(getContext());
        itemRight.setTextTypeItem("抢票须知");
        itemRight.setTextSize(16);
        // The second argument is the fallback value, so the badge keeps showing until the first
        // tap stores false.
        boolean isFirstClick = (Boolean) StoreManager.getInstance().get("ROBTICKET_FAQ_FIRST_CLICK", true);
        if (isFirstClick) {
            itemRight.showBadgeView();
        } else {
            itemRight.hideBadgeView();
        }
        itemRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemRightClick();
                itemRight.hideBadgeView();
                StoreManager.getInstance().put("ROBTICKET_FAQ_FIRST_CLICK", false);
            }
        });
        itemRight.setPadding(padding, 0, padding, 0);
        itemRight.setLayoutParams(ll);
        setTitleBar("订单填写", true, itemRight);
    }

    /**
     * Every top control sends its click to onClick, which chooses the handler by comparing view
     * identity.
     */
    private void initTop() {
        rob_view_dept_click.setOnClickListener(this);
        rob_view_arr_click.setOnClickListener(this);
        rob_view_swap_click.setOnClickListener(this);
        ll_rob_dep_date.setOnClickListener(this);
        ll_rob_train_type.setOnClickListener(this);
        ll_rob_train_no.setOnClickListener(this);
        ll_rob_pre_seat.setOnClickListener(this);
    }

    /**
     * Shows the guidance overlay only on first use and only when a train number was passed in.
     * Tapping it hides the overlay, stores the seen flag and opens the train picker.
     */
    private void initGuidancePage() {
        boolean isFirstClick = (Boolean) StoreManager.getInstance().get("ROBTICKET_GUIDANCE_FIRST_CLICK", true);
        if (isFirstClick && !ArrayUtil.isEmpty(numberList)) {
            isGuidancePageShow = true;
            atom_train_rob_fl_guidance.setVisibility(View.VISIBLE);
            atom_train_rob_fl_guidance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    atom_train_rob_fl_guidance.setVisibility(View.GONE);
                    StoreManager.getInstance().put("ROBTICKET_GUIDANCE_FIRST_CLICK", false);
                    onTrainNoClick();
                }
            });
        } else {
            atom_train_rob_fl_guidance.setVisibility(View.GONE);
        }
    }

    /**
     * is12306 starts as true, and refreshPassenger later sets it from the no-account choice. At
     * most five passengers can be added.
     */
    private void initPassenger() {
        mPassengerHolder = new PassengerHolder(this);
        PassengerHolder.HolderInfo info = new PassengerHolder.HolderInfo();
        info.is12306 = true;
        info.maxCount = 5;
        mPassengerHolder.setData(info);
        fl_passenger_layout.addView(mPassengerHolder.getRootView());
    }

    private void initContact() {
        mContactHolder = new ContactHolder(this);
        fl_contact_layout.addView(mContactHolder.getRootView());
    }

    private void initSpeed() {
        mInsuranceSpeedHolder = new RobTicketInsuranceSpeedHolder(this);
        rob_fl_speed.addView(mInsuranceSpeedHolder.getRootView());
    }

    private void initDeadline() {
        mDeadlineHolder = new RobTicketDeadlineHolder(this);
        rob_fl_deadline.addView(mDeadlineHolder.getRootView());
    }

    private void initTiedSale() {
        mTiedSaleHolder = new TiedSaleHolder(this);
        rob_fl_tied_sale.addView(mTiedSaleHolder.getRootView());
    }

    private void initInsurance() {
        mInsuranceHolder = new InsuranceHolder(this);
        fl_insurance_type.addView(mInsuranceHolder.getRootView());
    }

    private void initTiein() {
        mTieinHolder = new TieinHolder(this);
        // The container is cleared first, so a repeated init never stacks two tie-in views.
        rob_fl_tiein.removeAllViews();
        rob_fl_tiein.addView(mTieinHolder.getRootView());
    }

    private void initRedpackage() {
        mRedpackageHolder = new RedpackageHolder(this);
        fl_redpackage_layout.addView(mRedpackageHolder.getRootView());
    }

    private void initBottom() {
        // The price bar and the detail panel's own root both send their clicks to onClick, so
        // tapping either one toggles the panel.
        rl_order_price.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        mPriceHolder = new PriceDetailHolder(this);
        mPriceHolder.getRootView().setOnClickListener(this);
    }

    /**
     * Applies the caller's seat names to the first pre-selected train once its seat prices are
     * known. Only names present in that train's seat map are kept, with their prices, and
     * selectTrainSeats is rebuilt from them. seatList is cleared at the end, so this applies once.
     * Example: seatList [A, B] against a map {A: 100, C: 200} gives selectTrainSeatDes {train: {A:
     * 100}} and selectTrainSeats [A].
     */
    private void initSeatSelected() {
        if (ArrayUtil.isEmpty(numberList)
                || ArrayUtil.isEmpty(seatList)) {
            return;
        }
        String trainNo = numberList.get(0);
        LinkedHashMap<String, Double> seatMap = mRobFilter.trainSeatDes.get(trainNo);
        LinkedHashMap<String, Double> seatMapResult = new LinkedHashMap<>();
        mRobFilter.selectTrainSeats.clear();
        for (String seat : seatList) {
            if (seatMap != null && seatMap.get(seat) != null) {
                seatMapResult.put(seat, seatMap.get(seat));
                mRobFilter.selectTrainSeats.add(seat);
            }
        }
        // With no match, the train gets no entry, so checkParam will later ask the user to choose
        // a seat.
        if (seatMapResult.size() > 0) {
            mRobFilter.selectTrainSeatDes.put(trainNo, seatMapResult);
        }
        seatList.clear();
    }

    /**
     * The order of these calls matters. refreshFilter rebuilds selectTrainSeats, which the
     * student-seat check in refreshPassenger reads. filterStudentSeatLimit has to run before
     * refreshPassenger, which uses its limits. refreshContact follows refreshPassenger to copy the
     * first passenger. refreshInsurance must run before refreshInsuranceSpeed, which copies its
     * visibility. calculateOrderPrice precedes refreshRedPackage and refreshPrice, which read its
     * fields.
     */
    @Override
    protected void refreshView() {
        refreshTopView();
        filterStudentSeatLimit();
        refreshFilter();
        refreshPassenger();
        refreshContact();
        refreshFilter();
        refreshTiedSale();
        refreshTieinHolder();
        refreshInsurance();
        refreshInsuranceSpeed();
        calculateOrderPrice();
        refreshRedPackage();
        refreshPrice();
    }

    /**
     * Empty arrival and date fields show a placeholder in the hint colour, and set values use the
     * normal text colour. The stored date is yyyy-MM-dd and is reformatted for display.
     */
    private void refreshTopView() {
        tv_rob_dep_station.setText(mFragmentInfo.dep);
        if (!TextUtils.isEmpty(mFragmentInfo.arr)) {
            tv_rob_arr_station.setText(mFragmentInfo.arr);
            tv_rob_arr_station.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
        } else {
            tv_rob_arr_station.setText("选择城市");
            tv_rob_arr_station.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_hint_color));
        }
        if (!TextUtils.isEmpty(mFragmentInfo.date)) {
            String date = CalendarUtil.calendarToString(CalendarUtil.stringToCalendar(mFragmentInfo.date, "yyyy-MM-dd"), "yyyy年MM月dd日");
            tv_rob_dep_date.setText(date);
            tv_rob_dep_date.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
        } else {
            tv_rob_dep_date.setText("选择出发日期");
            tv_rob_dep_date.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_hint_color));
        }
    }

    /**
     * Pushes booking and account state into the passenger holder and applies the student-ticket
     * limits. On the first call only, passengers come from the saved auto-fill list, filtered by
     * check12306Passenger against the account's passenger list. If any students are selected but
     * the seat or the date is not allowed, they are converted to adults and a dialog gives the
     * reason.
     */
    private void refreshPassenger() {
        PassengerHolder.HolderInfo data = mPassengerHolder.getData();
        if (!mIsAutoOrderFilled) {
            mIsAutoOrderFilled = true;
            List<PassengerInfo> passengerList = HyBridgeManager.getInstance().getPassengers();
            data.passengers = check12306Passenger(passengerList, mAutoOrderFillInfo.passengerList);
        }
        data.preVerify = mOrderBookingData.preVerify;
        data.is12306 = !mIsUserChooseNoAccount;
        data.robNoAccountSwitch = mRobNoAccountSwitch;
        // Stays true unless some selected seat's ticket id is missing from mStudentSeatLimit. With
        // no limit list or no selected seats, any seat is accepted.
        boolean isStudentSeat = true;
        if (mStudentSeatLimit.size() > 0 && mRobFilter.selectTrainSeats.size() > 0) {
            for (int i = 0; i < mRobFilter.selectTrainSeats.size(); i++) {
                String ticketId = mRobFilter.getTicketId(mRobFilter.selectTrainSeats.get(i));
                isStudentSeat = mStudentSeatLimit.contains(ticketId);
                if (!isStudentSeat) {
                    break;
                }
            }
        }
        data.childTicketTip = mOrderBookingData.buyChildTicketTip;
        data.agentId = mOrderBookingData.agentId;
        // True when filterStudentSeatLimit built no date message, meaning the departure date
        // accepts student tickets.
        data.isStudentDate = TextUtils.isEmpty(mStudentDateLimit);
        data.isStudentSeat = isStudentSeat;
        data.isPaperType = false;
        // The insurance holder can ask for the passenger list page. The passengers are then
        // emptied, the add page opens once, and the flag is reset so it does not fire again.
        if (mInsuranceHolder.isNeedOpen12306ListPage) {
            data.passengers.clear();
        }
        mPassengerHolder.setData(data);

        if (mInsuranceHolder.isNeedOpen12306ListPage) {
            mPassengerHolder.onAddPassengerClick();
            mInsuranceHolder.isNeedOpen12306ListPage = false;
        }
        List<PassengerInfo> studentList = PassengerInfo.getStudents(mPassengerHolder
                .getData().passengers);
        if (studentList.size() > 0) {
            // The seat check is applied before the date check, so when both fail, only the seat
            // dialog is shown.
            if (!isStudentSeat) {
                mPassengerHolder.changeStudentToAdult();
                // 被选的作为冲当成人的乘客
                DialogUtil.showDialog(this, "提示", "学生票可售坐席为硬卧、硬座、二等座、无座，其他坐席只能买全价成人票，已自动调整为成人票。");
            } else {
                if (!TextUtils.isEmpty(mStudentDateLimit)) {
                    mPassengerHolder.changeStudentToAdult();
                    DialogUtil.showDialog(this, "提示", mStudentDateLimit);
                }
            }
        }
    }

    /**
     * Falls back to the auto-fill contact while the holder has none, and fills an empty name or
     * phone from the first passenger. Because refreshView calls this before calculateOrderPrice,
     * mTicketPrice here is the previous refresh's value. On the first refresh it is 0, so the
     * price is read directly from the first seat of the first selected train.
     */
    private void refreshContact() {
        ContactInfo data = mContactHolder.getData();
        if (data == null) {
            data = mAutoOrderFillInfo.contactInfo;
        }
        if (!ArrayUtil.isEmpty(mPassengerHolder.getData().passengers)) {
            PassengerInfo passengerInfo = mPassengerHolder.getData().passengers.get(0);
            if (TextUtils.isEmpty(data.name)) {
                data.name = passengerInfo.name;
            }
            if (TextUtils.isEmpty(data.phone)) {
                data.phone = passengerInfo.phone;
            }
        }
        if (mTicketPrice > 0) {
            data.ticketPrice = mTicketPrice + "";
        } else {
            String firstTrain = ArrayUtil.isEmpty(mRobFilter.selectTrainNos) ? "" : mRobFilter.selectTrainNos.get(0);
            String firstSeat = ArrayUtil.isEmpty(mRobFilter.selectTrainSeats) ? "" : mRobFilter.selectTrainSeats.get(0);
            if (!TextUtils.isEmpty(firstTrain) && !TextUtils.isEmpty(firstSeat) &&
                    mRobFilter.selectTrainSeatDes.get(firstTrain) != null &&
                    mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat) != null) {
                data.ticketPrice = mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat) + "";
            }
        }
        data.dataPackage = mDataPackage;
        // The booking mode is sent here as the string "4", while the other holders and requests
        // get the same value as the number 4.
        data.bizMod = "4";
        mContactHolder.setData(data);
    }

    /**
     * Writes the three filter summary labels and rebuilds selectTrainSeats. The seat list becomes
     * the union of the selected seat names across the selected trains, in first-seen order and
     * without duplicates. Example: train X with {A, B} selected out of {A, B}, and train Y with
     * {A} out of {A, C}, gives [A, B], isAll false, and a label joining A and B.
     */
    private void refreshFilter() {
        // Selecting at least as many types as exist counts as all types.
        if (mRobFilter.selectTrainTypes.size() >= mRobFilter.trainTypes.size()) {
            tv_rob_train_type.setText("全部类型");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String str : mRobFilter.selectTrainTypes) {
                sb.append(str + "、");
            }
            // Drops the trailing separator that the loop leaves after the last item.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            tv_rob_train_type.setText(sb.toString());
        }

        if (ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
            tv_rob_train_no.setText("请选择指定车次");
            tv_rob_train_no.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_hint_color));
        } else {
            StringBuilder sb = new StringBuilder();
            for (String trainNo : mRobFilter.selectTrainNos) {
                sb.append(trainNo + "、");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            tv_rob_train_no.setText(sb);
            tv_rob_train_no.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
        }

        boolean isAll = true;
        mRobFilter.selectTrainSeats.clear();
        for (String trainNo : mRobFilter.selectTrainNos) {
            LinkedHashMap<String, Double> seatMap = mRobFilter.selectTrainSeatDes.get(trainNo);
            if (seatMap != null) {
                // Any train with a seat selection must also have an entry in trainSeatDes, because
                // that entry's size is read here. A smaller selection than the train offers clears
                // isAll.
                if (seatMap.size() < mRobFilter.trainSeatDes.get(trainNo).size()) {
                    isAll = false;
                }
                if (seatMap != null) {
                    for (String seat : seatMap.keySet()) {
                        if (!mRobFilter.selectTrainSeats.contains(seat)) {
                            mRobFilter.selectTrainSeats.add(seat);
                        }
                    }
                }
            }
        }
        // Shows a placeholder when no seats are selected, the all-seats text when every selected
        // train has all of its seats chosen, and otherwise the joined seat names.
        if (ArrayUtil.isEmpty(mRobFilter.selectTrainSeats)) {
            tv_rob_precedence_seat.setText("请选择坐席");
            tv_rob_precedence_seat.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_hint_color));
        } else if (isAll) {
            tv_rob_precedence_seat.setText("全部坐席");
            tv_rob_precedence_seat.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
        } else {
            StringBuilder sb = new StringBuilder();
            for (String seat : mRobFilter.selectTrainSeats) {
                sb.append(seat + "、");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            tv_rob_precedence_seat.setText(sb.toString());
            tv_rob_precedence_seat.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
        }
    }

    /**
     * Called after booking and after the train picker, not from refreshView. Without a train it
     * hides the deadline and clears it. Otherwise it joins the yyyy-MM-dd date without dashes to
     * the first train's HH:mm time without the colon, giving a yyyyMMddHHmm stamp.
     */
    private void refreshDeadLine() {
        if (ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
            mDeadlineHolder.getRootView().setVisibility(View.GONE);
            mDeadlineHolder.setData("");
        } else {
            mDeadlineHolder.getRootView().setVisibility(View.VISIBLE);
            // Assumes the first selected train has search info, because its dTime is read without
            // a null check.
            SearchStationToStationProtocol.TrainInfo train = mRobFilter.trainInfos.get(mRobFilter.selectTrainNos.get(0));
            String dTimeStr = mFragmentInfo.date;
            String time = train.dTime;
            dTimeStr = dTimeStr.replace("-", "") + time.replace(":", "");
            mDeadlineHolder.setData(dTimeStr);
        }
    }

    /**
     * Sets each bundled item's quantity from the booking data. An open item gets the passenger
     * count when countTag is set, otherwise defaultNum when ceilOfNum is above 1, otherwise 1. A
     * closed item gets 0. Example: three passengers with countTag gives 3; no countTag, with
     * ceilOfNum 4 and defaultNum 2, gives 2.
     */
    private void refreshTiedSale() {
        TiedSaleHolder.TiedSaleHolderInfo data = mTiedSaleHolder.getData();
        if (data == null) {
            data = new TiedSaleHolder.TiedSaleHolderInfo();
        }
        data.tiedSaleProducts = mOrderBookingData.bundleLabels;
        if (!ArrayUtils.isEmpty(data.tiedSaleProducts)) {
            for (OrderBookingFromSearchProtocol.Result.TiedSale item : data.tiedSaleProducts) {
                if (item.open) {
                    item.num = (item.countTag ? mPassengerHolder.getData().passengers.size() :
                            (item.ceilOfNum > 1 ? item.defaultNum : 1));
                } else {
                    item.num = 0;
                }
            }
        }
        data.passengerCount = mPassengerHolder.getData().passengers.size();
        mTiedSaleHolder.setData(data);
    }

    /**
     * Reuses the holder's data object when present, then refreshes the booking data, passenger
     * count, data package and contact phone in it. It relies on refreshContact having run first
     * for the phone.
     */
    private void refreshTieinHolder() {
        TieinHolder.TieinHolderInfo data = mTieinHolder.getData();
        if (data == null) {
            data = new TieinHolder.TieinHolderInfo();
        }
        data.orderBookingData = mOrderBookingData;
        data.passengerCount = mPassengerHolder.getData().passengers.size();
        data.dataPackage = mDataPackage;
        data.phoneNumber = mContactHolder.getData().phone;
        mTieinHolder.setData(data);
    }

    /**
     * Hides the insurance section and resets it to empty data when there are no passengers, or
     * when the booking offers neither insurance products nor other products. Otherwise it reuses
     * the holder's data, creating it on first use, and refreshes every field. The section is made
     * visible only after setData.
     */
    private void refreshInsurance() {
        if (ArrayUtil.isEmpty(mPassengerHolder.getData().passengers)
                || (ArrayUtil.isEmpty(mOrderBookingData.insuranceInfo.insuranceProducts) && ArrayUtil.isEmpty(mOrderBookingData.product.productInfo))) {
            fl_insurance_type.setVisibility(View.GONE);
            InsuranceHolder.HolderInfo entryInfo = new InsuranceHolder.HolderInfo();
            mInsuranceHolder.setData(entryInfo);
        } else {
            InsuranceHolder.HolderInfo entryInfo = mInsuranceHolder.getData();
            if (entryInfo == null) {
                entryInfo = new InsuranceHolder.HolderInfo();
                entryInfo.receiverInfo = mAutoOrderFillInfo.receiverInfo;
            }
            entryInfo.bizMode = 4;
            entryInfo.orderBookingData = mOrderBookingData;
            entryInfo.InsuranceCount = mPassengerHolder.getInsuranceCount();
            entryInfo.receiverInfo = mReceiverInfo;
            entryInfo.isRobTicket = true;
            entryInfo.bindInsuranceSwitch = mBindInsuranceSwitch;
            entryInfo.isUserChooseNoAccount = mIsUserChooseNoAccount;
            entryInfo.robNoAccountSwitch = mRobNoAccountSwitch;
            entryInfo.defaultInsurance = defaultInsurance;
            entryInfo.passengerCount = mPassengerHolder.getData().passengers.size();
            entryInfo.dataPackage = mDataPackage;
            entryInfo.phoneNumber = mContactHolder.getData().phone;
            mInsuranceHolder.setData(entryInfo);
            fl_insurance_type.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the insurance section's visibility, so it must run after refreshInsurance within the
     * same refresh.
     */
    private void refreshInsuranceSpeed() {
        if (fl_insurance_type.getVisibility() == View.VISIBLE) {
            RobTicketInsuranceSpeedHolder.EntryInfo entryInfo = new RobTicketInsuranceSpeedHolder.EntryInfo();
            entryInfo.insuranceInfo = mOrderBookingData.insuranceInfo;
            entryInfo.defaultInsurance = defaultInsurance;
            mInsuranceSpeedHolder.setData(entryInfo);
            rob_fl_speed.setVisibility(View.VISIBLE);
        } else {
            rob_fl_speed.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on calculateOrderPrice having just set mOrderPrice, so that the packets are judged
     * against the current total.
     */
    private void refreshRedPackage() {
        RedpackageHolder.RedpackageInfo data = mRedpackageHolder.getData();
        if (data == null) {
            data = new RedpackageHolder.RedpackageInfo();
        }
        data.orderPrice = mOrderPrice;
        data.bizMode = 4;
        data.passengerCount = mPassengerHolder.getData().passengers.size();
        mRedpackageHolder.setData(data);
    }

    /**
     * Displayed total = highest ticket price × passengers + products × passengers + data package +
     * insurance × insured count + tied sale − red packet. Example: 200 × 2 + 10 × 2 + 5 + 20 × 2 +
     * 0 − 15 = 450. This charges at the highest seat price, while mOrderPrice uses the first
     * seat's price.
     */
    private void refreshPrice() {
        int passengerCount = mPassengerHolder.getData().passengers.size();
        double ticketPrice = mTicketHighPrice * passengerCount;
        double insurancePrice = mInsuranceHolder.getSelectedInsurance().price * mPassengerHolder.getInsuranceCount();
        double redpackagePrice = mRedpackageHolder.getRedpackagePrice();
        double productPrice = mProductPrice * passengerCount;
        double tiedSalePrice = mTiedSaleHolder.getPriceOfSelectedProducts();
        atom_train_tv_order_price.setText(BusinessUtils.formatDouble2String(ticketPrice + productPrice +
                mDataPackagePrice + insurancePrice + tiedSalePrice - redpackagePrice));
        // A discount line appears under the total when a red packet applies, so the label and
        // price are no longer centred vertically, leaving room for that line.
        if (redpackagePrice > 0) {
            tv_order_price_label.setText("已优惠" + redpackagePrice + "元");
            adjustPriceLayout(false);
        } else {
            tv_order_price_label.setText("");
            adjustPriceLayout(true);
        }
        // The detail lists the first-seat price and the spread separately. Tie-in products are
        // counted per passenger, data packages once, and tied-sale items by their own quantity.
        PriceDetailHolder.HolderInfo info = new PriceDetailHolder.HolderInfo();
        info.ticketPrice = mTicketPrice;
        info.optionPrice = mPriceSpread;
        info.passengerCount = passengerCount;
        info.insurancePrice = mInsuranceHolder.getSelectedInsurance().price;
        info.insuranceCount = mPassengerHolder.getInsuranceCount();
        info.insuranceName = mOrderBookingData.packageShowName;
        info.otherPrices = new ArrayList<PriceDetailHolder.OtherPrice>();
        if (!ArrayUtil.isEmpty(mTieinHolder.selectedProduct)) {
            for (int i = 0; i < mTieinHolder.selectedProduct.size(); i++) {
                OrderBookingFromSearchProtocol.Result.ProductInfo productInfo = mTieinHolder.selectedProduct.get(i);
                PriceDetailHolder.OtherPrice otherPrice = new PriceDetailHolder.OtherPrice();
                // Only the first entry of each product's productList supplies its name and price.
                otherPrice.name = productInfo.productList.get(0).pDesc;
                otherPrice.price = productInfo.productList.get(0).pPrice;
                otherPrice.count = passengerCount;
                info.otherPrices.add(otherPrice);
            }
        }
        if (!ArrayUtil.isEmpty(mTieinHolder.selectedDataPackage)) {
            for (int i = 0; i < mTieinHolder.selectedDataPackage.size(); i++) {
                OrderBookingFromSearchProtocol.Result.ProductInfo productInfo = mTieinHolder.selectedDataPackage.get(i);
                PriceDetailHolder.OtherPrice otherPrice = new PriceDetailHolder.OtherPrice();
                otherPrice.name = productInfo.productList.get(0).pDesc;
                otherPrice.price = productInfo.productList.get(0).pPrice;
                otherPrice.count = 1;
                info.otherPrices.add(otherPrice);
            }
        }
        if (!ArrayUtils.isEmpty(mTiedSaleHolder.getSelectedTileSaleProducts())) {
            for (OrderBookingFromSearchProtocol.Result.TiedSale tiedSale : mTiedSaleHolder.getSelectedTileSaleProducts()) {
                PriceDetailHolder.OtherPrice otherPrice = new PriceDetailHolder.OtherPrice();
                otherPrice.name = tiedSale.title;
                otherPrice.price = tiedSale.unitPrice;
                otherPrice.count = tiedSale.num;
                info.otherPrices.add(otherPrice);
            }
        }
        info.redPackagePrice = redpackagePrice;
        mPriceHolder.setData(info);
    }

    /**
     * Calling addRule with 0 removes the CENTER_VERTICAL rule, and RelativeLayout.TRUE sets it.
     * The change is made on the existing layout params objects.
     */
    private void adjustPriceLayout(boolean centerVertical) {
        RelativeLayout.LayoutParams labelLayoutParams = (RelativeLayout.LayoutParams) tv_price_label.getLayoutParams();
        RelativeLayout.LayoutParams priceLayoutParams = (RelativeLayout.LayoutParams) atom_train_tv_order_price.getLayoutParams();
        if (centerVertical) {
            labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            priceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        } else {
            labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            priceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        }
    }

    @Override
    protected void startRequest() {
        // With a full route and date, the page shows the loading state and searches without a
        // progress dialog. Otherwise the empty form opens directly so the user can fill it in. Red
        // packets are requested in both cases.
        if (!TextUtils.isEmpty(mFragmentInfo.date) && !TextUtils.isEmpty(mFragmentInfo.dep) && !TextUtils.isEmpty(mFragmentInfo.arr)) {
            HyBridgeManager.getInstance().getUserData(this, new HyBridgeManager.Callback() {
                @Override
                public void onResult(JSONObject jsonObject) {
                }
            });
            setViewShown(STATE_LOADING);
            requestSearchStation(false);
        } else {
            setViewShown(STATE_CONTENT);
        }
        mRedpackageHolder.requestRedPackage();
    }

    /**
     * showDialog marks a search started by a user change: a progress dialog is shown and errors
     * appear as a toast. On the initial load the page's loading state is used, and errors switch
     * it to the network-error state. It returns at once when departure, arrival or date is
     * missing.
     */
    private void requestSearchStation(final boolean showDialog) {
        if (checkIsEmpty(false)) {
            return;
        }
        // The current train numbers and per-train seat selections are saved before the filter is
        // replaced, so they can be reapplied to the new search result.
        numberList.clear();
        numberList.addAll(mRobFilter.selectTrainNos);
        final Map<String, LinkedHashMap<String, Double>> selecteTrainSeatDes = new HashMap<>();
        selecteTrainSeatDes.putAll(mRobFilter.selectTrainSeatDes);
        mRobFilter = new RobTicketFilter();
        final SearchStationToStationProtocol protocol = new SearchStationToStationProtocol();
        mFragmentInfo.searchDate = mFragmentInfo.date;
        protocol.getParam().date = mFragmentInfo.searchDate;
        protocol.getParam().dep = mFragmentInfo.dep;
        protocol.getParam().arr = mFragmentInfo.arr;
        if (showDialog) {
            DialogUtil.showProgress(RobTicketOrderFillFragment.this, "正在努力加载中...", true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    protocol.cancel();
                }
            });
        }
        protocol.request(this, new ProtocolCallback<SearchStationToStationProtocol>() {
            @Override
            public void onSuccess(SearchStationToStationProtocol protocol) {
                // A search with no direct trains shows a dialog and refreshes the form around the
                // new, empty filter.
                if (!ArrayUtil.isEmpty(protocol.getResult().data.directTrainInfo.trains)) {
                    mRobFilter = RobTicketFilter.create(protocol.getResult().data.directTrainInfo, CalendarUtil.stringToCalendar(mFragmentInfo.date, "yyyy-MM-dd"));
                    if (!ArrayUtil.isEmpty(numberList)) {
                        mRobFilter.selectTrainNos.addAll(numberList);
                        mRobFilter.selectTrainSeatDes.putAll(selecteTrainSeatDes);
                        // Reapplies the saved trains and seats, then filters. When filtering
                        // leaves no train on the initial load, a toast is shown, booking is
                        // skipped and the labels are refreshed. After a user change, booking is
                        // always requested, and requestBooking handles an empty selection by only
                        // dismissing the dialog.
                        mRobFilter.filter();
                        if (showDialog || !ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
                            initSeatSelected();
                            requestBooking(showDialog);
                            return;
                        } else {
                            Toast.makeText(getContext(), "该车次已发出，请重新选择车次", Toast.LENGTH_SHORT).show();
                            if (showDialog) {
                                DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                            } else {
                                setViewShown(STATE_CONTENT);
                            }
                            refreshFilter();
                        }
                    } else {
                        // With no prior selection there is no booking to load, so the form opens
                        // straight away on the search result.
                        setViewShown(STATE_CONTENT);
                        DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                        mRobFilter.filter();
                        refreshView();
                    }
                } else {
                    setViewShown(STATE_CONTENT);
                    DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            "当日无车次，请重新选择线路", "确定", null, true);
                    refreshView();
                }
            }

            @Override
            public void onError(SearchStationToStationProtocol protocol) {
                super.onError(protocol);
                // The initial load switches to the network-error page, whose retry reruns
                // startRequest. A user-started search keeps the current form and only reports the
                // failure.
                if (!showDialog) {
                    setViewShown(STATE_NET_ERROR);
                } else {
                    UIUtil.showShortToast("服务器连接失败!");
                    DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                }
            }
        });
    }

    /**
     * request order booking data
     */
    private void requestBooking(final boolean showDialog) {
        // An empty selection sends no request; it only closes any progress dialog and redraws the
        // labels. Otherwise booking is loaded for the first selected train only, using that
        // train's own stations instead of the searched cities, and the first selected seat's
        // ticket id when there is one.
        if (ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
            DialogUtil.dismissProgress(this);
            refreshFilter();
        } else {
            final OrderBookingFromSearchProtocol protocol = new OrderBookingFromSearchProtocol();
            String number = mRobFilter.selectTrainNos.get(0);
            SearchStationToStationProtocol.TrainInfo trainInfo = mRobFilter.trainInfos.get(number);
            protocol.getParam().dep = trainInfo.dStation;
            protocol.getParam().arr = trainInfo.aStation;
            protocol.getParam().date = mFragmentInfo.date;
            protocol.getParam().trainNumber = number;
            if (!ArrayUtil.isEmpty(mRobFilter.selectTrainSeats)) {
                protocol.getParam().ticketId = mRobFilter.getTicketId(mRobFilter.selectTrainSeats.get(0));
            }
            protocol.getParam().agentId = "0";//the default agentId is 0
            protocol.getParam().bizMode = 4;
            if (showDialog) {
                DialogUtil.showProgress(RobTicketOrderFillFragment.this, "正在努力加载中...", true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        protocol.cancel();
                        // Cancelling also clears the selected trains, leaving no train whose
                        // booking data was never loaded.
                        mRobFilter.selectTrainNos.clear();
                    }
                });
            }
            protocol.request(this, new ProtocolCallback<OrderBookingFromSearchProtocol>() {
                @Override
                public void onSuccess(OrderBookingFromSearchProtocol protocol) {
                    if (showDialog) {
                        DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                    }
                    // ext is stored for any result code, so even a rejected booking's ext goes out
                    // with the next submit.
                    ext = protocol.getResult().getExt();
                    setViewShown(STATE_CONTENT);
                    if (protocol.getResultCode() == 0) {
                        mOrderBookingData = protocol.getResult().data;
                        // defaultInsurance, the default products and the default tied sales are
                        // all taken from this booking result. Submit later compares them with the
                        // user's choices for statistics.
                        defaultInsurance = OrderBookingFromSearchProtocol.Result.InsuranceInfo.getSelected(mOrderBookingData.insuranceInfo.insuranceProducts);
                        mDefaultProduct = OrderBookingFromSearchProtocol.Result.Product.getSelected(protocol.getResult().data.product.productInfo);
                        mDefaultTiedSale = OrderBookingFromSearchProtocol.Result.TiedSale.getSelected(protocol.getResult().data.bundleLabels);
                        JSONObject jsonObject = JsonUtil.toJsonObject(mFragmentInfo);
                        jsonObject.put("supportPaperTicket", mOrderBookingData.deliveryPaperInfo.isSupportPaper);
                        // Booking data without tickets clears the train selection.
                        // calculateOrderPrice then finds no tickets and leaves every price at
                        // zero.
                        if (ArrayUtil.isEmpty(mOrderBookingData.tickets)) {
                            mRobFilter.selectTrainNos.clear();
                            DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                                    "无可选坐席，请重新选择车次", "确定", null, true);
                        }
                        refreshDeadLine();
                        // On the initial load the train picker opens automatically after booking,
                        // unless the guidance overlay is showing, in which case tapping the
                        // overlay opens it.
                        if (!showDialog && !isGuidancePageShow) {
                            onTrainNoClick();
                        }
                        // In no-account mode, the passenger holder re-identifies the passengers
                        // against the new booking's preVerify data.
                        if (mPassengerHolder.getData() != null && mIsUserChooseNoAccount) {
                            mPassengerHolder.identifyQunarPassenger(mPassengerHolder.getData().passengers, mOrderBookingData.preVerify);
                        }
                    } else {
                        // A non-zero result code clears the booking data and the train selection
                        // before the server message is shown.
                        mOrderBookingData = new OrderBookingFromSearchProtocol.Result.OrderBookingData();
                        mRobFilter.selectTrainNos.clear();
                        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", protocol.getResult().bstatus.des, "确定", null, true);
                    }
                    // Runs for both result codes, so the form always reflects the state just set.
                    refreshView();
                }

                @Override
                public void onError(OrderBookingFromSearchProtocol protocol) {
                    super.onError(protocol);
                    // Only the initial load clears the booking data and shows the error page. A
                    // failed user-started booking keeps the previous data on screen.
                    if (!showDialog) {
                        mOrderBookingData = new OrderBookingFromSearchProtocol.Result.OrderBookingData();
                        setViewShown(STATE_NET_ERROR);
                    } else {
                        UIUtil.showShortToast("服务器连接失败!");
                        DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                    }
                }
            });
        }
    }

    @Override
    protected void onNetFailClick() {
        // Retrying reruns the whole initial flow, meaning the search, then booking, and then the
        // red-packet request.
        startRequest();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity. The type, train-number and seat pickers first need
        // departure, arrival and date, and checkIsEmpty(true) shows a dialog for the first one
        // missing.
        if (v == rob_view_dept_click) {
            onDepCityClick();
        } else if (v == rob_view_arr_click) {
            onArrCityClick();
        } else if (v == rob_view_swap_click) {
            onSwapCityClick();
        } else if (v == ll_rob_dep_date) {
            onCalendarClick();
        } else if (v == ll_rob_train_type) {
            if (checkIsEmpty(true)) {
                return;
            }
            onTrainTypeClick();
        } else if (v == ll_rob_train_no) {
            if (checkIsEmpty(true)) {
                return;
            }
            onTrainNoClick();
        } else if (v == ll_rob_pre_seat) {
            if (checkIsEmpty(true)) {
                return;
            }
            onPreSeatClick(false);
        } else if (v == rl_order_price || v == mPriceHolder.getRootView()) {
            onOrderPriceCilck();
        } else if (v == btn_submit) {
            submitCloudRobTask();
        }
    }

    /**
     * departure station click
     */
    private void onDepCityClick() {
        // Opens the station suggestions with request code 144. A city equal to the displayed
        // arrival is refused with a dialog. A different city from the current departure updates it
        // and searches again with a progress dialog. Picking the same city does nothing.
        StationSuggestionFragment.FragmentInfo info = new StationSuggestionFragment.FragmentInfo();
        info.city = mFragmentInfo.dep;
        VDNSDispatcher.open(this, "stationSuggestion", info, 144, new OnActivityResultListener() {
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                if (data != null) {
                    String city = data.getStringExtra("city");
                    if (city != null && city.equals(tv_rob_arr_station.getText().toString())) {
                        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", "出发城市和到达城市不能相同，请重新输入", "确定", null, true);
                    } else if (city != null && !city.equals(mFragmentInfo.dep)) {
                        tv_rob_dep_station.setText(city);
                        mFragmentInfo.dep = city;
                        requestSearchStation(true);
                    }
                }
            }
        });
    }

    /**
     * arrival station click
     */
    private void onArrCityClick() {
        // Works like the departure picker with request code 145. It compares against the displayed
        // departure text and resets the colour, because the label may have been showing the hint.
        StationSuggestionFragment.FragmentInfo info = new StationSuggestionFragment.FragmentInfo();
        info.city = mFragmentInfo.arr;
        VDNSDispatcher.open(this, "stationSuggestion", info, 145, new OnActivityResultListener() {
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                if (data != null) {
                    String city = data.getStringExtra("city");
                    if (city != null && tv_rob_dep_station.getText() != null && city.equals(tv_rob_dep_station.getText().toString())) {
                        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", "出发城市和到达城市不能相同，请重新输入", "确定", null, true);
                    } else if (city != null && !city.equals(mFragmentInfo.arr)) {
                        tv_rob_arr_station.setText(city);
                        tv_rob_arr_station.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
                        mFragmentInfo.arr = city;
                        requestSearchStation(true);
                    }
                }
            }
        });
    }

    /**
     * swap station click
     */
    private void onSwapCityClick() {
        // The FragmentInfo cities are swapped at once from the displayed texts, but the TextViews
        // swap only when the animation ends, and only then does the search start with a progress
        // dialog. Without an arrival city it only shows a prompt.
        if (TextUtils.isEmpty(mFragmentInfo.arr)) {
            DialogUtil.showDialog(RobTicketOrderFillFragment.this, "", "请选择到达站", "确定", null, true);
        } else {
            mFragmentInfo.dep = tv_rob_arr_station.getText().toString();
            mFragmentInfo.arr = tv_rob_dep_station.getText().toString();
            AnimationUtils.changeCityHorizontal(tv_rob_dep_station, tv_rob_arr_station,
                    rob_btn_swap, new Runnable() {
                        @Override
                        public void run() {
                            String temp = tv_rob_arr_station.getText().toString();
                            tv_rob_arr_station.setText(tv_rob_dep_station.getText().toString());
                            tv_rob_dep_station.setText(temp);
                            requestSearchStation(true);
                        }
                    });
        }
    }

    /**
     * Opens the calendar at the current date when one is set. Only a result date that differs from
     * the current one updates the label and triggers a search.
     */
    private void onCalendarClick() {
        CalendarFragment.FragmentInfo calendarInfo = new CalendarFragment.FragmentInfo();
        if (!TextUtils.isEmpty(mFragmentInfo.date)) {
            calendarInfo.selectedDate = mFragmentInfo.date;
        }
        calendarInfo.source = 4;
        VDNSDispatcher.open(this, "calendar", calendarInfo, 121, new OnActivityResultListener() {
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    String selected = data.getStringExtra("date");
                    if (CalendarUtil.compareTo(selected, mFragmentInfo.date) != 0) {
                        mFragmentInfo.date = selected;
                        String dateStr = CalendarUtil.calendarToString(CalendarUtil.stringToCalendar(selected, "yyyy-MM-dd"), "yyyy年MM月dd日");
                        tv_rob_dep_date.setText(dateStr);
                        tv_rob_dep_date.setTextColor(UIUtil.getColor(getActivity(), R.color.atom_train_text_black_color));
                        requestSearchStation(true);
                    }
                }
            }
        });
    }

    /**
     * Applies the chosen train types and filters the trains. Booking is loaded again only when the
     * first selected train changed, because requestBooking uses only that train. Example: with [A,
     * B] selected and A's type removed, B becomes first and booking is reloaded.
     */
    private void onTrainTypeClick() {
        RobTicketFilterFragment.FragmentInfo info = new RobTicketFilterFragment.FragmentInfo();
        info.baseList = mRobFilter.trainTypes;
        info.selectList = mRobFilter.selectTrainTypes;
        info.maxSelectCount = -1;
        VDNSDispatcher.openTransparent(this, "robTicketFilter", info, 136, new OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Unlike the other pickers, this one also checks the request code.
                if (data != null && resultCode == Activity.RESULT_OK && requestCode == 136) {
                    List<String> result = (ArrayList<String>) data.getSerializableExtra("result");
                    mRobFilter.selectTrainTypes.clear();
                    mRobFilter.selectTrainTypes.addAll(result);
                    String trainNoOld = "";
                    if (!ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
                        trainNoOld = mRobFilter.selectTrainNos.get(0);
                    }
                    mRobFilter.filter();
                    String trainNoNew = "";
                    if (!ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
                        trainNoNew = mRobFilter.selectTrainNos.get(0);
                    }
                    if (!trainNoNew.equals(trainNoOld)) {
                        requestBooking(true);
                    }
                    refreshView();
                }
            }
        });
    }

    private void onTrainNoClick() {
        // Clearing the flag lets later initial-load bookings open the picker automatically again.
        isGuidancePageShow = false;
        // With no trains from the search, the picker is not opened and the no-trains dialog is
        // shown instead.
        if (ArrayUtil.isEmpty(mRobFilter.trainNos)) {
            //no train
            DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                    "当日无车次，请重新选择线路", "确定", null, true);
            return;
        }
        RobTicketFilterFragment.FragmentInfo info = new RobTicketFilterFragment.FragmentInfo();
        // The picker offers the trains that pass the current filter, with the current selection,
        // departure-time descriptions and the maximum count.
        info.baseList = mRobFilter.filterTrainNos;
        info.selectList = mRobFilter.selectTrainNos;
        info.desList = mRobFilter.getTrainNoTime();
        info.maxSelectCount = maxTrainCount;
        if (maxTrainCount > 1) {
            info.tip = "多选几个车次，抢票成功率更高哦！";
        }
        VDNSDispatcher.openTransparent(this, "robTicketFilter", info, 135, new OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    List<String> result = (ArrayList<String>) data.getSerializableExtra("result");
                    // The old train is the one the current booking data belongs to, so the seat
                    // step reloads booking only when the new first train differs from it.
                    final String trainNoOld = mOrderBookingData.train.trainNumber;
                    String trainNoNew = "";
                    // An empty result keeps the previous selection. trainNoNew then stays empty,
                    // which differs from any loaded train number, so the seat step will ask for
                    // booking again.
                    if (!ArrayUtil.isEmpty(result)) {
                        result = sortTrainByDepTime(result);
                        trainNoNew = result.get(0);
                        mRobFilter.selectTrainNos.clear();
                        mRobFilter.selectTrainNos.addAll(result);
                        mRobFilter.filter();
                    }
                    // An empty message goes straight to seat selection. Otherwise the
                    // departure-time warning is shown first, and seat selection continues when the
                    // user confirms it.
                    final String msg = checkTrainSupport(result);
                    if (TextUtils.isEmpty(msg)) {
                        onPreSeatClick(!trainNoNew.equals(trainNoOld));
                        refreshDeadLine();
                        refreshView();
                    } else {
                        final String finalTrainNoNew = trainNoNew;
                        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "",
                                msg, "我知道了",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        onPreSeatClick(!finalTrainNoNew.equals(trainNoOld));
                                        refreshDeadLine();
                                        refreshView();
                                    }
                                }, true);
                    }
                }
            }
        });
    }

    /**
     * Exchange sort on departure-time strings, which assumes zero-padded HH:mm so that string
     * order matches time order. Whenever an earlier slot holds the earlier time, the two entries
     * swap, so the list ends with the latest departure first. Example: [T1 08:00, T2 12:30, T3
     * 09:15] becomes [T2, T3, T1]. The list is sorted in place and returned, and every number must
     * have an entry in trainInfos.
     */
    private List<String> sortTrainByDepTime(List<String> result) {
        int size = result.size();
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                String traini = result.get(i);
                String trainj = result.get(j);
                if (mRobFilter.trainInfos.get(traini).dTime.compareTo(mRobFilter.trainInfos.get(trainj).dTime) < 0) {
                    result.set(j, traini);
                    result.set(i, trainj);
                }
            }
        }
        return result;
    }

    private void onPreSeatClick(final boolean isBooking) {
        // Without a selected train this only prompts the user to pick one.
        if (ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
            DialogUtil.showDialog(RobTicketOrderFillFragment.this, "", "请选择指定车次", "确定", null, true);
            return;
        }

        RobTicketSeatFilterFragment.FragmentInfo info = new RobTicketSeatFilterFragment.FragmentInfo();
        // The picker gets the live selection map, and a separate map of every seat with its price
        // for each selected train only.
        info.selectTrainSeatDes = mRobFilter.selectTrainSeatDes;
        info.trainNoList = mRobFilter.selectTrainNos;
        Map<String, LinkedHashMap<String, Double>> allSeatMap = new HashMap<String, LinkedHashMap<String, Double>>();
        for (String trainNo : mRobFilter.selectTrainNos) {
            allSeatMap.put(trainNo, mRobFilter.trainSeatDes.get(trainNo));
        }
        info.trainSeatDes = allSeatMap;
        info.tip = mOrderBookingData.seatTips;
        VDNSDispatcher.openTransparent(this, "robTicketSeatFilter", info, 137, new OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    RobTicketSeatFilterFragment.FragmentInfo entryInfo = (RobTicketSeatFilterFragment.FragmentInfo) data.getSerializableExtra(TagUtil.getTag(RobTicketSeatFilterFragment.FragmentInfo.class));
                    // The returned selection replaces the whole per-train seat map, so trains not
                    // returned lose their seats.
                    mRobFilter.selectTrainSeatDes = entryInfo.selectTrainSeatDes;
                    refreshView();
                    // Booking is reloaded when the first train changed, or when the current
                    // booking data lists no insurance products.
                    if (isBooking || mOrderBookingData.insuranceInfo.insuranceProducts.size() == 0) {
                        requestBooking(true);
                    }
                }
            }
        });
    }

    private void onItemRightClick() {
        FaqFragment.FragmentInfo info = new FaqFragment.FragmentInfo();
        info.type = 9;
        VDNSDispatcher.open(this, "faq", info);
    }

    private void onOrderPriceCilck() {
        // The detail panel counts as open while its root has a parent. Both directions rotate the
        // arrow by 180 degrees over 300 ms and disable both tap targets until the animation ends,
        // so a double tap cannot toggle the panel mid-animation.
        if (mPriceHolder.getRootView().getParent() != null) {
            mPriceHolder.hiden();
            RotateAnimation ra = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(300);
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Once the rotation finishes, the animation is cleared and the arrow glyph
                    // swapped, so the arrow's final direction is held by the glyph rather than the
                    // rotation.
                    ic_tri.clearAnimation();
                    ic_tri.setText(R.string.atom_train_icon_price_arrow_up);
                    rl_order_price.setEnabled(true);
                    mPriceHolder.getRootView().setEnabled(true);
                }
            });
            rl_order_price.setEnabled(false);
            mPriceHolder.getRootView().setEnabled(false);
            ic_tri.startAnimation(ra);
        } else {
            // The detail cannot open while the order price is zero, for example before booking
            // data has loaded.
            if (mOrderPrice <= 0) {
                return;
            }
            mPriceHolder.show(rl_order_price);
            RotateAnimation ra = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(300);
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    ic_tri.clearAnimation();
                    ic_tri.setText(R.string.atom_train_icon_price_arrow_down);
                    rl_order_price.setEnabled(true);
                    mPriceHolder.getRootView().setEnabled(true);
                }
            });
            rl_order_price.setEnabled(false);
            mPriceHolder.getRootView().setEnabled(false);
            ic_tri.startAnimation(ra);
        }
    }

    private void submitCloudRobTask() {
        // Hides the price panel, validates, then builds the save request. In account mode, missing
        // stored credentials start a user-data fetch: when it returns credentials this method runs
        // again, and otherwise the login page opens. Type 2 dialog buttons also re-enter here.
        mPriceHolder.hiden();
        if (!checkParam()) {
            return;
        }
        final TrainOrderSaveProtocol protocol = new TrainOrderSaveProtocol();
        protocol.setDialogMode(1);
        protocol.setDialogMsg("正在提交订单……");
        final TrainOrderSaveProtocol.Param param = protocol.getParam();
        param.source = 3;
        param.bizMode = 4;
        param.orderInfo = new TrainOrderSaveProtocol.Result.OrderInfo();
        HyBridgeManager.Account account = HyBridgeManager.getInstance().getAccount();
        if (param.orderInfo.user12306Info == null) {
            param.orderInfo.user12306Info = new TrainOrderSaveProtocol.Result.User12306Info();
        }
        // No-account orders carry no credentials. Account orders copy the account's name,
        // password, identity document and phone into user12306Info.
        if (mIsUserChooseNoAccount) {
            param.orderInfo.isNoAccount = true;
        } else {
            param.orderInfo.isNoAccount = false;
            if (account == null || TextUtils.isEmpty(account.name) || TextUtils.isEmpty(account.pwd)) {
                DialogUtil.showProgress(RobTicketOrderFillFragment.this, "正在提交订单……");
                HyBridgeManager.getInstance().getUserData(this, new HyBridgeManager.Callback() {
                    @Override
                    public void onResult(final JSONObject jsonObject) {
                        DialogUtil.dismissProgress(RobTicketOrderFillFragment.this);
                        HyBridgeManager.UserData userData = JsonUtil.parseObject(jsonObject, HyBridgeManager.UserData.class);
                        if (userData != null && userData.account != null && !TextUtils.isEmpty(userData.account.name)
                                && !TextUtils.isEmpty(userData.account.pwd)) {
                            submitCloudRobTask();
                        } else {
                            UIUtil.showShortToast("请先登录12306。");
                            VDNSDispatcher.open(RobTicketOrderFillFragment.this, "login12306");
                        }
                    }
                });
                return;
            }
            param.orderInfo.user12306Info.account = account.name;
            param.orderInfo.user12306Info.password = account.pwd;
            param.orderInfo.user12306Info.certNo = account.id_no;
            param.orderInfo.user12306Info.certType = account.id_type_code;
            param.orderInfo.user12306Info.phone = account.mobile;
        }
        param.orderInfo.orderId = null;//submit order id, default is null
        param.orderInfo.agent = new TrainOrderSaveProtocol.Result.AgentInfo();
        param.orderInfo.insuranceCorp = "";
        param.orderInfo.insuranceProductCode = "";
        param.orderInfo.ticketPrice = "";
        param.orderInfo.couponList = mRedpackageHolder.getCheckedRedPackages();
        param.orderInfo.passengers = new ArrayList<PassengerInfo>();
        // In account mode the passengers are checked again against the account's list. If any are
        // dropped, the list is replaced, the user is told to choose again and submission stops.
        // Example: three selected with two on the account leaves two and aborts.
        if (mIsUserChooseNoAccount) {
            param.orderInfo.passengers.addAll(mPassengerHolder.getData().passengers);
        } else {
            List<PassengerInfo> passengerList = HyBridgeManager.getInstance().getPassengers();
            List<PassengerInfo> checkedPassengers = check12306Passenger(passengerList, mPassengerHolder.getData().passengers);
            if (mPassengerHolder.getData().passengers.size() > checkedPassengers.size()) {
                PassengerHolder.HolderInfo data = mPassengerHolder.getData();
                data.passengers.clear();
                data.passengers.addAll(checkedPassengers);
                mPassengerHolder.setData(data);
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, "账号与乘客不一致，请重新选择乘客！");
                refreshView();
                return;
            } else {
                param.orderInfo.passengers.addAll(mPassengerHolder.getData().passengers);
            }
        }

        param.orderInfo.contact = new ContactInfo();
        // The contact name comes from the first passenger when there is one, and the phone always
        // comes from the contact holder.
        if (param.orderInfo.passengers.size() > 0) {
            param.orderInfo.contact.name = param.orderInfo.passengers.get(0).name;
        } else {
            param.orderInfo.contact.name = mContactHolder.getData().name;
        }
        param.orderInfo.contact.phone = mContactHolder.getData().phone;

        // The insurance codes and price are set only when the selected product has a corporation
        // code. Otherwise the empty strings set above remain.
        if (!TextUtils.isEmpty(mInsuranceHolder.getSelectedInsurance().insuranceCorpCode)) {
            param.orderInfo.insuranceCorp = mInsuranceHolder.getSelectedInsurance().insuranceCorpCode;
            param.orderInfo.insuranceProductCode = mInsuranceHolder.getSelectedInsurance().productCode;
            param.orderInfo.insurancePrice = mInsuranceHolder.getSelectedInsurance().price;
        }

        // Insurance counts only when someone is insured and the product costs something. In that
        // case the receiver is attached for express delivery. Otherwise each passenger's
        // insuranceCount is zeroed before sending.
        if (mPassengerHolder.getInsuranceCount() > 0 && mInsuranceHolder.getSelectedInsurance().price > 0) {
            param.orderInfo.withInsurance = true;
            if (mInsuranceHolder.isInsuranceOpened()) {
                param.statInfo.showInsureInfo.selectStatus = 1;
            }
            if (mInsuranceHolder.getData().receiverInfo.isExpress) {
                param.orderInfo.withReceiver = true;
                param.orderInfo.receiver = mInsuranceHolder.getData().receiverInfo;
            }
        } else {
            for (int i = 0; i < mPassengerHolder.getData().passengers.size(); i++) {
                mPassengerHolder.getData().passengers.get(i).insuranceCount = 0;
            }
        }
        // The default insurance price and the defaults gathered at booking go into the statistics
        // alongside the user's actual choices.
        param.statInfo.showInsureInfo.defaultPrice = defaultInsurance.price;
        //the stat of user selected comment.
        UserActionUtil.addUserAction(param, mTieinHolder.selectedProduct, mTieinHolder.selectedDataPackage,
                mTiedSaleHolder.getSelectedTileSaleProducts(),
                mTieinHolder.getData().orderBookingData.product.productInfo,
                mTieinHolder.getData().dataPackage.productInfo,
                mOrderBookingData.bundleLabels,
                mDefaultProduct,
                mContactHolder.mDefaultDataProduct,
                mDefaultTiedSale);
        // A product list is attached only when a tie-in or data-package price is above zero, and
        // it holds both kinds of selection.
        if (mProductPrice > 0 || mDataPackagePrice > 0) {
            param.product = new OrderBookingFromSearchProtocol.Result.Product();
            if (!ArrayUtil.isEmpty(mTieinHolder.selectedProduct)) {
                param.product.productInfo.addAll(mTieinHolder.selectedProduct);
            }
            if (!ArrayUtil.isEmpty(mTieinHolder.selectedDataPackage)) {
                param.product.productInfo.addAll(mTieinHolder.selectedDataPackage);
            }
        }
        param.bundlesBought = mTiedSaleHolder.getSelectedTileSaleProducts();
        // Pass-through pairs collected from earlier server dialogs go with this request.
        if (mReqThrough != null && mReqThrough.size() > 0) {
            param.reqThrough = mReqThrough;
        }
        // The monitor value is sent only when it is non-empty.
        String innerCat = mMonitor.get();
        if (!TextUtils.isEmpty(innerCat)) {
            param.innerCat = innerCat;
        }
		/* add req through */
        if (mInsuranceHolder.getSelectedInsurance().price <= 0 && mInsuranceHolder.reqThrough != null) {
            for (Map.Entry<String, String> tmpReqThrough : mInsuranceHolder.reqThrough.entrySet()) {
                param.reqThrough.put(tmpReqThrough.getKey(), tmpReqThrough.getValue());
            }
        }
        // Both the highest and the first-seat prices are sent as formatted strings.
        param.orderInfo.hiTicketPrice = BusinessUtils.formatDouble2String(mTicketHighPrice);//highest price
        param.orderInfo.ticketPrice = BusinessUtils.formatDouble2String(mTicketPrice);
        param.ext = ext;
        param.extra = mOrderBookingData.extra;
        if (mDeadlineHolder != null) {
            param.orderInfo.robEndDate = mDeadlineHolder.getEndRobTime();
        }
        param.orderInfo.isNeedPaper = false;
        // Every selected train becomes a candidate, in the current selection order. The primary
        // train is the first one, which checkParam has already guaranteed exists.
        for (String trainNo : mRobFilter.selectTrainNos) {
            TrainOrderSaveProtocol.Result.TrainInfo train = getTrainInfo(trainNo);
            param.orderInfo.probableTrain.add(train);
        }
        param.orderInfo.trainInfo = getTrainInfo(mRobFilter.selectTrainNos.get(0));

        // The form is saved for auto-fill before the request, so it is kept even if the submit
        // fails. The button stays disabled until a response or error arrives.
        saveAutoOrderFillInfo();
        // prevent duplicate operation
        btn_submit.setEnabled(false);
        ProtocolCallback<TrainOrderSaveProtocol> protocolCallback = new ProtocolCallback<TrainOrderSaveProtocol>() {
            @Override
            public void onSuccess(final TrainOrderSaveProtocol protocol) {
                btn_submit.setEnabled(true);
                mOrderSubmitData = protocol.getResult().data;
                // Code 0 means the order was saved. The transfer-route and flight bookkeeping runs
                // first. Then a working-hours tip, if present, is shown and leads back to the task
                // list. Otherwise toPage 0 opens payment and any other value goes back to the task
                // list.
                if (protocol.getResultCode() == 0) {
                    MonitorService.getInstance().destroyInstance("innerCat");
                    changeTrainTransLineState();
                    saveFlightJointInfo(mOrderSubmitData.orderInfo.orderNo);
                    if (!TextUtils.isEmpty(mOrderSubmitData.notWorkingHoursTips)) {
                        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                                mOrderSubmitData.notWorkingHoursTips, "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        VDNSDispatcher.back(RobTicketOrderFillFragment.this, "robTicketList");
                                        RobTicketOrderFillFragment.this.finish();
                                    }
                                }, true);
                    } else {
                        if (mOrderSubmitData.toPage == 0) {
                            gotoPay();
                        } else {
                            VDNSDispatcher.back(RobTicketOrderFillFragment.this, "robTicketList");
                            finish();
                        }
                    }
                } else if (protocol.getResultCode() == 115) {
                    // For code 115, and for any code not handled below, the server's message is
                    // shown in a plain dialog.
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            protocol.getResult().bstatus.des);
                } else if (protocol.getResultCode() == 116) {
                    // When the user chooses to continue, the same request is sent again with
                    // scheduleConflict set and the old result cleared, reusing this callback so
                    // its result is handled the same way.
                    final ProtocolCallback callback = this;
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            protocol.getResult().bstatus.des, "继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                    protocol.getParam().orderInfo.scheduleConflict = true;
                                    protocol.setResult(null);
                                    protocol.request(RobTicketOrderFillFragment.this, callback);
                                }
                            }, "放弃购票", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }, true);
                } else if (protocol.getResultCode() == 180) {
                    // Follows the server's jump scheme only when toPage is 2, a scheme is present
                    // and the fragment is still valid. Otherwise nothing happens.
                    if (mOrderSubmitData.toPage == 2 && !TextUtils.isEmpty(mOrderSubmitData.jumpSchema) &&
                            FragmentUtil.checkFragmentValid(RobTicketOrderFillFragment.this)) {
                        SchemeDispatcher
                                .sendScheme(RobTicketOrderFillFragment.this, mOrderSubmitData.jumpSchema);
                    }
                } else if (protocol.getResultCode() == 182) {
                    handleCode182();
                } else {
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            protocol.getResult().bstatus.des);
                }
            }

            @Override
            public void onError(TrainOrderSaveProtocol protocol) {
                btn_submit.setEnabled(true);
                super.onError(protocol);
            }
        };
        protocol.request(this, protocolCallback);
    }

    private void handleCode182() {
        // Passes an empty message, so a response without alert buttons shows a prompt with empty
        // text.
        handleCodeOther("");
    }

    private void handleCodeOther(final String msg) {
        // Builds the dialog from the server alert: the title falls back to a default prompt title,
        // one button gives a single-button dialog, and two or more use only the first two. Each
        // button's action is handled by onDialogClick with its index.
        if (!ArrayUtil.isEmpty(mOrderSubmitData.alertWindow.buttons)){
            String title;
            if (TextUtils.isEmpty(mOrderSubmitData.alertWindow.title)) {
                title = "提示";
            } else {
                title = mOrderSubmitData.alertWindow.title;
            }
            if (mOrderSubmitData.alertWindow.buttons.size() == 1) {
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, title,
                        mOrderSubmitData.alertWindow.content,
                        mOrderSubmitData.alertWindow.buttons.get(0).text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                onDialogClick(mOrderSubmitData.alertWindow.buttons.get(0), 0);
                            }
                        }, true);
            } else if (mOrderSubmitData.alertWindow.buttons.size() > 1) {
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, title,
                        mOrderSubmitData.alertWindow.content,
                        mOrderSubmitData.alertWindow.buttons.get(0).text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                onDialogClick(mOrderSubmitData.alertWindow.buttons.get(0), 0);
                            }
                        }, mOrderSubmitData.alertWindow.buttons.get(1).text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                onDialogClick(mOrderSubmitData.alertWindow.buttons.get(1), 1);
                            }
                        }, true);
            }
        } else {
            DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", msg);
        }
    }

    /**
     * alert action
     */
    private void onDialogClick(TrainOrderSaveProtocol.Result.Button button, final int index) {
        // Button types: 0 stores pass-through pairs for the next submit. 1 opens jumpTo and waits
        // for a result with request code 22. 2 stores the pairs and submits again at once. 4
        // converts students to adults, but only for the first button. Any other type does nothing.
        if (button.type == 0) {
            if (button.throughOgnl != null) {
                for (Map.Entry<String, String> entry : button.throughOgnl.entrySet()) {
                    mReqThrough.put(entry.getKey(), entry.getValue());
                }
            }
        } else if (button.type == 1) {
            if (!TextUtils.isEmpty(button.jumpTo)) {
                sendSchemeForResult(button.jumpTo, 22, null, new OnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // A cancelled result leaves this flow back to "ota".
                        if (resultCode == Activity.RESULT_CANCELED) {
                            VDNSDispatcher.back(RobTicketOrderFillFragment.this, "ota");
                            finish();
                        } else if (resultCode == Activity.RESULT_OK && data != null) {
                            // An OK result with data is handled like a return from payment.
                            onPayBack(data);
                        }
                    }
                });
            }
        } else if (button.type == 2) {
            if (button.throughOgnl != null) {
                for (Map.Entry<String, String> entry : button.throughOgnl.entrySet()) {
                    mReqThrough.put(entry.getKey(), entry.getValue());
                }
            }
            submitCloudRobTask();
        } else if (button.type == 4) {
            if (index == 0) {
                mPassengerHolder.changeStudentToAdult();
                refreshView();
            }
        }
    }

    private void gotoPay() {
        // Without payment types, the order is kept and a non-cancelable dialog offers two choices.
        // The first goes back to the task list, and the second only closes this form.
        if (mOrderSubmitData.payInfo == null || ArrayUtils.isEmpty(mOrderSubmitData.payInfo.payTypeList)) {
            DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                    "下单成功，但暂无可用支付通道，请稍后尝试支付或选择其他代理商重新下单", "稍后重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            VDNSDispatcher.back(RobTicketOrderFillFragment.this, "robTicketList");
                            finish();
                        }
                    }, "重新下单", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, false);
        } else {
            // Starts the cashier through a helper whose start method is overridden, so the result
            // comes back through this fragment's listener. OK results go to onPayBack, and a
            // cancel records a retry event.
            CashierActivity.startAvtivity(new ActFragHelper(this) {
                @SuppressWarnings("unchecked")
                @Override
                public void qStartActivityForResult(final Class<? extends Activity> paramClass,
                                                    final Bundle data, final int requestCode) {
                    Intent intent = new Intent(RobTicketOrderFillFragment.this.getActivity(), CashierActivity.class);
                    intent.putExtras(data);
                    RobTicketOrderFillFragment.this.startActivityForResult(intent, requestCode, new OnActivityResultListener() {
                        @Override
                        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                onPayBack(data);
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                mMonitor.record("7,payretr");
                            }
                        }
                    });
                }
            }, mOrderSubmitData, RailwayPayController.class, 41);
        }
    }

    private void onPayBack(final Intent data) {
        // The action extra defaults to 0, which, like any value not listed, does nothing. Action 1
        // opens the pay-result page when payFinishSwitch is set, and otherwise the order detail
        // when there is an order number. Actions 2 and 3 return to the task list, and 4 records a
        // retry.
        int action = data.getIntExtra("action", 0);
        switch (action) {
            case 1:
                if (mOrderSubmitData.payFinishSwitch) {
                    OrderFillFragment.openPayResultPage(this, mOrderSubmitData);
                    finish();
                } else {
                    if (!TextUtils.isEmpty(mOrderSubmitData.orderInfo.orderNo)) {
                        OrderDetailFragment.FragmentInfo info = new OrderDetailFragment.FragmentInfo();
                        info.orderNo = mOrderSubmitData.orderInfo.orderNo;
                        info.contactPhone = mContactHolder.getData().phone;
                        info.backVCName = "main";
                        VDNSDispatcher.open(RobTicketOrderFillFragment.this, "orderDetail", info);
                        finish();
                    }
                }
                break;
            case 2:
            case 3:
                if (FragmentUtil.checkFragmentValid(this)) {
                    VDNSDispatcher.back(RobTicketOrderFillFragment.this, "robTicketList");
                    finish();
                }
                break;
            case 4:
                mMonitor.record("7,payretr");
                break;
        }
    }

    private boolean checkNonWorkSupport() {
        // Stored credentials let the form open outside working time. Failing that, the no-account
        // switch allows it but forces no-account mode.
        HyBridgeManager.Account account = HyBridgeManager.getInstance().getAccount();
        if ((account != null && !TextUtils.isEmpty(account.name) && !TextUtils.isEmpty(account.pwd))) {
            return true;
        }
        if (mRobNoAccountSwitch) {
            mIsUserChooseNoAccount = true;
            return true;
        }
        return false;
    }

    private void showNonWorkPage() {
        // The guidance overlay is hidden so that it does not stay visible on return, and the
        // non-working page goes back to "ota".
        if (isGuidancePageShow) {
            atom_train_rob_fl_guidance.setVisibility(View.GONE);
        }
        NonWorkingFragment.FragmentInfo info = new NonWorkingFragment.FragmentInfo();
        info.backVCName = "ota";
        VDNSDispatcher.open(this, "nonWorking", info);
    }

    /**
     * order parameter validation
     */
    private boolean checkParam() {
        // Validates in order: passenger and contact holders, at least one train, seats for every
        // train, contact name, phone format, an adult alongside any child, and an end time not
        // before server time. The first failure stops the check with a dialog, except that holder
        // failures return false without one here.
        if (mPassengerHolder.checkPassengerValidate() && mContactHolder.checkContactValidate()) {
            if (!ArrayUtil.isEmpty(mRobFilter.selectTrainNos)) {
                for (String trainNo : mRobFilter.selectTrainNos) {
                    // A train with no seat entry, or an empty one, gets a dialog whose button
                    // reopens the seat picker.
                    if (mRobFilter.selectTrainSeatDes.get(trainNo) == null ||
                            mRobFilter.selectTrainSeatDes.get(trainNo).size() == 0) {
                        //no seat selected
                        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                                "请选择坐席", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        onPreSeatClick(false);
                                    }
                                }, true);
                        return false;
                    }
                }
                if (TextUtils.isEmpty(mContactHolder.getData().name)) {
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", "请填写联系人姓名", "确定", null, true);
                    return false;
                }
                if (TextUtils.isEmpty(mContactHolder.getData().phone)) {
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", "请填写手机号", "确定", null, true);
                    return false;
                }
                String error = CheckUtil.checkPhoneNumber(mContactHolder.getData().phone);
                if (!TextUtils.isEmpty(error)) {
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            error, "确定", null, true);
                    return false;
                }
                int adultNum = 0;
                int childrenNum = 0;
                for (PassengerInfo p : mPassengerHolder.getData().passengers) {
                    if (p.ticketType == PassengerInfo.TICKET_TYPE_ADULT) {
                        adultNum++;
                    } else if (PassengerInfo.TICKET_TYPE_CHILD == p.ticketType) {
                        childrenNum++;
                    }
                }
                // Children need at least one adult on the order.
                if (childrenNum > 0 && adultNum == 0) {
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            "儿童不能单独乘车，请选择成人同行", "确定", null, true);
                    return false;
                }

                // The end time is compared as a string with server time formatted as yyyy-MM-dd
                // HH:mm, so the holder's value must use the same format for string order to follow
                // time order.
                String robEndTime = mDeadlineHolder.getEndRobTime();
                String now = CalendarUtil.calendarToString(CalendarUtil.getServerTime(), "yyyy-MM-dd HH:mm");
                if (robEndTime.compareTo(now) < 0) {
                    DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                            "停止抢票时间不能早于当前时间，请重新选择", "确定", null, true);
                    return false;
                }
                return true;
            } else {
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示",
                        "请选择指定车次", "确定", null, true);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * get train info
     */
    public TrainOrderSaveProtocol.Result.TrainInfo getTrainInfo(String trainNo) {
        // Converts a search-result train into the save request's train record. An unknown number
        // returns an empty record. The arrival date is the travel date plus dayAfter without its
        // '+', so '+1' with aTime 06:10 gives the next day's yyyyMMdd followed by 0610.
        TrainOrderSaveProtocol.Result.TrainInfo trainInfo = new TrainOrderSaveProtocol.Result.TrainInfo();
        SearchStationToStationProtocol.TrainInfo robTrain = mRobFilter.trainInfos.get(trainNo);
        if (robTrain != null) {
            trainInfo.from = robTrain.dStation;
            trainInfo.to = robTrain.aStation;
            trainInfo.arrCity = robTrain.aCity;
            trainInfo.no = robTrain.trainNumber;
            trainInfo.distance = "909090";
            String[] time = robTrain.time.split("时");
            try {
                // The duration in minutes: "3时20分" gives 3 * 60 + 20 = "200". A string with no "时"
                // makes time[1] throw, and the catch then stores "0".
                trainInfo.duration = String.valueOf(Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1].replace("分", "")));
            } catch (Exception e) {
                trainInfo.duration = "0";
            }
            trainInfo.durationForShow = robTrain.time;
            trainInfo.dayDeltaForShow = robTrain.dayAfter;
            trainInfo.arrTimeForShow = robTrain.aTime;
            trainInfo.depTimeForShow = robTrain.dTime;
            // The departure stamp joins the yyyy-MM-dd date without dashes to the HH:mm time
            // without the colon.
            String strForShow = mFragmentInfo.date;
            trainInfo.depDateForShow = strForShow;
            trainInfo.departureTime = strForShow.replace("-", "") + robTrain.dTime.replace(":", "");
            // An empty dayAfter means the train arrives on its departure day.
            String dayDifference = "0";
            if (!TextUtils.isEmpty(robTrain.dayAfter)) {
                dayDifference = robTrain.dayAfter.replace("+", "");
            }
            Calendar depCalendar = CalendarUtil.stringToCalendar(mFragmentInfo.date, "yyyy-MM-dd");
            depCalendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(dayDifference));
            trainInfo.arrDate = CalendarUtil.calendarToString(depCalendar, "yyyy-MM-dd");
            trainInfo.arrivalTime = CalendarUtil.calendarToString(depCalendar, "yyyyMMdd") + robTrain.aTime.replace(":", "");
            // The first selected seat becomes the primary seat and the rest become candidates, in
            // map order. Example: {A, B, C} gives seat A and candidates [B, C].
            List<String> seatList = new ArrayList<String>();
            if (mRobFilter.selectTrainSeatDes.get(trainNo) != null) {
                for (String seat : mRobFilter.selectTrainSeatDes.get(trainNo).keySet()) {
                    seatList.add(seat);
                }
            }
            if (!ArrayUtil.isEmpty(seatList)) {
                trainInfo.seat = seatList.get(0);
            }
            seatList.remove(0);
            trainInfo.candidateSeats = seatList;
        }
        return trainInfo;
    }

    /**
     * Zeroes every price, then returns early when there are no booking tickets or the first
     * train's first seat has no price. The high price scans every selected seat of every selected
     * train. Example: first seat 100, others 150 and 120, two passengers, product 10, data 5,
     * insurance 20 for two insured: high 150, spread 50, total 200 + 5 + 20 + 40 = 265.
     */
    public void calculateOrderPrice() {
        mOrderPrice = 0;
        mTicketHighPrice = 0;
        mTicketPrice = 0;
        mPriceSpread = 0;
        mProductPrice = 0;
        mDataPackagePrice = 0;

        List<PassengerInfo> passengers = mPassengerHolder.getData().passengers;
        if (mOrderBookingData == null || ArrayUtil.isEmpty(mOrderBookingData.tickets)) {
            return;
        }
        String firstTrain = ArrayUtil.isEmpty(mRobFilter.selectTrainNos) ? "" : mRobFilter.selectTrainNos.get(0);
        String firstSeat = ArrayUtil.isEmpty(mRobFilter.selectTrainSeats) ? "" : mRobFilter.selectTrainSeats.get(0);
        if (TextUtils.isEmpty(firstTrain)
                || TextUtils.isEmpty(firstSeat)
                || mRobFilter.selectTrainSeatDes.get(firstTrain) == null
                || mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat) == null) {
            return;
        }
        mTicketHighPrice = mTicketPrice = mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat);
        for (String trainNo : mRobFilter.selectTrainNos) {
            LinkedHashMap<String, Double> seatMap = mRobFilter.selectTrainSeatDes.get(trainNo);
            if (seatMap != null) {
                for (String seat : seatMap.keySet()) {
                    if (seatMap.get(seat) > mTicketHighPrice) {
                        mTicketHighPrice = seatMap.get(seat);
                    }
                }
            }
        }
        mProductPrice = mTieinHolder.productPrice;
        mDataPackagePrice = mTieinHolder.dataPackagePrice;

        mPriceSpread = BusinessUtils.sub(mTicketHighPrice, mTicketPrice);
        mOrderPrice = mTicketPrice * passengers.size() +
                mDataPackagePrice +
                mProductPrice * passengers.size() +
                mInsuranceHolder.getSelectedInsurance().price * mPassengerHolder.getInsuranceCount();
    }


    /**
     * checks whether any selected train departs within two hours from now;
     * returns the warning text, or an empty string if none does
     */
    private String checkTrainSupport(List<String> result) {
        // Only travel dates up to tomorrow by server time are checked, and later dates return an
        // empty string at once. Each train's departure moment, built from the travel date and
        // dTime, is compared with server time plus two hours. Example: now 21:00, travel today,
        // departure 22:30 is before 23:00, so the train is listed.
        if (ArrayUtil.isEmpty(result)) {
            return "";
        }
        Calendar tomorrow = CalendarUtil.getServerTime();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String date2 = CalendarUtil.calendarToString(tomorrow, "yyyy-MM-dd");
        if (CalendarUtil.compareTo(mFragmentInfo.date, date2) > 0) {
            return "";
        }
        List<String> inValidTrains = new ArrayList<>();
        for (String trainNo : result) {
            SearchStationToStationProtocol.TrainInfo trainInfo = mRobFilter.trainInfos.get(trainNo);
            if (trainInfo != null) {
                String[] timeStr = trainInfo.dTime.split(":");
                Calendar calendar = CalendarUtil.stringToCalendar(mFragmentInfo.date, "yyyy-MM-dd");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(timeStr[1]));
                Calendar now = CalendarUtil.getServerTime();
                now.add(Calendar.HOUR_OF_DAY, 2);
                if (calendar.compareTo(now) < 0) {
                    inValidTrains.add(trainNo);
                }
            }
        }
        if (ArrayUtil.isEmpty(inValidTrains)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String trainNo : inValidTrains) {
            sb.append(trainNo + "、");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return "距离" + sb.toString() + "发车时间不足两小时，请预留足够时间赶往火车站。";
    }

    /**
     * Rebuilds the student limits from the booking data on each refresh. The date limit holds two
     * ranges separated by a comma, each written start_end in MM-dd. The years are set from the
     * departure date. A departure date outside both ranges produces the dialog message, and
     * without a seat-limit string the date limit is not read.
     */
    private void filterStudentSeatLimit() {
        mStudentSeatLimit.clear();
        mStudentDateLimit = "";
        if (!TextUtils.isEmpty(mOrderBookingData.studentSeatLimit)) {
            String[] studentTicketIds = mOrderBookingData.studentSeatLimit.split(",");
            for (String ticketId : studentTicketIds) {
                mStudentSeatLimit.add(ticketId);
            }
            if (!TextUtils.isEmpty(mOrderBookingData.studentDateLimit)) {
                Calendar depDate;
                try {
                    // The month-day field is tried first, and the full yyyy-MM-dd date is used if
                    // that parse throws.
                    depDate = CalendarUtil.stringToCalendar(mOrderBookingData.train.depDataValue, "MM-dd");
                } catch (Exception e) {
                    depDate = CalendarUtil.stringToCalendar(mOrderBookingData.train.date, "yyyy-MM-dd");
                }

                String[] dateRanges = mOrderBookingData.studentDateLimit.split(",");
                if (ArrayUtils.isEmpty(dateRanges)) {
                    return;
                }
                String[] summer = dateRanges[0].split("_");//summer
                String[] winter = dateRanges[1].split("_");//winter
                if (ArrayUtils.isEmpty(summer) || ArrayUtils.isEmpty(winter)) {
                    return;
                }
                Calendar summerStart = CalendarUtil.stringToCalendar(summer[0], "MM-dd");
                Calendar summerEnd = CalendarUtil.stringToCalendar(summer[1], "MM-dd");
                Calendar winterStart = CalendarUtil.stringToCalendar(winter[0], "MM-dd");
                Calendar winterEnd = CalendarUtil.stringToCalendar(winter[1], "MM-dd");

                // All four boundaries take the departure date's year, so the ranges are compared
                // within that year.
                int year = depDate.get(Calendar.YEAR);
                summerStart.set(Calendar.YEAR, year);
                summerEnd.set(Calendar.YEAR, year);
                winterStart.set(Calendar.YEAR, year);
                winterEnd.set(Calendar.YEAR, year);
                // whether the departure date is out of summer and out of winter
                if (!CalendarUtil.isDateInSpecificRange(depDate, summerStart, summerEnd) &&
                        !CalendarUtil.isDateInSpecificRange(depDate, winterStart, winterEnd)) {
                    String messageFormat = "学生票乘车日期范围是%s~%s，%s~%s,其他日期只能买全价成人票，已自动调整为成人票。";
                    String summerLeft  = CalendarUtil.calendarToString(summerStart, "M月d日");
                    String summerRight = CalendarUtil.calendarToString(summerEnd, "M月d日");
                    String winterLeft  = CalendarUtil.calendarToString(winterStart, "M月d日");
                    String winterRight = CalendarUtil.calendarToString(winterEnd, "M月d日");
                    mStudentDateLimit  = String.format(messageFormat, summerLeft, summerRight, winterLeft, winterRight);
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always asks for confirmation, and only the give-up button finishes the form.
        DialogUtil.showDialog(RobTicketOrderFillFragment.this, "提示", "放弃此订单?", "继续填写", null, "放弃订单", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                finish();
            }
        }, true);
        return false;
    }

    /**
     * Checks departure, arrival and date in that order and returns true at the first missing one.
     * The flag only decides whether a dialog is shown.
     */
    private boolean checkIsEmpty(boolean showToast) {
        if (TextUtils.isEmpty(mFragmentInfo.dep)) {
            if (showToast) {
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, "", "请选择出发站", "确定", null, true);
            }
            return true;
        }
        if (TextUtils.isEmpty(mFragmentInfo.arr)) {
            if (showToast) {
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, "", "请选择到达站", "确定", null, true);
            }
            return true;
        }
        if (TextUtils.isEmpty(mFragmentInfo.date)) {
            if (showToast) {
                DialogUtil.showDialog(RobTicketOrderFillFragment.this, "", "请选择出发日期", "确定", null, true);
            }
            return true;
        }
        return false;
    }

    private void changeTrainTransLineState() {
        /* change the joint state */
        SearchStationToStationProtocol.TrainTransLine trainTransLine = mFragmentInfo.trainTransLine;

        if (!ArrayUtil.isEmpty(trainTransLine.transNodeList)) {
            // With no first-leg order recorded, this order is stored as the first leg only if the
            // route and train still match the first node. When one is already recorded, its stored
            // entry is removed.
            if (TextUtils.isEmpty(trainTransLine.firstTransOrderNo)) {
                if (!isTrainJointChanged()) {
                    trainTransLine.firstTransOrderNo = mOrderSubmitData.orderInfo.orderNo;
                    StoreManager.getInstance().put("TrainTransLine_key_" + mOrderSubmitData.orderInfo.orderNo, trainTransLine);
                }
            } else {
                StoreManager.getInstance().remove("TrainTransLine_key_" + trainTransLine.firstTransOrderNo);
            }
        }
    }

    /**
     * The route counts as changed when the date, departure or arrival differ from the first node,
     * or when the selection is not exactly that node's train.
     */
    private boolean isTrainJointChanged() {
        SearchStationToStationProtocol.TransNode firstTransNode = mFragmentInfo.trainTransLine.transNodeList.get(0);
        String[] oldInfos = {firstTransNode.date, firstTransNode.dpt, firstTransNode.arr};
        String[] newInfos = {mFragmentInfo.date, mFragmentInfo.dep, mFragmentInfo.arr};

        return !StringUtil.isTwoStringArraySame(oldInfos, newInfos) || !isTrainNoSameInJointMode(firstTransNode.trainNo);
    }

    /**
     * True only when exactly one train is selected and it equals the given number. Selecting that
     * train alongside others gives false.
     */
    private boolean isTrainNoSameInJointMode(String trainNo) {
        boolean result = false;
        if (mRobFilter.selectTrainNos.size() == 1 && mRobFilter.selectTrainNos.get(0).equals(trainNo)) {
            result = true;
        }
        return result;
    }

    /**
     * Same test as for the train route, but against the flight route's train leg.
     */
    private boolean isFlightJointChanged() {
        FlightTransLine.Train train = mFragmentInfo.flightTransLine.train;
        String[] oldInfos = {train.date, train.dpt, train.arr};
        String[] newInfos = {mFragmentInfo.date, mFragmentInfo.dep, mFragmentInfo.arr};

        return !StringUtil.isTwoStringArraySame(oldInfos, newInfos)
                || !isTrainNoSameInJointMode(train.trainNo);
    }

    /**
     * Stores the flight part of the route under the new order number, but only when the train leg
     * is unchanged and the flight has a schema location.
     */
    private void saveFlightJointInfo(String key) {
        if (!isFlightJointChanged() &&
                !TextUtils.isEmpty(mFragmentInfo.flightTransLine.flight.schemaLocation)) {
            StoreManager.getInstance().put("FlightTransLine_key_" + key,
                    mFragmentInfo.flightTransLine.flight);
        }
    }

    /**
     * Keeps the requested passengers that appear on the account's list, using the account's own
     * object for non-children, since contains and indexOf use equals. Children are kept whether or
     * not they are listed. Duplicates are dropped. Children are then removed when they have no
     * guardian or their guardian is not kept. Example: [adult P, child C guarded by P, stranger S]
     * against [P] gives [P', C].
     */
    private List<PassengerInfo> check12306Passenger(List<PassengerInfo> passengerInfosFor12306,
                                                    List<PassengerInfo> passengerInfos) {
        List<PassengerInfo> list = new ArrayList<PassengerInfo>();
        List<PassengerInfo> child = new ArrayList<PassengerInfo>();
        // If either list is empty, nobody is kept.
        if (!ArrayUtil.isEmpty(passengerInfosFor12306) && !ArrayUtil.isEmpty(passengerInfos)) {
            for (int i = 0; i < passengerInfos.size(); i++) {
                PassengerInfo passengerInfo = passengerInfos.get(i);
                if (passengerInfosFor12306.contains(passengerInfo)) {
                    if (!list.contains(passengerInfo)) {
                        if (passengerInfo.ticketType == PassengerInfo.TICKET_TYPE_CHILD) {
                            list.add(passengerInfo);
                            child.add(passengerInfo);
                        } else {
                            int indexOf = passengerInfosFor12306.indexOf(passengerInfo);
                            if (indexOf >= 0 && indexOf < passengerInfosFor12306.size()) {
                                list.add(passengerInfosFor12306.get(indexOf));
                            }
                        }
                    }
                } else if (passengerInfo.ticketType == PassengerInfo.TICKET_TYPE_CHILD) {
                    if (!list.contains(passengerInfo)) {
                        list.add(passengerInfo);
                        child.add(passengerInfo);
                    }
                }
            }
        }
        for (int i = 0; i < child.size(); i++) {
            PassengerInfo passengerInfo = child.get(i);
            if (passengerInfo.guardian == null) {
                list.remove(passengerInfo);
            } else {
                if (list.contains(passengerInfo) && !list.contains(passengerInfo.guardian)) {
                    list.remove(passengerInfo);
                }
            }
        }

        return list;
    }

    private void saveAutoOrderFillInfo() {
        // Stores the live passenger list, the contact and the receiver. The slot differs by mode,
        // so account and no-account orders keep separate saved forms.
        mAutoOrderFillInfo.passengerList = mPassengerHolder.getData().passengers;
        mAutoOrderFillInfo.contactInfo = mContactHolder.getData();
        mAutoOrderFillInfo.receiverInfo = mInsuranceHolder.getData().receiverInfo;
        if (mIsUserChooseNoAccount) {
            AutoOrderFillUtil.saveAutoOrderFillInfo(mAutoOrderFillInfo, 0);
        } else {
            AutoOrderFillUtil.saveAutoOrderFillInfo(mAutoOrderFillInfo, 6);
        }
    }

    /**
     * The parameter object passed to the item view
     */
    public static class FragmentInfo extends BaseFragmentInfo {

        /**
         * used as serialVersionUID since this class implement Serializable interface
         */
        private static final long serialVersionUID = 1L;

        /**
         * Starts the form in no-account mode when true. validateData copies it before deciding
         * whether the form may open.
         */
        public boolean isUserChooseNoAccount;//is user chose not 12306 account to order

        /**
         * Travel date in yyyy-MM-dd. It is empty until chosen, which blocks searching and the
         * filter pickers.
         */
        public String date = "";

        /**
         * A copy of date taken when each station search starts.
         */
        public String searchDate = "";

        /**
         * Train number to preselect. It reaches the filter through numberList.
         */
        public String trainNumber = "";

        /**
         * Departure city. validateData also restores this default when the caller passes an empty
         * value.
         */
        public String dep = "北京";

        public String arr = "";

        /**
         * Seat to preselect on the first train. validateData strips it before use.
         */
        public String seat = "";

        /**
         * Transfer route whose first leg, when unchanged, records this order's number after a
         * successful submit.
         */
        public SearchStationToStationProtocol.TrainTransLine trainTransLine = new SearchStationToStationProtocol.TrainTransLine();

        /**
         * Flight route whose flight part is stored under the new order number when its train leg
         * is unchanged.
         */
        public FlightTransLine flightTransLine = new FlightTransLine();
    }
}
