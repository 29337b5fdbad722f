/*
 * Fills in and submits a ticket-grabbing order for one or more selected trains and seats.
 * validateData copies FragmentInfo into fields and reads server switches, initView puts one holder
 * per form section into its FrameLayout, and refreshView pushes the shared state into every holder
 * in a fixed order and recomputes prices. submitCloudRobTask validates the form, builds a
 * TrainOrderSaveProtocol request and routes the result code to payment, order detail, the order
 * list or a retry dialog. Events switch between account and no-account grabbing or report card
 * binding, and onBackPressed returns the edited form to the previous page.
 */
package com.lantalio.atom.train.module.rob_ticket.newOrderFill;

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

import com.alibaba.fastjson.JSONObject;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.constant.RequestCode;
import com.lantalio.atom.train.common.helper.ActFragHelper;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.HyBridgeManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;
import com.lantalio.atom.train.common.ui.fragment.OnActivityResultListener;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.ui.view.ItemRightBadge;
import com.lantalio.atom.train.common.utils.ArrayUtil;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.common.utils.CheckUtil;
import com.lantalio.atom.train.common.utils.JsonUtil;
import com.lantalio.atom.train.common.utils.StringUtil;
import com.lantalio.atom.train.common.utils.UserActionUtil;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.FragmentUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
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
import com.lantalio.atom.train.module.tied_sale.TiedSaleHolder;
import com.lantalio.atom.train.module.tiein.TieinHolder;
import com.lantalio.atom.train.protocol.OTARecommendProtocol;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the price bar, the price-detail panel root and the submit
 * button, and onClick tells them apart by view identity.
 */
public class NewRobTicketOrderFillFragment extends TrainBaseFragment<NewRobTicketOrderFillFragment.FragmentInfo>
        implements View.OnClickListener, RequestCode {

    @From(R.id.atom_train_rl_order_price)
    private RelativeLayout rl_order_price;
    @From(R.id.atom_train_rob_fl_selected_train_info)
    private FrameLayout fl_train_info;
    @From(R.id.atom_train_rob_fl_passenger_layout)
    private FrameLayout fl_passenger_layout;
    @From(R.id.atom_train_rob_fl_contact_layout)
    private FrameLayout fl_contact_layout;
    @From(R.id.atom_train_rob_fl_bind_card_layout)
    private FrameLayout fl_bind_card_layout;
    @From(R.id.atom_train_tv_order_price)
    private TextView atom_train_tv_order_price;
    @From(R.id.atom_train_ic_tri)
    private TextView ic_tri;
    @From(R.id.tv_price_label)
    private TextView tv_price_label;
    @From(R.id.atom_train_tv_order_price_label)
    private TextView tv_order_price_label;
    @From(R.id.atom_train_btn_submit)
    private Button btn_submit;
    @From(R.id.atom_train_fl_insurance_type)
    private FrameLayout fl_insurance_type;

    private String ext;
    private RobTicketSelectedInfoHolder mTraininfoHolder;
    private PassengerHolder mPassengerHolder;
    private ContactHolder mContactHolder;
    private InsuranceHolder mInsuranceHolder;
    private PriceDetailHolder mPriceHolder;
    /**
     * Holds the selected trains, seats and per-seat prices. The initial instance is replaced in
     * validateData by FragmentInfo.robTicketTrainMap, so every later read and write goes to the
     * same object the FragmentInfo holds.
     */
    private RobTicketTrainMap mRobFilter = new RobTicketTrainMap();
    private TieinHolder mTieinHolder;
    private double mOrderPrice;//车票总价（原价）
    private double mProductPrice;//产品的总价格(数量*单价  不包含原价)
    private double mTicketPrice;//车票价格(真实）
    private double mTicketHighPrice;//车票价格(原价)
    private double mDataPackagePrice;//数据包的价格
    private double mPriceSpread;//车票价格差
    /**
     * Booking data from the search step, replaced in validateData by
     * FragmentInfo.orderBookingData. Most refresh methods read it for station names, insurance and
     * tie-in products, tied-sale labels and student limits.
     */
    private OrderBookingFromSearchProtocol.Result.OrderBookingData mOrderBookingData = new OrderBookingFromSearchProtocol.Result.OrderBookingData();
    private TrainOrderSaveProtocol.Result.OrderSubmitData mOrderSubmitData = new TrainOrderSaveProtocol.Result.OrderSubmitData();
    private boolean mBindInsuranceSwitch;
    /**
     * Server switch that allows grabbing without a logged-in account. checkNonWorkSupport uses it
     * to decide whether no-account mode can be forced outside working hours, and it is also passed
     * to the passenger and insurance holders.
     */
    private boolean mRobNoAccountSwitch;
    private boolean mIsUserChooseNoAccount;//true:不登陆账号抢票 false:登陆账号抢票
    private ReceiverInfo mReceiverInfo = new ReceiverInfo();
    private OrderBookingFromSearchProtocol.Result.Product mDataPackage = new OrderBookingFromSearchProtocol.Result.Product();
    /**
     * Default insurance from the booking step. It becomes the selection when the user switches to
     * no-account mode while the selected insurance has a zero price, and its price is reported in
     * the submit statistics.
     */
    public OrderBookingFromSearchProtocol.Result.InsuranceProduct defaultInsurance = new OrderBookingFromSearchProtocol.Result.InsuranceProduct();
    /**
     * Monitor fetched under the "innerCat" key in onActivityCreated. Its value is sent with the
     * order and it records payment-retry entries. The service instance is destroyed after a submit
     * that returns result 0.
     */
    private Monitor mMonitor;
    private RedpackageHolder mRedpackageHolder;
    /**
     * Saved passengers, contact and receiver, loaded in validateData. refreshPassenger,
     * refreshContact and refreshInsurance seed their holders from it on first use, and
     * saveAutoOrderFillInfo writes it back just before each submit.
     */
    private AutoOrderFillUtil.AutoOrderFillInfo mAutoOrderFillInfo = new AutoOrderFillUtil.AutoOrderFillInfo();
    /**
     * Makes sure the passenger list is taken from FragmentInfo or the saved auto-fill data only on
     * the first refreshPassenger call, so later refreshes keep the user's edits.
     */
    private boolean mIsAutoOrderFilled = false;
    private BindCardHolder mBindCardHolder;
    /**
     * Extra key/value pairs taken from server alert buttons of types 0 and 2 in onDialogClick and
     * sent as reqThrough on the next submit. Entries only accumulate; nothing in this class clears
     * the map.
     */
    private Map<String, String> mReqThrough = new HashMap<String, String>();
    /**
     * Server switch for the card-binding grab option. When it is off, the bind-card section stays
     * hidden and BIND_CARD_SUCCESS only triggers a refresh.
     */
    private boolean mBindCardSwitch;
    /**
     * 是否展示保险
     */
    private boolean mIsShowInsurance;
    /**
     * 学生票座席限制
     */
    private List<String> mStudentSeatLimit = new ArrayList<String>();
    /**
     * 学生票日期限制
     */
    private String mStudentDateLimit = "";
    @From(R.id.atom_train_fl_tied_sale)
    private FrameLayout rob_fl_tied_sale;
    private TiedSaleHolder mTiedSaleHolder;
    private int maxTrainCount = 5;
    private List<String> seatList = new ArrayList<>();
    private List<String> numberList = new ArrayList<>();
    private List<OrderBookingFromSearchProtocol.Result.ProductInfo> mDefaultProduct = new ArrayList<>();
    private List<OrderBookingFromSearchProtocol.Result.TiedSale> mDefaultTiedSale = new ArrayList<>();
    @From(R.id.atom_train_fl_tiein)
    private FrameLayout rob_fl_tiein;

    @Override
    protected boolean hasRegist() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.atom_train_rob_ticket_order_fill_fragment_new, container, false);
    }

    /**
     * Registers for the two event types handled in onEventChanged, and onDestroy removes the same
     * registrations. The "verify" entry is removed from StoreManager each time the page is
     * created, and getUserData is called with a callback that ignores its result.
     */
    @Override
    protected void onActivityCreated() {
        super.onActivityCreated();
        EventManager.getInstance().regist("RobTicketWithNotAccountEvent", this);
        EventManager.getInstance().regist("BIND_CARD_SUCCESS", this);
        StoreManager.getInstance().remove("verify");
        HyBridgeManager.getInstance().getUserData(this, new HyBridgeManager.Callback() {
            @Override
            public void onResult(JSONObject result) {
            }
        });
        mMonitor = MonitorService.getInstance().getMonitor("innerCat");
    }

    /**
     * Input passed in by the opening page. deadLine is compared as a "yyyy-MM-dd HH:mm" string in
     * checkParam, date is removed from robTicketTrainMap.dateList at submit, and
     * isNeedOpen12306ListPage is reset after it has emptied the passenger list once.
     */
    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;
        public String deadLine = "";
        public OrderBookingFromSearchProtocol.Result.InsuranceProduct selectedInsurance = new OrderBookingFromSearchProtocol.Result.InsuranceProduct();
        public RobTicketTrainMap robTicketTrainMap = new RobTicketTrainMap();
        public ReceiverInfo receiverInfo = new ReceiverInfo();
        public OrderBookingFromSearchProtocol.Result.OrderBookingData orderBookingData = new OrderBookingFromSearchProtocol.Result.OrderBookingData();
        public OrderBookingFromSearchProtocol.Result.InsuranceProduct defaultInsurance = new OrderBookingFromSearchProtocol.Result.InsuranceProduct();
        public String date = "";
        public SearchStationToStationProtocol.TrainTransLine trainTransLine = new SearchStationToStationProtocol.TrainTransLine();
        public FlightTransLine flightTransLine = new FlightTransLine();
        public Map<String, String> reqThrough = new HashMap<String, String>();
        public List<PassengerInfo> passengers = new ArrayList<PassengerInfo>();
        public boolean isNeedOpen12306ListPage;
        /**
         * Marks insurance as opened on the previous page. Either this flag or
         * InsuranceHolder.isInsuranceOpened sets the insurance select status in the submit
         * statistics.
         */
        public boolean isOpenedInsurance;
        public boolean isUserChooseNoAccount = false;
        public String phoneNum = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.getInstance().unregist("RobTicketWithNotAccountEvent", this);
        EventManager.getInstance().unregist("BIND_CARD_SUCCESS", this);
    }

    /**
     * Handles an event only when the base class did not. Returns true when the base class or one
     * of the two types here handled it, and false for any other type.
     */
    @Override
    public boolean onEventChanged(String group, String type, Object data) {
        boolean isChange = true;
        if (!super.onEventChanged(group, type, data)) {
            if (type.equals("RobTicketWithNotAccountEvent")) {
                // A null payload toggles the mode and a Boolean payload sets it directly. Any
                // other payload type fails the cast.
                if (data == null) {
                    mIsUserChooseNoAccount = !mIsUserChooseNoAccount;
                } else {
                    mIsUserChooseNoAccount = (Boolean) data;
                }
                // Entering no-account mode while the selected insurance has a zero price falls
                // back to defaultInsurance in both FragmentInfo and the insurance holder, so the
                // default product is preselected.
                if (mIsUserChooseNoAccount) {
                    if (mFragmentInfo.selectedInsurance.price == 0) {
                        mFragmentInfo.selectedInsurance = defaultInsurance;
                        mInsuranceHolder.setSelectedInsurance(defaultInsurance);
                    }
                }
                // Every switch of mode discards the chosen passengers. The form is refreshed with
                // an empty list and the add-passenger flow opens at once.
                mPassengerHolder.getData().passengers.clear();
                refreshView();
                mPassengerHolder.onAddPassengerClick();
            } else if (type.equals("BIND_CARD_SUCCESS")) {
                // The payload is the binding holder's info. When the switch is on it is marked
                // open, still needing a request and no longer binding, so onResume no longer sees
                // it as an unfinished binding.
                BindCardHolder.HolderInfo bindCardHolderInfo = (BindCardHolder.HolderInfo) data;
                if (mBindCardSwitch) {
                    bindCardHolderInfo.isBindingCardOpen = true;
                    bindCardHolderInfo.isNeedRequest = true;
                    bindCardHolderInfo.inBinding = false;
                    mBindCardHolder.setData(bindCardHolderInfo);
                }
                refreshView();
            } else {
                isChange = false;
            }
        }

        return isChange;
    }

    /**
     * Runs before initView, and returning false stops page setup. It copies the FragmentInfo state
     * into fields and reads the server switches and saved auto-fill data. Outside working hours it
     * either switches to no-account mode or opens the non-working page.
     */
    @Override
    protected boolean validateData() {
        mRobFilter.selectTrainNos.addAll(numberList);
        mRobFilter.selectTrainSeats.addAll(seatList);
        // From here on these fields share objects with FragmentInfo, so edits made through them
        // also change mFragmentInfo.
        mOrderBookingData = mFragmentInfo.orderBookingData;
        mRobFilter = mFragmentInfo.robTicketTrainMap;
        defaultInsurance = mFragmentInfo.defaultInsurance;
        mIsUserChooseNoAccount = mFragmentInfo.isUserChooseNoAccount;
        mReceiverInfo = mFragmentInfo.receiverInfo;
        // Snapshots of the initially selected tie-in products and tied-sale labels. At submit they
        // are passed to UserActionUtil next to the final selections.
        mDefaultProduct = OrderBookingFromSearchProtocol.Result.Product.getSelected(mOrderBookingData.product.productInfo);
        mDefaultTiedSale = OrderBookingFromSearchProtocol.Result.TiedSale.getSelected(mOrderBookingData.bundleLabels);
        // Keeps the default of 5 when the config entry is empty. A non-empty value is parsed with
        // Integer.parseInt.
        if (!TextUtils.isEmpty(ServerConfigManager.getInstance().getServerConfig("multiTrainRob.maxTrainCount"))) {
            maxTrainCount = Integer.parseInt(ServerConfigManager.getInstance().getServerConfig("multiTrainRob.maxTrainCount"));
        }
        mBindCardSwitch = ServerConfigManager.getInstance().isOpen("switch.daikou.rob");
        mRobNoAccountSwitch = ServerConfigManager.getInstance().isOpen("switch.grabNoAccount");
        mBindInsuranceSwitch = ServerConfigManager.getInstance().isOpen("switch.grabNoAccount.bind.insurance");
        // Loads the saved form data under key 6, the same key saveAutoOrderFillInfo writes in
        // account mode.
        mAutoOrderFillInfo = AutoOrderFillUtil.getAutoOrderFillInfo(6);
        // checkNonWorkSupport runs only outside working hours, and it may set
        // mIsUserChooseNoAccount, overriding the value copied from FragmentInfo above.
        if (!CalendarUtil.isWorkingTime() && !checkNonWorkSupport()) {
            showNonWorkPage();
            return false;
        }
        // Student limits are parsed only after mOrderBookingData has been set, because they read
        // its studentSeatLimit, studentDateLimit and train dates.
        initStudentSeatLimit();
        return true;
    }

    /**
     * Each init method creates one holder and attaches its root view to its container. Holders get
     * their data later in refreshView, except the passenger holder, which receives its starting
     * settings here.
     */
    @Override
    protected void initView() {
        initTitle();
        initTrainInfo();
        initPassenger();
        initContact();
        initBindingCard();
        initTiedSale();
        initTiein();
        initRedpackage();
        initInsurance();
        initBottom();
    }

    private void initTitle() {

        final ItemRightBadge itemRight = new ItemRightBadge(getContext());
        itemRight.setTextTypeItem("预订须知");
        itemRight.setTextSize(16);
        // The badge shows until the item is first clicked. The stored flag reads as true when it
        // is absent, and the click stores false so later visits hide the badge.
        if ((Boolean) StoreManager.getInstance().get("ROBTICKET_FAQ_FIRST_CLICK", true)) {
            itemRight.showBadgeView();
        } else {
            itemRight.hideBadgeView();
        }
        itemRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QASMDispatcher.dispatchVirtualMethod(this, v,
                        "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
                onItemRightClick();
                itemRight.hideBadgeView();
                StoreManager.getInstance().put("ROBTICKET_FAQ_FIRST_CLICK", false);
            }
        });

        // The 10dp padding and 100dp width are converted to pixels through UIUtil.dip2px before
        // use.
        int padding = UIUtil.dip2px(10);
        itemRight.setPadding(padding, 0, padding, 0);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(UIUtil.dip2px(100), LinearLayout.LayoutParams.WRAP_CONTENT);
        itemRight.setLayoutParams(ll);

        setTitleBar("订单填写", true, itemRight);
    }

    private void initTrainInfo() {
        mTraininfoHolder = new RobTicketSelectedInfoHolder(this);
        fl_train_info.addView(mTraininfoHolder.getRootView());
    }

    private void initPassenger() {
        mPassengerHolder = new PassengerHolder(this);
        PassengerHolder.HolderInfo holderInfo = new PassengerHolder.HolderInfo();
        // Starts in account mode with at most five passengers. refreshPassenger later sets is12306
        // from the no-account choice.
        holderInfo.is12306 = true;
        holderInfo.maxCount = 5;
        mPassengerHolder.setData(holderInfo);
        fl_passenger_layout.addView(mPassengerHolder.getRootView());
    }

    private void initContact() {
        mContactHolder = new ContactHolder(this);
        fl_contact_layout.addView(mContactHolder.getRootView());
    }

    private void initBindingCard() {
        mBindCardHolder = new BindCardHolder(this);
        fl_bind_card_layout.addView(mBindCardHolder.getRootView());
    }

    private void initTiedSale() {
        mTiedSaleHolder = new TiedSaleHolder(this);
        rob_fl_tied_sale.addView(mTiedSaleHolder.getRootView());
    }


    private void initTiein() {
        mTieinHolder = new TieinHolder(this);
        // Clears the container first, so a repeated call does not stack a second holder view.
        rob_fl_tiein.removeAllViews();
        rob_fl_tiein.addView(mTieinHolder.getRootView());
    }

    @From(R.id.atom_train_orderFill_fl_redpackage)
    private FrameLayout fl_redpackage_layout;

    private void initRedpackage() {
        mRedpackageHolder = new RedpackageHolder(this);
        fl_redpackage_layout.addView(mRedpackageHolder.getRootView());
    }

    /**
     * Shows the insurance section only when the incoming selected insurance has no positive price.
     * A priced selection from the previous page stays fixed, and the price and submit code then
     * read it from mFragmentInfo.selectedInsurance.
     */
    private void initInsurance() {
        mInsuranceHolder = new InsuranceHolder(this);
        if (mFragmentInfo.selectedInsurance.price <= 0) {
            mIsShowInsurance = true;
            // In no-account mode the default product becomes the selection. Each product whose
            // code matches it is flagged selected and every other product is unflagged.
            if (mIsUserChooseNoAccount) {
                mFragmentInfo.selectedInsurance = defaultInsurance;
                for (OrderBookingFromSearchProtocol.Result.InsuranceProduct insuranceProduct : mFragmentInfo.orderBookingData.insuranceInfo.insuranceProducts) {
                    if (mFragmentInfo.defaultInsurance.productCode.equals(insuranceProduct.productCode)) {
                        insuranceProduct.selected = true;
                    } else {
                        insuranceProduct.selected = false;
                    }
                }
            }
            fl_insurance_type.addView(mInsuranceHolder.getRootView());
        } else {
            mIsShowInsurance = false;
        }
    }

    /**
     * The price bar and the price-detail panel root both toggle the panel through onClick. The
     * panel holder is created here, but it is attached only when shown.
     */
    private void initBottom() {
        rl_order_price.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        mPriceHolder = new PriceDetailHolder(this);
        mPriceHolder.getRootView().setOnClickListener(this);
    }

    /**
     * The order of these calls matters. Contact runs before tie-in and insurance because both read
     * the contact phone. calculateOrderPrice runs after insurance so it sees the current
     * selection. Red package and price come last so they use the new mOrderPrice. As a result,
     * refreshContact sees mTicketPrice from the previous pass, which is 0 on the first one.
     */
    @Override
    protected void refreshView() {
        refreshTrainInfo();
        refreshPassenger();
        refreshContact();
        refreshBindingCard();
        refreshTiedSale();
        refreshTieinHolder();
        refreshInsurance();
        calculateOrderPrice();
        refreshRedPackage();
        refreshPrice();
    }

    private void refreshTrainInfo() {
        RobTicketSelectedInfoHolder.HolderInfo selectedInfo = mTraininfoHolder.getData();
        // Builds the train summary only once, and later refreshes leave it as first set.
        if (selectedInfo == null) {
            selectedInfo = new RobTicketSelectedInfoHolder.HolderInfo();
            selectedInfo.dep = mOrderBookingData.train.dStation;
            selectedInfo.arr = mOrderBookingData.train.aStation;
            selectedInfo.date = mFragmentInfo.date;
            selectedInfo.robTicketTrainMap = mFragmentInfo.robTicketTrainMap;
            mTraininfoHolder.setData(selectedInfo);
        }
    }

    /**
     * Pushes mode, verification and student eligibility into the passenger holder. When the
     * selected seats or the travel date do not allow student tickets, it converts students to
     * adults and shows a dialog.
     */
    private void refreshPassenger() {
        PassengerHolder.HolderInfo passengerHolderInfo = mPassengerHolder.getData();
        if (!mIsAutoOrderFilled) {
            mIsAutoOrderFilled = true;
            // When no passengers were passed in, the saved auto-fill list is filtered by
            // check12306Passenger against the account's passengers. Only account passengers and
            // children whose guardian is kept remain.
            if (ArrayUtil.isEmpty(mFragmentInfo.passengers)) {
                passengerHolderInfo.passengers = check12306Passenger(HyBridgeManager.getInstance().getPassengers(), mAutoOrderFillInfo.passengerList);
            } else {
                passengerHolderInfo.passengers = mFragmentInfo.passengers;
            }
        }
        passengerHolderInfo.preVerify = mOrderBookingData.preVerify;
        passengerHolderInfo.is12306 = !mIsUserChooseNoAccount;
        passengerHolderInfo.robNoAccountSwitch = mRobNoAccountSwitch;

        // Stays true when there is no seat limit or no selected seat. Otherwise every selected
        // seat's ticket id must be in the limit list, and the first miss sets false and stops the
        // loop. Example: limit [a, b] with seats mapping to [a, c] gives true, then false.
        boolean isStudentSeat = true;
        if (mStudentSeatLimit.size() > 0 && mRobFilter.selectTrainSeats.size() > 0) {
            for (int i = 0; i < mRobFilter.selectTrainSeats.size(); i++) {
                String id = mRobFilter.getTicketId(mRobFilter.selectTrainSeats.get(i));
                isStudentSeat = mStudentSeatLimit.contains(id);
                if (!isStudentSeat) {
                    break;
                }
            }
        }
        passengerHolderInfo.childTicketTip = mOrderBookingData.buyChildTicketTip;
        passengerHolderInfo.agentId = mOrderBookingData.agentId;
        // An empty mStudentDateLimit means the travel date falls inside a student period.
        passengerHolderInfo.isStudentDate = TextUtils.isEmpty(mStudentDateLimit);
        passengerHolderInfo.isStudentSeat = isStudentSeat;
        passengerHolderInfo.isPaperType = false;
        // A one-shot request: the flag is reset after the list is cleared, so later refreshes keep
        // the passengers.
        if (mFragmentInfo.isNeedOpen12306ListPage) {
            passengerHolderInfo.passengers.clear();
            mFragmentInfo.isNeedOpen12306ListPage = false;
        }
        mPassengerHolder.setData(passengerHolderInfo);
        // The seat limit is checked before the date limit, so at most one of the two dialogs shows
        // per refresh.
        if (PassengerInfo.getStudents(mPassengerHolder.getData().passengers).size() > 0) {
            if (!isStudentSeat) {
                mPassengerHolder.changeStudentToAdult();
                DialogUtil.showDialog(this, "提示", "学生票可售坐席为硬卧、硬座、二等座、无座，其他坐席只能买全价成人票，已自动调整为成人票。");
            } else if (!TextUtils.isEmpty(mStudentDateLimit)) {
                mPassengerHolder.changeStudentToAdult();
                DialogUtil.showDialog(this, "提示", mStudentDateLimit);
            }
        }
    }

    private void refreshBindingCard() {//刷新信用抢的view
        // The section shows only when the switch is on and at least one passenger exists. The
        // first time, it gets a closed option that still needs a request.
        if (mBindCardSwitch) {
            if (!ArrayUtil.isEmpty(mPassengerHolder.getData().passengers)) {
                BindCardHolder.HolderInfo bindCardHolderInfo = mBindCardHolder.getData();
                if (bindCardHolderInfo == null) {
                    bindCardHolderInfo = new BindCardHolder.HolderInfo();
                    bindCardHolderInfo.isBindingCardOpen = false;
                    bindCardHolderInfo.isNeedRequest = true;
                }
                mBindCardHolder.setData(bindCardHolderInfo);
                fl_bind_card_layout.setVisibility(View.VISIBLE);
            } else {
                fl_bind_card_layout.setVisibility(View.GONE);
            }
        } else {
            fl_bind_card_layout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both holders are null until initView runs, so resumes that happen before the view is
        // built skip this check.
        if (mPassengerHolder != null && mBindCardHolder != null) {
            BindCardHolder.HolderInfo bindCardHolderInfo = mBindCardHolder.getData();
            if (bindCardHolderInfo != null) {
                // 绑卡未完成时关闭信用抢选项
                if (bindCardHolderInfo.isBindingCardOpen && bindCardHolderInfo.inBinding && TextUtils.isEmpty(bindCardHolderInfo.cardID)) {
                    bindCardHolderInfo.isBindingCardOpen = false;
                    bindCardHolderInfo.inBinding = false;
                    refreshBindingCard();
                    refreshRedPackage();//更新红包reset 已用代金券等
                }
            }
        }
    }

    /**
     * On first use the contact comes from the saved auto-fill info, and that object itself is
     * edited. A phone passed in FragmentInfo takes priority, and a blank name or phone is then
     * filled from the first passenger.
     */
    private void refreshContact() {
        ContactInfo contactInfo = mContactHolder.getData();
        if (contactInfo == null) {
            contactInfo = mAutoOrderFillInfo.contactInfo;
            if (!TextUtils.isEmpty(mFragmentInfo.phoneNum)) {
                contactInfo.phone = mFragmentInfo.phoneNum;
            }
        }

        if (!ArrayUtil.isEmpty(mPassengerHolder.getData().passengers)) {
            PassengerInfo info = mPassengerHolder.getData().passengers.get(0);
            if (TextUtils.isEmpty(contactInfo.name)) {
                contactInfo.name = info.name;
            }
            if (TextUtils.isEmpty(contactInfo.phone)) {
                contactInfo.phone = info.phone;
            }
        }

        // mTicketPrice is set in calculateOrderPrice, which runs after this method, so it is 0 on
        // the first pass. In that case the price of the first selected seat on the first selected
        // train is read from selectTrainSeatDes. When that entry is missing, the ticket price is
        // left unchanged.
        if (mTicketPrice > 0) {
            contactInfo.ticketPrice = "" + mTicketPrice;
        } else {
            String firstTrain = ArrayUtil.isEmpty(mRobFilter.selectTrainNos) ? "" : mRobFilter.selectTrainNos.get(0);
            String firstSeat = ArrayUtil.isEmpty(mRobFilter.selectTrainSeats) ? "" : mRobFilter.selectTrainSeats.get(0);
            if (!TextUtils.isEmpty(firstTrain) && !TextUtils.isEmpty(firstSeat)) {
                if (mRobFilter.selectTrainSeatDes.get(firstTrain) != null && mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat) != null) {
                    contactInfo.ticketPrice = String.valueOf(mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat));
                }
            }
        }
        // bizMod "4" is the same mode value given as 4 to the other holders and to the submit
        // request.
        contactInfo.dataPackage = mDataPackage;
        contactInfo.bizMod = "4";
        mContactHolder.setData(contactInfo);
    }

    private void refreshTiedSale() {
        TiedSaleHolder.TiedSaleHolderInfo tiedSaleHolderInfo = mTiedSaleHolder.getData();
        if (tiedSaleHolderInfo == null) {
            tiedSaleHolderInfo = new TiedSaleHolder.TiedSaleHolderInfo();
        }
        // The products are the booking data's own bundleLabels, so num is written onto those
        // shared objects.
        tiedSaleHolderInfo.tiedSaleProducts = mOrderBookingData.bundleLabels;
        if (!ArrayUtils.isEmpty(tiedSaleHolderInfo.tiedSaleProducts)) {
            for (OrderBookingFromSearchProtocol.Result.TiedSale product : tiedSaleHolderInfo.tiedSaleProducts) {
                // Quantities are reset on every refresh. A closed product gets 0. An open one gets
                // the passenger count when countTag is set, otherwise defaultNum when ceilOfNum
                // exceeds 1, else 1. Example: with 3 passengers and countTag set, num is 3;
                // without countTag, with ceilOfNum 4 and defaultNum 2, num is 2.
                if (product.open) {
                    product.num = (product.countTag) ? mPassengerHolder.getData().passengers.size() : (product.ceilOfNum > 1 ? product.defaultNum : 1);
                } else {
                    product.num = 0;
                }
            }
        }
        tiedSaleHolderInfo.passengerCount = mPassengerHolder.getData().passengers.size();
        mTiedSaleHolder.setData(tiedSaleHolderInfo);
    }

    /**
     * Reads mContactHolder's data, so refreshContact must have run first. calculateOrderPrice and
     * refreshPrice then read productPrice, dataPackagePrice and the selected lists from this
     * holder.
     */
    private void refreshTieinHolder() {
        TieinHolder.TieinHolderInfo tieinHolderInfo = mTieinHolder.getData();
        if (tieinHolderInfo == null) {
            tieinHolderInfo = new TieinHolder.TieinHolderInfo();
        }
        tieinHolderInfo.orderBookingData = mOrderBookingData;
        tieinHolderInfo.passengerCount = mPassengerHolder.getData().passengers.size();
        tieinHolderInfo.dataPackage = mDataPackage;
        tieinHolderInfo.phoneNumber = mContactHolder.getData().phone;
        tieinHolderInfo.isRobTicket = true;
        mTieinHolder.setData(tieinHolderInfo);
    }

    /**
     * The first call only creates the info. On later calls, an open credit-binding option unchecks
     * all vouchers, shows a message and sets cancelRedPackage. Once the option is closed again
     * with that flag set, vouchers are reset, the message is cleared and the flag is dropped, so
     * the reset happens once per switch-off.
     */
    private void refreshRedPackage() {
        RedpackageHolder.RedpackageInfo redpackageInfo = mRedpackageHolder.getData();
        if (redpackageInfo == null) {
            redpackageInfo = new RedpackageHolder.RedpackageInfo();
        } else {
            //红包无法与抢抢同时使用，抢抢开关打开并且有红包的需要给出提示，并禁止使用红包
            if (mBindCardHolder != null && mBindCardHolder.getData() != null) {
                if (mBindCardHolder.getData().isBindingCardOpen) {
                    redpackageInfo.showMsg = "信用抢不支持使用代金券哦";
                    mRedpackageHolder.setRedPackagesUnchecked();
                    cancelRedPackage = true;
                }
            }
            if (cancelRedPackage && !mBindCardHolder.getData().isBindingCardOpen) {//用户变回普通抢票时
                mRedpackageHolder.resetRedPackages();
                cancelRedPackage = false;
                redpackageInfo.showMsg = "";
            }
        }
        // mOrderPrice comes from calculateOrderPrice just before this call, and it does not
        // include tied-sale prices.
        redpackageInfo.orderPrice = mOrderPrice;
        redpackageInfo.bizMode = 4;
        redpackageInfo.passengerCount = mPassengerHolder.getData().passengers.size();
        mRedpackageHolder.setData(redpackageInfo);
    }

    /**
     * When the section is enabled, it is filled and shown only if there are passengers and either
     * insurance or tie-in products exist. Otherwise it is hidden but still receives the booking
     * data. When initInsurance disabled it, it simply stays hidden.
     */
    private void refreshInsurance() {
        if (mIsShowInsurance) {
            if (!ArrayUtil.isEmpty(mPassengerHolder.getData().passengers) && (!ArrayUtil.isEmpty(mOrderBookingData.insuranceInfo.insuranceProducts) || !ArrayUtil.isEmpty(mOrderBookingData.product.productInfo))) {
                InsuranceHolder.HolderInfo holderInfo = mInsuranceHolder.getData();
                if (holderInfo == null) {
                    holderInfo = new InsuranceHolder.HolderInfo();
                    // Receiver data is seeded from auto-fill only once. After that, mReceiverInfo
                    // follows the holder's receiver on every refresh, and submit sends it as the
                    // order receiver.
                    holderInfo.receiverInfo = mAutoOrderFillInfo.receiverInfo;
                }
                holderInfo.bizMode = 4;
                holderInfo.orderBookingData = mOrderBookingData;
                holderInfo.InsuranceCount = mPassengerHolder.getInsuranceCount();
                mReceiverInfo = holderInfo.receiverInfo;
                holderInfo.isRobTicket = true;
                holderInfo.bindInsuranceSwitch = mBindInsuranceSwitch;
                holderInfo.isUserChooseNoAccount = mIsUserChooseNoAccount;
                holderInfo.robNoAccountSwitch = mRobNoAccountSwitch;
                holderInfo.defaultInsurance = defaultInsurance;
                holderInfo.passengerCount = mPassengerHolder.getData().passengers.size();
                holderInfo.dataPackage = mDataPackage;
                holderInfo.phoneNumber = mContactHolder.getData().phone;
                mInsuranceHolder.setData(holderInfo);
                fl_insurance_type.setVisibility(View.VISIBLE);
            } else {
                fl_insurance_type.setVisibility(View.GONE);
                InsuranceHolder.HolderInfo holderInfo = new InsuranceHolder.HolderInfo();
                holderInfo.orderBookingData = mOrderBookingData;
                mInsuranceHolder.setData(holderInfo);
            }
        } else {
            fl_insurance_type.setVisibility(View.GONE);
        }
    }

    /**
     * The shown total charges the highest price (mTicketHighPrice) per passenger, unlike
     * mOrderPrice, which uses the first seat's price. Example: high price 180, 2 passengers,
     * product 5 each, data package 10, 2 insured at 20, tied sale 15 and voucher 30 give 360 + 10
     * + 10 + 40 + 15 - 30 = 405.
     */
    private void refreshPrice() {
        int passengerNum = mPassengerHolder.getData().passengers.size();
        double totalTicketPrice = mTicketHighPrice * passengerNum;
        // The insured count comes from the passenger holder and can be below the passenger count.
        // When the section is shown, the holder's current choice replaces FragmentInfo's
        // insurance.
        double totalInsurancePrice = mFragmentInfo.selectedInsurance.price * mPassengerHolder.getInsuranceCount();
        if (mIsShowInsurance) {
            totalInsurancePrice = mInsuranceHolder.getSelectedInsurance().price * mPassengerHolder.getInsuranceCount();
        }
        double redPackegeReduction = mRedpackageHolder.getRedpackagePrice();
        double totalProductPrice = mProductPrice * passengerNum;
        double tiedSalePrice = mTiedSaleHolder.getPriceOfSelectedProducts();
        atom_train_tv_order_price.setText(BusinessUtils.formatDouble2String(totalTicketPrice + totalProductPrice + mDataPackagePrice + totalInsurancePrice + tiedSalePrice - redPackegeReduction));

        // A positive discount fills the label line, so the price row stops being vertically
        // centred.
        if (redPackegeReduction > 0) {
            tv_order_price_label.setText("已优惠" + redPackegeReduction + "元");
            adjustPriceLayout(false);
        } else {
            tv_order_price_label.setText("");
            adjustPriceLayout(true);
        }
        PriceDetailHolder.HolderInfo holderInfo = new PriceDetailHolder.HolderInfo();
        holderInfo.bizmode = 4;//抢票模式
        holderInfo.ticketPrice = mTicketPrice;//车票原价
        holderInfo.optionPrice = mPriceSpread;//车票价格差
        holderInfo.passengerCount = passengerNum;//乘客人数
        if (mIsShowInsurance) {
            holderInfo.insurancePrice = mInsuranceHolder.getSelectedInsurance().price;
        } else {
            holderInfo.insurancePrice = mFragmentInfo.selectedInsurance.price;//单个保险价格
        }
        holderInfo.insuranceCount = mPassengerHolder.getInsuranceCount();//购买保险人数
        holderInfo.insuranceName = mOrderBookingData.packageShowName;//保险名称
        // In the detail lines, tie-in products count once per passenger, data packages once per
        // order, and tied sales use the num set in refreshTiedSale. Only the first entry of each
        // productList is shown.
        holderInfo.otherPrices = new ArrayList<PriceDetailHolder.OtherPrice>();
        if (!ArrayUtil.isEmpty(mTieinHolder.selectedProduct)) {
            for (int i = 0; i < mTieinHolder.selectedProduct.size(); i++) {
                OrderBookingFromSearchProtocol.Result.ProductInfo productInfo = mTieinHolder.selectedProduct.get(i);
                PriceDetailHolder.OtherPrice otherPrice = new PriceDetailHolder.OtherPrice();
                otherPrice.name = productInfo.productList.get(0).pDesc;
                otherPrice.price = productInfo.productList.get(0).pPrice;
                otherPrice.count = passengerNum;
                holderInfo.otherPrices.add(otherPrice);
            }

        }
        if (!ArrayUtil.isEmpty(mTieinHolder.selectedDataPackage)) {
            for (int i = 0; i < mTieinHolder.selectedDataPackage.size(); i++) {
                OrderBookingFromSearchProtocol.Result.ProductInfo productInfo = mTieinHolder.selectedDataPackage.get(i);
                PriceDetailHolder.OtherPrice otherPrice = new PriceDetailHolder.OtherPrice();
                otherPrice.name = productInfo.productList.get(0).pDesc;
                otherPrice.price = productInfo.productList.get(0).pPrice;
                otherPrice.count = 1;
                holderInfo.otherPrices.add(otherPrice);
            }
        }
        if (!ArrayUtils.isEmpty(mTiedSaleHolder.getSelectedTileSaleProducts())) {
            for (OrderBookingFromSearchProtocol.Result.TiedSale product : mTiedSaleHolder.getSelectedTileSaleProducts()) {
                PriceDetailHolder.OtherPrice otherPrice = new PriceDetailHolder.OtherPrice();
                otherPrice.name = product.title;
                otherPrice.price = product.unitPrice;
                otherPrice.count = product.num;
                holderInfo.otherPrices.add(otherPrice);
            }
        }
        holderInfo.redPackagePrice = redPackegeReduction;
        mPriceHolder.setData(holderInfo);
    }

    /**
     * Toggles the CENTER_VERTICAL rule on both views, where passing 0 removes the rule. The
     * existing LayoutParams objects are edited in place.
     */
    private void adjustPriceLayout(boolean isVertCentered) {
        RelativeLayout.LayoutParams layoutParams_reLabel = (RelativeLayout.LayoutParams) tv_price_label.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams_rePrice = (RelativeLayout.LayoutParams) atom_train_tv_order_price.getLayoutParams();
        if (isVertCentered) {
            layoutParams_reLabel.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams_rePrice.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        } else {
            layoutParams_reLabel.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            layoutParams_rePrice.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        }
    }

    @Override
    public void onClick(View view) {
        QASMDispatcher.dispatchVirtualMethod(this, view,
                "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
        // QASMDispatcher is called with the listener signature on every click, before the page's
        // own handling runs.
        if (view == rl_order_price || view == mPriceHolder.getRootView()) {
            onOrderPriceCilck();
        } else if (view == btn_submit) {
            submitCloudRobTask();
        }
    }

    private void onItemRightClick() {
        FaqFragment.FragmentInfo fragmentInfo = new FaqFragment.FragmentInfo();
        fragmentInfo.type = 3;//3 代表抢票选项
        VDNSDispatcher.open(this, "faq", fragmentInfo);
    }

    /**
     * A panel that is attached means it is showing, so a click hides it. With no panel and no
     * positive order price nothing happens; otherwise the panel is shown. Both views are disabled
     * for the 300 ms arrow rotation and re-enabled in onAnimationEnd, which ignores clicks made
     * mid-animation.
     */
    private void onOrderPriceCilck() {
        if (mPriceHolder.getRootView().getParent() != null) {// 隐藏动画
            mPriceHolder.hiden();
            RotateAnimation ra = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // setFillAfter keeps the arrow rotated until onAnimationEnd clears the animation and
            // swaps in the matching arrow glyph.
            ra.setFillAfter(true);
            ra.setDuration(300);
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ic_tri.clearAnimation();
                    ic_tri.setText(R.string.atom_train_icon_price_arrow_up);
                    rl_order_price.setEnabled(true);
                    mPriceHolder.getRootView().setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rl_order_price.setEnabled(false);
            mPriceHolder.getRootView().setEnabled(false);
            ic_tri.startAnimation(ra);
        } else if (mOrderPrice <= 0) {

        } else {// 显示动画
            mPriceHolder.show(rl_order_price);
            RotateAnimation ra = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(300);
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ic_tri.clearAnimation();
                    ic_tri.setText(R.string.atom_train_icon_price_arrow_down);
                    rl_order_price.setEnabled(true);
                    mPriceHolder.getRootView().setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rl_order_price.setEnabled(false);
            mPriceHolder.getRootView().setEnabled(false);
            ic_tri.startAnimation(ra);
        }
    }

    /**
     * Validates the form, builds the save request from every holder and sends it. Alert buttons of
     * type 2 and the credentials callback both call it again, and each call rebuilds the whole
     * request from the current state.
     */
    private void submitCloudRobTask() {
        mPriceHolder.hiden();
        if (checkParam()) {
            // 提交当前页面数据等待进入支付
            TrainOrderSaveProtocol protocol = new TrainOrderSaveProtocol();
            protocol.setDialogMode(1);
            protocol.setDialogMsg("正在提交订单……");
            TrainOrderSaveProtocol.Param param = protocol.getParam();
            param.source = 3;
            param.bizMode = 4;
            param.orderInfo = new TrainOrderSaveProtocol.Result.OrderInfo();
            HyBridgeManager.Account account = HyBridgeManager.getInstance().getAccount();
            if (param.orderInfo.user12306Info == null) {
                param.orderInfo.user12306Info = new TrainOrderSaveProtocol.Result.User12306Info();
            }
            if (mIsUserChooseNoAccount) {
                param.orderInfo.isNoAccount = true;
            } else {
                param.orderInfo.isNoAccount = false;
                // When the name or password is missing, the method fetches user data
                // asynchronously and returns here. The callback either sends the user to the login
                // page or re-runs submitCloudRobTask from the start, checkParam included.
                if (account == null || TextUtils.isEmpty(account.name) || TextUtils.isEmpty(account.pwd)) {
                    DialogUtil.showProgress(this, "正在提交订单……");
                    HyBridgeManager.getInstance().getUserData(this, new HyBridgeManager.Callback() {
                        @Override
                        public void onResult(JSONObject result) {
                            DialogUtil.dismissProgress(NewRobTicketOrderFillFragment.this);
                            HyBridgeManager.UserData userData = JsonUtil.parseObject(result, HyBridgeManager.UserData.class);
                            if (userData == null || userData.account == null || TextUtils.isEmpty(userData.account.name) || TextUtils.isEmpty(userData.account.pwd)) {
                                UIUtil.showShortToast("请先登录12306。");
                                VDNSDispatcher.open(NewRobTicketOrderFillFragment.this, "login12306");
                            } else {
                                submitCloudRobTask();
                            }
                        }
                    });
                    return;
                } else {
                    param.orderInfo.user12306Info.account = account.name;
                    param.orderInfo.user12306Info.password = account.pwd;
                    param.orderInfo.user12306Info.certNo = account.id_no;
                    param.orderInfo.user12306Info.certType = account.id_type_code;
                    param.orderInfo.user12306Info.phone = account.mobile;
                }
            }

            param.orderInfo.orderId = null;
            param.orderInfo.agent = new TrainOrderSaveProtocol.Result.AgentInfo();
            param.orderInfo.insuranceCorp = "";
            param.orderInfo.insuranceProductCode = "";
            param.orderInfo.ticketPrice = "";
            param.orderInfo.couponList = mRedpackageHolder.getCheckedRedPackages();

            param.orderInfo.passengers = new ArrayList<PassengerInfo>();
            if (mIsUserChooseNoAccount) {
                param.orderInfo.passengers.addAll(mPassengerHolder.getData().passengers);
            } else {
                // In account mode every selected passenger must still be in the account list. If
                // filtering drops anyone, including children whose guardian is not kept, the
                // holder is trimmed to the filtered list, the user is told, the view is refreshed
                // and nothing is sent.
                List<PassengerInfo> list = check12306Passenger(HyBridgeManager.getInstance().getPassengers(), mPassengerHolder.getData().passengers);
                if (mPassengerHolder.getData().passengers.size() > list.size()) {
                    PassengerHolder.HolderInfo holderInfo = mPassengerHolder.getData();
                    holderInfo.passengers.clear();
                    holderInfo.passengers.addAll(list);
                    mPassengerHolder.setData(holderInfo);
                    DialogUtil.showDialog(this, "账号与乘客不一致，请重新选择乘客！");
                    refreshView();
                    return;
                }
                param.orderInfo.passengers.addAll(mPassengerHolder.getData().passengers);
            }
            param.orderInfo.contact = new ContactInfo();
            // The order contact takes the first passenger's name when there is one. The phone
            // always comes from the contact section.
            if (param.orderInfo.passengers.size() > 0) {
                param.orderInfo.contact.name = param.orderInfo.passengers.get(0).name;
            } else {
                param.orderInfo.contact.name = mContactHolder.getData().name;
            }
            param.orderInfo.contact.phone = mContactHolder.getData().phone;
            // Writes the visible section's choice into FragmentInfo. Every later insurance check
            // in this method reads from there.
            if (mIsShowInsurance) {
                mFragmentInfo.selectedInsurance = mInsuranceHolder.getSelectedInsurance();
            }
            if (!TextUtils.isEmpty(mFragmentInfo.selectedInsurance.insuranceCorpCode)) {
                param.orderInfo.insuranceCorp = mFragmentInfo.selectedInsurance.insuranceCorpCode;
                param.orderInfo.insuranceProductCode = mFragmentInfo.selectedInsurance.productCode;
                param.orderInfo.insurancePrice = mFragmentInfo.selectedInsurance.price;
            }

            // Insurance is sent as bought only when someone is insured and the price is positive.
            // Otherwise each passenger's insuranceCount is set to 0 before the passengers go out.
            if (mPassengerHolder.getInsuranceCount() > 0 && mFragmentInfo.selectedInsurance.price > 0) {
                param.orderInfo.withInsurance = true;
                if (mFragmentInfo.isOpenedInsurance || mInsuranceHolder.isInsuranceOpened()) {
                    param.statInfo.showInsureInfo.selectStatus = 1;
                }
                // The receiver values set here are replaced a few lines below by mReceiverInfo.
                if (mFragmentInfo.receiverInfo.isExpress) {
                    param.orderInfo.withReceiver = true;
                    param.orderInfo.receiver = mFragmentInfo.receiverInfo;
                }
            } else {
                for (int i = 0; i < mPassengerHolder.getData().passengers.size(); i++) {
                    mPassengerHolder.getData().passengers.get(i).insuranceCount = 0;
                }
            }
            param.statInfo.showInsureInfo.defaultPrice = defaultInsurance.price;
            // Passes the final selections alongside the defaults captured in validateData and the
            // contact holder's default data product.
            UserActionUtil.addUserAction(param, mTieinHolder.selectedProduct, mTieinHolder.selectedDataPackage, mTiedSaleHolder.getSelectedTileSaleProducts(), mTieinHolder.getData().orderBookingData.product.productInfo, mTieinHolder.getData().dataPackage.productInfo, mOrderBookingData.bundleLabels, mDefaultProduct, mContactHolder.mDefaultDataProduct, mDefaultTiedSale);
            // Products are attached only when a tie-in or data-package price is positive, and both
            // selected lists go into a single productInfo list.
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
            param.orderInfo.withReceiver = mReceiverInfo.isExpress;
            param.orderInfo.receiver = mReceiverInfo;
            // When it is non-empty, mReqThrough itself becomes the request map, so the
            // FragmentInfo entries merged below also end up in mReqThrough.
            if (mReqThrough != null && mReqThrough.size() > 0) {
                param.reqThrough = mReqThrough;
            }
            String innerCat = mMonitor.get();
            if (!TextUtils.isEmpty(innerCat)) {
                param.innerCat = innerCat;
            }

            // FragmentInfo's pass-through entries are merged only when the selected insurance has
            // no positive price.
            if (mFragmentInfo.selectedInsurance.price <= 0 && mFragmentInfo.reqThrough != null) {
                for (Map.Entry<String, String> entry : mFragmentInfo.reqThrough.entrySet()) {
                    param.reqThrough.put(entry.getKey(), entry.getValue());
                }
            }

            // Sends both the highest price and the first-seat price, each formatted by
            // BusinessUtils.formatDouble2String.
            param.orderInfo.hiTicketPrice = BusinessUtils.formatDouble2String(mTicketHighPrice);
            param.orderInfo.ticketPrice = BusinessUtils.formatDouble2String(mTicketPrice);
            param.ext = ext;
            param.extra = mOrderBookingData.extra;
            param.orderInfo.robEndDate = mFragmentInfo.deadLine;
            param.orderInfo.isNeedPaper = false;
            // probableTrain lists every selected train plus the transfer trains. The page's own
            // date is removed from dateList, which also changes FragmentInfo, so only the extra
            // dates go out as probableTrainDate.
            param.orderInfo.probableTrain = getProbableTrainList();
            if (!ArrayUtil.isEmpty(mFragmentInfo.robTicketTrainMap.dateList)) {
                mFragmentInfo.robTicketTrainMap.dateList.remove(mFragmentInfo.date);
                param.orderInfo.probableTrainDate.addAll(mFragmentInfo.robTicketTrainMap.dateList);
            }
            // robPay is set only when the switch is on and the binding option is open at this
            // moment.
            if (mBindCardSwitch && mBindCardHolder.getData() != null && mBindCardHolder.getData().isBindingCardOpen) {
                param.orderInfo.robPay = "daikou";
            }

            // The primary train is the first selected train number, so selectTrainNos must not be
            // empty here.
            param.orderInfo.trainInfo = getTrainInfo(mRobFilter.selectTrainNos.get(0));
            // The form data is saved before the request is sent, so it stays stored even when the
            // submit fails.
            saveAutoOrderFillInfo();
            // Stays disabled until onSuccess or onError re-enables it, which stops a second submit
            // while the request is in flight.
            btn_submit.setEnabled(false);
            ProtocolCallback<TrainOrderSaveProtocol> protocolCallback = new ProtocolCallback<TrainOrderSaveProtocol>() {
                @Override
                public void onSuccess(TrainOrderSaveProtocol protocol) {
                    btn_submit.setEnabled(true);
                    mOrderSubmitData = protocol.getResult().data;
                    // On result 0 the debug keys and the transfer and flight data are stored. A
                    // non-working-hours tip, when present, takes precedence over toPage routing
                    // and leads back to main.
                    if (protocol.getResultCode() == 0) {
                        StoreManager.getInstance().put("DEBUG_ORDER_NUMBER", mOrderSubmitData.orderInfo.orderNo);
                        StoreManager.getInstance().put("DEBUG_ORDER_PHONE", mOrderSubmitData.orderInfo.contact.phone);
                        MonitorService.getInstance().destroyInstance("innerCat");
                        changeTrainTransLineState();
                        saveFlightJointInfo(mOrderSubmitData.orderInfo.orderNo);
                        if (!TextUtils.isEmpty(mOrderSubmitData.notWorkingHoursTips)) {
                            DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", mOrderSubmitData.notWorkingHoursTips, "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                                            "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                                    dialog.dismiss();
                                    VDNSDispatcher.back(NewRobTicketOrderFillFragment.this, "main");
                                    finish();
                                }
                            }, true);
                        } else {
                            if (mOrderSubmitData.toPage == 0) {//去支付页面
                                gotoPay();
                            } else if (mOrderSubmitData.toPage == 1) {//去订单详情页
                                gotoOrderDetail();
                            } else {
                                // Any toPage other than 0 or 1 opens the order list and closes
                                // this page.
                                VDNSDispatcher.open(NewRobTicketOrderFillFragment.this, "orderList");
                                finish();
                            }
                        }
                    } else if (protocol.getResultCode() == 115) {
                        // Code 115, like the final fallback, only shows the server's bstatus
                        // description.
                        DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", protocol.getResult().bstatus.des);
                    } else if (protocol.getResultCode() == 116) { // 时间冲突
                        // The same callback instance is reused, so the resent request goes through
                        // the same result handling. The conflict flag is set and the old result
                        // cleared before resending.
                        ProtocolCallback currentCallback = this;
                        DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", protocol.getResult().bstatus.des, "继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                                dialog.dismiss();
                                protocol.getParam().orderInfo.scheduleConflict = true;
                                protocol.setResult(null);
                                protocol.request(NewRobTicketOrderFillFragment.this, currentCallback);
                            }
                        }, "放弃购票", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                                dialog.dismiss();
                            }
                        }, true);
                    } else if (protocol.getResultCode() == 180) {
                        // Code 180 jumps to the server's scheme only when toPage is 2, a scheme is
                        // present and the fragment is still valid. In every other case nothing
                        // happens.
                        if (mOrderSubmitData.toPage == 2 && !TextUtils.isEmpty(mOrderSubmitData.jumpSchema) && FragmentUtil.checkFragmentValid(NewRobTicketOrderFillFragment.this)) {
                            SchemeDispatcher.sendScheme(NewRobTicketOrderFillFragment.this, mOrderSubmitData.jumpSchema);
                        }
                    } else if (protocol.getResultCode() == 182) {
                        handleCode182();
                    } else if (protocol.getResultCode() == 461) {

                        handleCode461(protocol, this);

                    } else {
                        DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", protocol.getResult().bstatus.des);
                    }
                }

                @Override
                public void onError(TrainOrderSaveProtocol protocol) {
                    // Re-enables submit before the base class's error handling runs.
                    btn_submit.setEnabled(true);
                    super.onError(protocol);
                }
            };
            protocol.request(this, protocolCallback);
        }
    }

    /**
     * 确定后清空备选日期，只保留普通抢车次，并把用户首选车次放在首位后重新提交订单
     */
    private void handleCode461(final TrainOrderSaveProtocol protocol,
                               final ProtocolCallback<TrainOrderSaveProtocol> protocolCallback) {
        DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", protocol.getResult().bstatus.des, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                dialog.dismiss();
                protocol.getParam().orderInfo.probableTrainDate.clear();

                List<TrainOrderSaveProtocol.Result.TrainInfo> trainInfoList = new ArrayList<>();
                // Drops every train whose robJourneyType is not 0. Each train matching the first
                // selected number is inserted at index 0, and the others are appended in order.
                // Example: probable [B, A, C of type 1] with A selected first gives [A, B].
                for (TrainOrderSaveProtocol.Result.TrainInfo train : protocol.getParam().orderInfo.probableTrain) {
                    String trainNo = mRobFilter.selectTrainNos.get(0);
                    if (train.robJourneyType == 0) {
                        if (train.no.equals(trainNo)) {
                            trainInfoList.add(0, train);
                        } else {
                            trainInfoList.add(train);
                        }
                    }
                }

                protocol.getParam().orderInfo.probableTrain = trainInfoList;

                // The previous result is cleared before the request is sent again with the
                // caller's callback, so a second 461 shows this dialog again.
                protocol.setResult(null);
                protocol.request(NewRobTicketOrderFillFragment.this, protocolCallback);
            }
        }, "修改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                dialog.dismiss();
            }
        }, true);
    }

    private void handleCode182() {
        // Passes an empty message, so without alert buttons the fallback dialog shows no text.
        handleCodeOther("");
    }

    /**
     * Builds a dialog from the server's alertWindow, using a default title when none is given. One
     * or two buttons are mapped to onDialogClick along with their index, and buttons past the
     * second are ignored. With no buttons, msg is shown under the default title.
     */
    private void handleCodeOther(String msg) {
        if (!ArrayUtil.isEmpty(mOrderSubmitData.alertWindow.buttons)) {
            String title = "提示";
            if (!TextUtils.isEmpty(mOrderSubmitData.alertWindow.title)) {
                title = mOrderSubmitData.alertWindow.title;
            }
            if (mOrderSubmitData.alertWindow.buttons.size() == 1) {
                DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, title,
                        mOrderSubmitData.alertWindow.content,
                        mOrderSubmitData.alertWindow.buttons.get(0).text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                                dialog.dismiss();
                                NewRobTicketOrderFillFragment.this.onDialogClick(
                                        mOrderSubmitData.alertWindow.buttons.get(0), 0);
                            }
                        }, true);
            } else if (mOrderSubmitData.alertWindow.buttons.size() > 1) {
                DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, title,
                        mOrderSubmitData.alertWindow.content,
                        mOrderSubmitData.alertWindow.buttons.get(0).text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                                dialog.dismiss();
                                NewRobTicketOrderFillFragment.this.onDialogClick(
                                        mOrderSubmitData.alertWindow.buttons.get(0), 0);
                            }
                        }, mOrderSubmitData.alertWindow.buttons.get(1).text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                                        "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                                dialog.dismiss();
                                NewRobTicketOrderFillFragment.this.onDialogClick(
                                        mOrderSubmitData.alertWindow.buttons.get(1), 1);
                            }
                        }, true);
            }
        } else {
            DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", msg);
        }
    }

    /**
     * Acts on the button type. Type 0 only stores pass-through entries for a later submit, type 1
     * opens the scheme for a result, and type 2 stores the entries and resubmits at once. Type 4
     * converts students to adults only for the first button. Other types do nothing.
     */
    private void onDialogClick(TrainOrderSaveProtocol.Result.Button button, int index) {
        if (button.type == 0) {// 客户端自己处理
            if (button.throughOgnl != null) {
                for (Map.Entry<String, String> entry : button.throughOgnl.entrySet()) {
                    mReqThrough.put(entry.getKey(), entry.getValue());
                }
            }
        } else if (button.type == 1) {// 跳转第三方scheme
            if (!TextUtils.isEmpty(button.jumpTo)) {
                sendSchemeForResult(button.jumpTo, 22, null, new OnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Cancelling the third-party page returns to the "ota" page and closes
                        // this one.
                        if (resultCode == Activity.RESULT_CANCELED) {
                            VDNSDispatcher.back(NewRobTicketOrderFillFragment.this, "ota");
                            finish();
                        } else if (resultCode == Activity.RESULT_OK && data != null) {
                            onPayBack(data);
                        }
                    }
                });
            }
        } else if (button.type == 2) {  // 把button.throughOgnl加入到下单的reqThrough里面,再次下单
            if (button.throughOgnl != null) {
                for (Map.Entry<String, String> entry : button.throughOgnl.entrySet()) {
                    mReqThrough.put(entry.getKey(), entry.getValue());
                }
            }
            submitCloudRobTask();
        } else if (button.type == 4 && index == 0) { // 把学生变成成人
            mPassengerHolder.changeStudentToAdult();
            refreshView();
        }
    }

    /**
     * Without pay info or pay types the order exists but cannot be paid here: one button opens the
     * order list and the other only closes the page. Otherwise the cashier is started through an
     * ActFragHelper whose start call sends the activity result back to this fragment.
     */
    private void gotoPay() {
        if (mOrderSubmitData.payInfo == null || ArrayUtils.isEmpty(mOrderSubmitData.payInfo.payTypeList)) {
            DialogUtil.showDialog(NewRobTicketOrderFillFragment.this, "提示", "下单成功，但暂无可用支付通道，请稍后尝试支付或选择其他代理商重新下单", "稍后重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                            "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                    dialog.dismiss();
                    VDNSDispatcher.open(NewRobTicketOrderFillFragment.this, "orderList");
                    finish();
                }
            }, "重新下单", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(id),
                            "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                    dialog.dismiss();
                    //关闭本页面
                    finish();
                }
            }, false);
        } else {
            CashierActivity.startAvtivity(new ActFragHelper(this) {
                @Override
                public void qStartActivityForResult(Class<? extends Activity> activityClass, Bundle bundle, int requestCode) {
                    Intent intent = new Intent(NewRobTicketOrderFillFragment.this.getActivity(), CashierActivity.class);
                    intent.putExtras(bundle);
                    NewRobTicketOrderFillFragment.this.startActivityForResult(intent, requestCode, new OnActivityResultListener() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            // A successful cashier result goes through onPayBack, which reads the
                            // action extra. A cancellation only records the same monitor entry
                            // that action 4 records.
                            if (resultCode == Activity.RESULT_OK) { // 支付成功
                                onPayBack(data);
                            } else if (resultCode == Activity.RESULT_CANCELED) { // 支付取消
                                mMonitor.record("7,payretr");
                            }
                        }
                    });
                }
            }, mOrderSubmitData, RailwayPayController.class, 41);
        }
    }

    private void gotoOrderDetail() {
        OrderDetailFragment.FragmentInfo info = new OrderDetailFragment.FragmentInfo();
        info.orderNo = mOrderSubmitData.orderInfo.orderNo;
        info.contactPhone = mOrderSubmitData.orderInfo.contact.phone;
        info.extra = mOrderSubmitData.extra;
        // The server's alert message is forwarded to the detail page only when alertable is set.
        if (mOrderSubmitData.alertable) {
            info.alertaMsg = mOrderSubmitData.alertMsg;
        }
        info.isBackToMainPage = true;
        VDNSDispatcher.open(NewRobTicketOrderFillFragment.this, "orderDetail", info);
    }

    /**
     * The action comes from the result intent and defaults to 0, which matches no case and does
     * nothing. With payFinishSwitch off, action 1 opens order detail only when an order number
     * exists, and otherwise the page stays open. Actions 2 and 3 open the order list only while
     * the fragment is valid.
     */
    private void onPayBack(Intent data) {
        int action = data.getIntExtra("action", 0);
        switch (action) {
            case 1: // 支付成功
                if (!mOrderSubmitData.payFinishSwitch) {
                    if (!TextUtils.isEmpty(mOrderSubmitData.orderInfo.orderNo)) {
                        OrderDetailFragment.FragmentInfo info = new OrderDetailFragment.FragmentInfo();
                        info.orderNo = mOrderSubmitData.orderInfo.orderNo;
                        info.contactPhone = mContactHolder.getData().phone;
                        info.backVCName = "main";
                        VDNSDispatcher.open(this, "orderDetail", info);
                        finish();
                    }
                } else {// 支付完成页面
                    OrderFillFragment.openPayResultPage(this, mOrderSubmitData);
                    finish();
                }
                break;
            case 2:
            case 3:
                if (FragmentUtil.checkFragmentValid(this)) {
                    VDNSDispatcher.open(this, "orderList");
                    finish();
                }
                break;
            case 4:
                mMonitor.record("7,payretr");
                break;
        }

    }

    /**
     * Returns false only when no account credentials are stored and no-account grabbing is
     * switched off. When credentials are missing but the switch is on, it forces no-account mode
     * as a side effect and returns true.
     */
    private boolean checkNonWorkSupport() {
        boolean isSupport = true;
        HyBridgeManager.Account account = HyBridgeManager.getInstance().getAccount();
        if (account == null || TextUtils.isEmpty(account.name) || TextUtils.isEmpty(account.pwd)) {
            if (mRobNoAccountSwitch) {
                mIsUserChooseNoAccount = true;
            } else {
                isSupport = false;
            }
        }
        return isSupport;
    }

    private void showNonWorkPage() {
        NonWorkingFragment.FragmentInfo fragmentInfo = new NonWorkingFragment.FragmentInfo();
        fragmentInfo.backVCName = "ota";
        VDNSDispatcher.open(this, "nonWorking", fragmentInfo);
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure: passengers, contact, name,
     * phone presence and format, child with adult, then the deadline. Each failing step here shows
     * its own dialog.
     */
    private boolean checkParam() {
        if (!mPassengerHolder.checkPassengerValidate()) {
            return false;
        }
        if (!mContactHolder.checkContactValidate()) {
            return false;
        }
        if (TextUtils.isEmpty(mContactHolder.getData().name)) {
            DialogUtil.showDialog(this, "提示", "请填写联系人姓名", "确定", null, true);
            return false;
        }
        if (TextUtils.isEmpty(mContactHolder.getData().phone)) {
            DialogUtil.showDialog(this, "提示", "请填写手机号", "确定", null, true);
            return false;
        } else {
            String errMsg = CheckUtil.checkPhoneNumber(mContactHolder.getData().phone);
            if (!TextUtils.isEmpty(errMsg)) {
                DialogUtil.showDialog(this, "提示", errMsg, "确定", null, true);
                return false;
            }
        }
        // Example: one student and one child give adultCount 0 and childCount 1, so the check
        // below rejects the order.
        int adultCount = 0, childCount = 0;
        for (PassengerInfo p : mPassengerHolder.getData().passengers) {
            if (p.ticketType == PassengerInfo.TICKET_TYPE_ADULT) {
                adultCount++;
            } else if (PassengerInfo.TICKET_TYPE_CHILD == p.ticketType) {
                childCount++;
            }
        }
        // Children need at least one adult. Other ticket types count as neither.
        if (childCount > 0 && adultCount == 0) {
            DialogUtil.showDialog(this, "提示", "儿童不能单独乘车，请选择成人同行", "确定", null, true);
            return false;
        }
        // Both sides are zero-padded "yyyy-MM-dd HH:mm" strings, so compareTo orders them by time.
        // An empty deadLine compares below any time and is rejected, while a deadline equal to the
        // current minute passes.
        String robEndTime = mFragmentInfo.deadLine;
        String now = CalendarUtil.calendarToString(CalendarUtil.getServerTime(), "yyyy-MM-dd HH:mm");

        if (robEndTime.compareTo(now) < 0) {
            DialogUtil.showDialog(this, "提示", "停止抢票时间不能早于当前时间，请重新选择", "确定", null, true);
            return false;
        }
        return true;
    }

    /**
     * Returns an empty TrainInfo when the key has no entry in trainInfos. Otherwise it fills an
     * entry of journey type 0 from the search result, deriving the times and dates from the
     * booking date.
     */
    public TrainOrderSaveProtocol.Result.TrainInfo getTrainInfo(String key) {
        TrainOrderSaveProtocol.Result.TrainInfo trainInfo = new TrainOrderSaveProtocol.Result.TrainInfo();
        SearchStationToStationProtocol.TrainInfo train = mRobFilter.trainInfos.get(key);
        if (train != null) {
            trainInfo.robJourneyType = 0;//	普通抢
            trainInfo.from = train.dStation;
            trainInfo.to = train.aStation;
            trainInfo.arrCity = train.aCity;
            trainInfo.no = train.trainNumber;
            trainInfo.distance = "909090";
            // Duration is in minutes, parsed from text like "2时30分": splitting on "时" gives ["2",
            // "30分"], so 2*60 + 30 = 150. Any other shape, such as a time without "时", makes
            // parsing throw and falls back to "0".
            String[] times = train.time.split("时");
            try {
                trainInfo.duration = String.valueOf(Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1].replace("分", "")));
            } catch (Exception e) {
                trainInfo.duration = "0";
            }
            trainInfo.durationForShow = train.time;
            trainInfo.dayDeltaForShow = train.dayAfter;
            trainInfo.arrTimeForShow = train.aTime;
            trainInfo.depTimeForShow = train.dTime;
            String depDate = mFragmentInfo.orderBookingData.train.date;
            trainInfo.depDateForShow = depDate;
            // departureTime joins the booking date without dashes and the departure time without
            // colons, giving a yyyyMMddHHmm string.
            trainInfo.departureTime = depDate.replace("-", "") + train.dTime.replace(":", "");
            // A dayAfter such as "+1" becomes 1 and moves the arrival date one day past the
            // booking date. An empty dayAfter means the same day.
            String dayDifference = "0";
            if (!TextUtils.isEmpty(train.dayAfter)) {
                dayDifference = train.dayAfter.replace("+", "");
            }
            Calendar calendar = CalendarUtil.stringToCalendar(mFragmentInfo.orderBookingData.train.date, "yyyy-MM-dd");
            // dayDifference must be numeric after "+" is removed, or parseInt throws.
            calendar.add(Calendar.DATE, Integer.parseInt(dayDifference));
            trainInfo.arrDate = CalendarUtil.calendarToString(calendar, "yyyy-MM-dd");// 到达日期。
            trainInfo.arrivalTime = CalendarUtil.calendarToString(calendar, "yyyyMMdd") + train.aTime.replace(":", "");
            List<String> list = new ArrayList<>();
            if (mRobFilter.selectTrainSeatDes.get(key) != null) {
                for (String seat : mRobFilter.selectTrainSeatDes.get(key).keySet()) {
                    list.add(seat);
                }
            }
            // The preferred seat is the first selected seat overall. If this train offers it, it
            // becomes the seat and is removed from the candidates; otherwise the train's first
            // seat is used. Example: seats [A, B, C] with preferred B give seat B and candidates
            // [A, C].
            String preferredSeat = "";
            if (!ArrayUtil.isEmpty(mRobFilter.selectTrainSeats)) {
                preferredSeat = mRobFilter.selectTrainSeats.get(0);
            }
            if (!ArrayUtil.isEmpty(list)) {
                if (list.contains(preferredSeat)) {
                    trainInfo.seat = preferredSeat;
                    list.remove(preferredSeat);
                } else {
                    trainInfo.seat = list.get(0);
                    list.remove(0);
                }
            }
            trainInfo.candidateSeats = list;
        }
        return trainInfo;
    }

    /**
     * Resets every price field, then recomputes them only when the first train and first seat are
     * selected and priced. Otherwise they all stay 0, and onOrderPriceCilck then refuses to open
     * the price panel.
     */
    public void calculateOrderPrice() {
        mOrderPrice = 0d;
        mTicketHighPrice = 0d;
        mTicketPrice = 0d;
        mPriceSpread = 0d;
        mProductPrice = 0d;
        mDataPackagePrice = 0d;
        List<PassengerInfo> passengerInfos = mPassengerHolder.getData().passengers;
        String firstTrain = ArrayUtil.isEmpty(mRobFilter.selectTrainNos) ? "" : mRobFilter.selectTrainNos.get(0);
        String firstSeat = ArrayUtil.isEmpty(mRobFilter.selectTrainSeats) ? "" : mRobFilter.selectTrainSeats.get(0);
        if (!TextUtils.isEmpty(firstTrain) && !TextUtils.isEmpty(firstSeat)) {
            if (mRobFilter.selectTrainSeatDes.get(firstTrain) != null && mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat) != null) {
                // mTicketPrice is the first seat's price. mTicketHighPrice starts there and rises
                // to the highest price among every seat of every selected train and any passed-by
                // price for those seats.
                mTicketPrice = mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat);
                mTicketHighPrice = mRobFilter.selectTrainSeatDes.get(firstTrain).get(firstSeat);
                List<RobTicketTrainMap.PassedByInfoModel> passedByList = mFragmentInfo.robTicketTrainMap.getPassedByList();
                for (String selectedTrainNo : mRobFilter.selectTrainNos) {
                    LinkedHashMap<String, Double> maps = mRobFilter.selectTrainSeatDes.get(selectedTrainNo);
                    HashMap<String, Double> passedByMaps = new HashMap<>();
                    if (!ArrayUtil.isEmpty(passedByList)) {
                        for (RobTicketTrainMap.PassedByInfoModel passedByModel : passedByList) {
                            // Passed-by prices are collected per selected train by matching either
                            // trainNo or otherTrainNo, keyed by ticket type. A passed-by price
                            // counts only when its type is one of that train's seats.
                            if (passedByModel.trainNo.equals(selectedTrainNo) || passedByModel.otherTrainNo.equals(selectedTrainNo)) {
                                for (OTARecommendProtocol.Result.OTARecommendData.ResultTicketInfo info : passedByModel.ticketInfos) {
                                    passedByMaps.put(info.ticketType, info.ticketPrice);
                                }
                            }
                        }
                    }
                    if (maps != null) {
                        for (String seat : maps.keySet()) {
                            if (maps.get(seat) > mTicketHighPrice) {
                                mTicketHighPrice = maps.get(seat);
                            }
                            if (passedByMaps.get(seat) != null && passedByMaps.get(seat) > mTicketHighPrice) {
                                mTicketHighPrice = passedByMaps.get(seat);
                            }
                        }
                    }
                }

                mProductPrice = mTieinHolder.productPrice;
                mDataPackagePrice = mTieinHolder.dataPackagePrice;
                // Example: a first seat at 100 and a highest price of 180 give a spread of 80.
                // With 2 passengers, product 5, data package 10 and 2 insured at 20, mOrderPrice =
                // 100*2 + 10 + 5*2 + 2*20 = 260.
                mPriceSpread = BusinessUtils.sub(mTicketHighPrice, mTicketPrice);
                double insurancePrice = mFragmentInfo.selectedInsurance.price;
                if (mIsShowInsurance) {
                    insurancePrice = mInsuranceHolder.getSelectedInsurance().price;
                }
                mOrderPrice = mTicketPrice * passengerInfos.size() + mDataPackagePrice + (mProductPrice * passengerInfos.size()) + (mPassengerHolder.getInsuranceCount() * insurancePrice);
            }
        }
    }

    /**
     * Rebuilds both limits from scratch. studentSeatLimit is a comma list of ticket ids.
     * studentDateLimit holds two "MM-dd_MM-dd" ranges separated by a comma, the first read as
     * summer and the second as winter.
     */
    private void initStudentSeatLimit() {
        mStudentSeatLimit.clear();
        mStudentDateLimit = "";
        if (!TextUtils.isEmpty(mOrderBookingData.studentSeatLimit)) {
            String[] limit = mOrderBookingData.studentSeatLimit.split(",");
            for (String id : limit) {
                mStudentSeatLimit.add(id);
            }
        }
        if (!TextUtils.isEmpty(mOrderBookingData.studentDateLimit)) {
            Calendar calendar;
            // The travel date comes from depDataValue as "MM-dd", or from the full train date when
            // that parse throws.
            try {
                calendar = CalendarUtil.stringToCalendar(mOrderBookingData.train.depDataValue, "MM-dd");
            } catch (Exception e) {
                calendar = CalendarUtil.stringToCalendar(mOrderBookingData.train.date, "yyyy-MM-dd");
            }
            String[] limit = mOrderBookingData.studentDateLimit.split(",");
            if (!ArrayUtils.isEmpty(limit)) {
                String[] summers = limit[0].split("_");
                String[] winters = limit[1].split("_");
                if (!ArrayUtils.isEmpty(summers) && !ArrayUtils.isEmpty(winters)) {
                    Calendar startSumer = CalendarUtil.stringToCalendar(summers[0], "MM-dd");
                    Calendar endSumer = CalendarUtil.stringToCalendar(summers[1], "MM-dd");
                    Calendar startWinter = CalendarUtil.stringToCalendar(winters[0], "MM-dd");
                    Calendar endWinter = CalendarUtil.stringToCalendar(winters[1], "MM-dd");
                    // All four range bounds take the travel date's year before the comparison. A
                    // date inside either range leaves mStudentDateLimit empty, and any other date
                    // stores the formatted warning that refreshPassenger shows.
                    int year = calendar.get(Calendar.YEAR);
                    startSumer.set(Calendar.YEAR, year);
                    endSumer.set(Calendar.YEAR, year);
                    startWinter.set(Calendar.YEAR, year);
                    endWinter.set(Calendar.YEAR, year);
                    if (CalendarUtil.isDateInSpecificRange(calendar, startSumer, endSumer) || CalendarUtil.isDateInSpecificRange(calendar, startWinter, endWinter)) {
                    } else {
                        String message = "学生票乘车日期范围是%s~%s，%s~%s,其他日期只能买全价成人票，已自动调整为成人票。";
                        String summerLeft = CalendarUtil.calendarToString(startSumer, "M月d日");
                        String summerRight = CalendarUtil.calendarToString(endSumer, "M月d日");
                        String winterLeft = CalendarUtil.calendarToString(startWinter, "M月d日");
                        String winterRight = CalendarUtil.calendarToString(endWinter, "M月d日");
                        mStudentDateLimit = String.format(message, summerLeft, summerRight, winterLeft, winterRight);
                    }
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Copies the contact phone onto the first passenger. It then returns the passengers, the
        // phone, the effective insurance and the no-account flag under result code 259 before the
        // normal back handling runs.
        if (!TextUtils.isEmpty(mContactHolder.getData().phone) && !ArrayUtil.isEmpty(mPassengerHolder.getData().passengers)) {
            mPassengerHolder.getData().passengers.get(0).phone = mContactHolder.getData().phone;
        }
        Bundle data = new Bundle();
        data.putSerializable("passengerList", (Serializable) mPassengerHolder.getData().passengers);
        data.putSerializable("phone", mContactHolder.getData().phone);
        if (mIsShowInsurance) {
            data.putSerializable("selectedInsurance", mInsuranceHolder.getSelectedInsurance());
        } else {
            data.putSerializable("selectedInsurance", mFragmentInfo.selectedInsurance);
        }
        data.putSerializable("isUserChooseNoAccount", mIsUserChooseNoAccount);
        backForResult(259, data);
        return super.onBackPressed();
    }

    private boolean cancelRedPackage = false;//处理红包抢抢选项状态变化时同步

    private void changeTrainTransLineState() {//处理转乘中间环节的状态流转
        // Acts only when the page came with a transfer plan. Without a first order number, an
        // unchanged journey records this order as the first one and stores the plan under its
        // order number. When a first order number is already set, the plan stored for that earlier
        // order is removed.
        if (!ArrayUtil.isEmpty(mFragmentInfo.trainTransLine.transNodeList)) {
            if (TextUtils.isEmpty(mFragmentInfo.trainTransLine.firstTransOrderNo)) {//之前是转乘
                if (!isTrainJointChanged()) {//当前是转乘
                    mFragmentInfo.trainTransLine.firstTransOrderNo = mOrderSubmitData.orderInfo.orderNo;
                    StoreManager.getInstance().put("TrainTransLine_key_" + mOrderSubmitData.orderInfo.orderNo, mFragmentInfo.trainTransLine);
                }
            } else {// 之前是中间环节
                StoreManager.getInstance().remove("TrainTransLine_key_" + mFragmentInfo.trainTransLine.firstTransOrderNo);
            }
        }
    }

    private boolean isTrainJointChanged() {
        // The journey counts as changed when the date, departure or arrival differs from the first
        // transfer node, or when the selection is not exactly that node's single train.
        SearchStationToStationProtocol.TransNode firstTrain = mFragmentInfo.trainTransLine.transNodeList.get(0);
        String[] lastInfos = {firstTrain.date, firstTrain.dpt, firstTrain.arr};
        String[] currentInfos = {mFragmentInfo.orderBookingData.train.date, mFragmentInfo.orderBookingData.train.dStation, mFragmentInfo.orderBookingData.train.aStation};
        return (!StringUtil.isTwoStringArraySame(lastInfos, currentInfos) || !isTrainNoSameInJointMode(firstTrain.trainNo));
    }

    private boolean isTrainNoSameInJointMode(String trainNo) {
        // True only when exactly one train is selected and it equals trainNo. Two or more selected
        // trains always count as different.
        boolean isSame = false;
        if (mRobFilter.selectTrainNos.size() == 1) {
            if (mRobFilter.selectTrainNos.get(0).equals(trainNo)) {
                isSame = true;
            }
        }
        return isSame;
    }

    private boolean isFlightJointChanged() {
        FlightTransLine.Train flightTrans = mFragmentInfo.flightTransLine.train;
        String[] lastInfos = {flightTrans.date, flightTrans.dpt, flightTrans.arr};
        String[] currentInfos = {mFragmentInfo.orderBookingData.train.date, mFragmentInfo.orderBookingData.train.dStation, mFragmentInfo.orderBookingData.train.aStation};
        return (!StringUtil.isTwoStringArraySame(lastInfos, currentInfos) || !isTrainNoSameInJointMode(flightTrans.trainNo));
    }

    private void saveFlightJointInfo(String orderNo) {
        // Stores the flight leg under this order number only when the train leg is unchanged and
        // the flight has a schema location.
        if (!isFlightJointChanged() && !TextUtils.isEmpty(mFragmentInfo.flightTransLine.flight.schemaLocation)) {
            StoreManager.getInstance().put("FlightTransLine_key_" + orderNo, mFragmentInfo.flightTransLine.flight);
        }
    }

    /**
     * 从passengerInfos中去除不在passengerInfosFor12306中的乘客，儿童票乘客保留，但须有监护人同行
     */
    private List<PassengerInfo> check12306Passenger(List<PassengerInfo> passengerInfosFor12306, List<PassengerInfo> passengerInfos) {
        List<PassengerInfo> list = new ArrayList<PassengerInfo>();
        List<PassengerInfo> child = new ArrayList<PassengerInfo>();
        // Both lists must be non-empty, or the result is empty. Membership uses contains and
        // indexOf, so it depends on PassengerInfo equality.
        if (!ArrayUtil.isEmpty(passengerInfosFor12306) && !ArrayUtil.isEmpty(passengerInfos)) {
            for (int i = 0; i < passengerInfos.size(); i++) {
                PassengerInfo passengerInfo = passengerInfos.get(i);
                // A matched non-child is replaced by the account list's own instance. Children are
                // kept as given, whether or not they are in the account list, and are remembered
                // for the guardian pass.
                if (passengerInfosFor12306.contains(passengerInfo)) {
                    if (!list.contains(passengerInfo)) {
                        if (passengerInfo.ticketType == PassengerInfo.TICKET_TYPE_CHILD) {
                            list.add(passengerInfo);
                            child.add(passengerInfo);
                        } else {
                            int index = passengerInfosFor12306.indexOf(passengerInfo);
                            if (index >= 0 && index < passengerInfosFor12306.size()) {
                                list.add(passengerInfosFor12306.get(index));
                            }
                        }
                    }
                } else {
                    if (passengerInfo.ticketType == PassengerInfo.TICKET_TYPE_CHILD && !list.contains(passengerInfo)) {
                        list.add(passengerInfo);
                        child.add(passengerInfo);
                    }
                }
            }
        }
        // Drops each child that has no guardian or whose guardian is not in the result. Example:
        // account [P] and input [P, child guarded by Q] give [P].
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


    /**
     * Saves under key 0 in no-account mode and key 6 otherwise. validateData always loads key 6,
     * so this page does not read no-account data back.
     */
    private void saveAutoOrderFillInfo() {
        mAutoOrderFillInfo.passengerList = mPassengerHolder.getData().passengers;
        mAutoOrderFillInfo.contactInfo = mContactHolder.getData();
        mAutoOrderFillInfo.receiverInfo = mFragmentInfo.receiverInfo;
        if (mIsUserChooseNoAccount) {
            AutoOrderFillUtil.saveAutoOrderFillInfo(mAutoOrderFillInfo, 0);
        } else {
            AutoOrderFillUtil.saveAutoOrderFillInfo(mAutoOrderFillInfo, 6);
        }
    }

    /**
     * Selected trains come first, in selection order. Then, for each trainChangeMap key, each
     * long-distance train is added with a journey type from ticketGroup: 1 maps to 2, 2 to 4 map
     * to 1, and others keep the default. Seats come from the key train's seat map, the first as
     * the seat and the rest as candidates.
     */
    private List<TrainOrderSaveProtocol.Result.TrainInfo> getProbableTrainList() {
        List<TrainOrderSaveProtocol.Result.TrainInfo> probableTrain = new ArrayList<TrainOrderSaveProtocol.Result.TrainInfo>();
        for (String key : mRobFilter.selectTrainNos) {
            TrainOrderSaveProtocol.Result.TrainInfo trainInfo = getTrainInfo(key);
            probableTrain.add(trainInfo);
        }
        for (String key : mRobFilter.trainChangeMap.keySet()) {//当前车次有残值的
            for (OTARecommendProtocol.Result.OTARecommendData.SearchChangeStationTrain train : mRobFilter.trainChangeMap.get(key).longDist.trains) {
                TrainOrderSaveProtocol.Result.TrainInfo trainInfo = new TrainOrderSaveProtocol.Result.TrainInfo();
                trainInfo.from = train.reBeginStation;
                trainInfo.to = train.reArrStation;
                trainInfo.arrDate = train.arrTimeYMD;// 到达日期。
                trainInfo.arrCity = train.uFromCity;
                trainInfo.no = train.trainNumber;
                trainInfo.distance = "909090";
                if (train.ticketGroup == 1) {
                    trainInfo.robJourneyType = 2; //残值抢
                } else if (train.ticketGroup == 2 || train.ticketGroup == 3 || train.ticketGroup == 4) {
                    trainInfo.robJourneyType = 1; //当日改签
                }
                // Joins the date without dashes and the time without colons into one string, in
                // the same form as getTrainInfo.
                trainInfo.arrivalTime = train.arrTimeYMD.replace("-", "") + train.arrTimeHM.replace(":", "");
                trainInfo.departureTime = train.depTimeYMD.replace("-", "") + train.depTimeHM.replace(":", "");
                trainInfo.arrTimeForShow = train.arrTimeHM;
                trainInfo.depTimeForShow = train.depTimeHM;
                trainInfo.depDateForShow = train.depTimeYMD;
                List<String> list = new ArrayList<>();
                if (mRobFilter.selectTrainSeatDes.get(key) != null) {
                    for (String seat : mRobFilter.selectTrainSeatDes.get(key).keySet()) {
                        list.add(seat);
                    }
                }
                if (!ArrayUtil.isEmpty(list)) {
                    trainInfo.seat = list.get(0);
                    list.remove(0);
                }
                trainInfo.candidateSeats = list;
                probableTrain.add(trainInfo);
            }
        }
        return probableTrain;
    }
}
