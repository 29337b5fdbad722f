/*
 * Binds train search results for a station-to-station query into list rows and routes taps on
 * train rows to a booking or rebooking screen. The adapter has two view types, a joint-entry row
 * and a train row, and the A/B flag given at construction picks one of two holder families for
 * both. The train holders read the shared seat filter and the paper-ticket flag that
 * setExtensionData derives from the list's source. They fill times, stations, train code and a
 * status-dependent detail area from the row's TrainInfo. On a tap, a train holder either asks the
 * list to refresh or opens a detail screen with the list's source and date and the train's
 * stations and number.
 */
package com.lantalio.atom.train.module.train_list;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.QAVLogManager;
import com.lantalio.atom.train.common.manager.WatcherManager;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.ui.listview.ExtensionDataAdapter;
import com.lantalio.atom.train.common.utils.ArrayUtil;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.common.utils.ui.ViewUtil;
import com.lantalio.atom.train.module.monitor.MonitorService;
import com.lantalio.atom.train.module.ota.OtaFragment;
import com.lantalio.atom.train.module.ticket_rebook.RebookOTAFragment;
import com.lantalio.atom.train.module.train_joint_list.TrainJointEntryHolder;
import com.lantalio.atom.train.module.train_joint_list.TrainJointEntryHolderB;
import com.lantalio.atom.train.protocol.SearchStationToStationProtocol;
import com.lantalio.framework.utils.inject.From;
import com.lantalio.framework.utils.inject.Injector;
import com.lantalio.tools.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The first type argument is the row data each holder binds as mInfo; the second is the list-wide
 * data the holders read through getExtensionData, such as source, innerSource and date.
 */
public class TrainListAdapter extends
        ExtensionDataAdapter<SearchStationToStationProtocol.TrainInfo, TrainListAdapter.TrainListAdapterData> {

    /**
     * Set once in the constructor; true selects TrainListHolder and TrainJointEntryHolder, false
     * selects the B holders.
     */
    private boolean mIsABTest;
    /**
     * Recomputed only in setExtensionData; when true, both holders replace some grab and reminder
     * prompts with plain status text, and refreshSeats4 leaves out the grab flag.
     */
    private boolean mIsPaperTicket;
    /**
     * Seat type names used to prefer and reorder seats; it starts empty, so contains() matches
     * nothing until setFilter is called.
     */
    private List<String> mFilter = new ArrayList<>();

    public TrainListAdapter(TrainBaseFragment fragment, TrainListAdapterData data, boolean isABTest) {
        super(fragment, data);
        mIsABTest = isABTest;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show up
     * the next time a row binds.
     */
    public void setFilter(List<String> filter) {
        mFilter = filter;
    }

    /**
     * These are the values stored in each row's viewType; ListView requires every type to lie
     * between 0 and getViewTypeCount() - 1, so these two values match the count of 2.
     */
    public static final int TYPE_TRAIN_JOINT_ENTRY = 0;
    public static final int TYPE_TRAIN_LIST_ITEM = 1;

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Reads the type stored on the row itself rather than deriving it from position, so whoever
     * builds mData decides where joint entries sit.
     */
    @Override
    public int getItemViewType(int position) {
        return mData.get(position).viewType;
    }

    @Override
    public TrainBaseHolder<SearchStationToStationProtocol.TrainInfo> getItemHolder(int position) {
        // Every call builds a new holder, and the A/B flag picks the family for joint-entry rows
        // and train rows alike.
        if (getItemViewType(position) == TYPE_TRAIN_JOINT_ENTRY)
            return mIsABTest ? new TrainJointEntryHolder(mFragment) : new TrainJointEntryHolderB(mFragment);
        return mIsABTest ? new TrainListHolder(mFragment) : new TrainListHolderB(mFragment);
    }

    /**
     * Source must already be set on extensionData when this is called, because mIsPaperTicket is
     * recomputed only here. For example, source 92 gives true, and the default 3 gives false.
     */
    @Override
    public void setExtensionData(TrainListAdapter.TrainListAdapterData extensionData) {
        // Sources 91 to 94 are paper ticket lists
        mIsPaperTicket = extensionData.source >= 91 && extensionData.source <= 94;
        super.setExtensionData(extensionData);
    }

    /**
     * List-wide data shared by every row; holders copy source, innerSource and date into the
     * screen info built on a tap.
     */
    public static class TrainListAdapterData extends
            ExtensionData<SearchStationToStationProtocol.TrainInfo> {

        private static final long serialVersionUID = 1L;
        /**
         * Defaults to 3, which lies outside the 91 to 94 paper range, so a default instance is not
         * a paper-ticket list.
         */
        public int source = 3;
        public boolean hasJoint;
        public boolean hasRecommend;
        public String innerSource;
        /**
         * Copied unchanged into the opened screen's date; it defaults to empty rather than null.
         */
        public String date = "";
    }

    /**
     * Variant A train row: an inline remaining count and a single seat type, plus a reminder panel
     * for trains not yet on sale.
     */
    public class TrainListHolder extends TrainBaseHolder<SearchStationToStationProtocol.TrainInfo> {

        @From(R.id.atom_train_tv_depart_time)
        private TextView tv_depart_time;

        @From(R.id.atom_train_tv_arrive_time)
        private TextView tv_arrive_time;

        @From(R.id.atom_train_tv_depart_stat)
        private TextView tv_depart_stat;

        @From(R.id.atom_train_tv_arrive_stat)
        private TextView tv_arrive_stat;

        @From(R.id.atom_train_if_start_station)
        private TextView if_start_station;

        @From(R.id.atom_train_if_end_station)
        private TextView if_end_station;

        @From(R.id.atom_train_tv_train_code)
        private TextView tv_train_code;

        @From(R.id.atom_train_tv_interval)
        private TextView tv_interval;

        @From(R.id.atom_train_tv_price)
        private TextView tv_price;

        @From(R.id.atom_train_tv_seat_type)
        private TextView tv_seat_type;

        @From(R.id.atom_train_tv_remain_ticket_count)
        private TextView tv_remain_ticket_count;

        @From(R.id.atom_train_tv_sell_type)
        private TextView tv_sell_type;

        @From(R.id.atom_train_ll_reminder)
        private LinearLayout ll_reminder;

        @From(R.id.atom_train_tv_reminder_des)
        private TextView tv_reminder_des;

        @From(R.id.atom_train_tv_reminder_status)
        private TextView tv_reminder_status;

        @From(R.id.atom_train_tv_trainShowDesc)
        private TextView tv_trainShowDesc;

        public TrainListHolder(TrainBaseFragment fragment) {
            super(fragment);
        }

        /**
         * Registering the holder on the root view makes the whole row tappable and sends taps to
         * onClick below.
         */
        @Override
        protected View initView() {
            View view = UIUtil.inflate(R.layout.atom_train_train_list_item_holder);
            Injector.inject(this, view);
            view.setOnClickListener(this);
            return view;
        }

        /**
         * refreshDetail must run after refreshTime and refreshCodeAndInterval, because for
         * map-adjust rows it overwrites the times and interval those steps have just set.
         */
        @Override
        public void refreshView() {
            refreshTime();
            refreshStation();
            refreshCodeAndInterval();
            refreshDetail();
        }

        private void refreshTime() {
            tv_depart_time.setText(mInfo.dTime);
            // dayAfter must be non-null. When it is non-empty it is appended and colored from the
            // first '+' onward: aTime "06:10" with dayAfter "+1" shows "06:10+1" with "+1" in
            // orange.
            if (mInfo.dayAfter.length() > 0) {
                String arriveTime = mInfo.aTime + mInfo.dayAfter;
                SpannableStringBuilder builder = new SpannableStringBuilder(arriveTime);
                builder.setSpan(new ForegroundColorSpan(UIUtil.getColor(R.color.atom_train_text_orange_color)),
                        arriveTime.indexOf("+"), arriveTime.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                tv_arrive_time.setText(builder);
            } else {
                // Setting a plain string here also drops any colored span a reused holder may
                // still carry.
                tv_arrive_time.setText(mInfo.aTime);
            }
        }

        private void refreshStation() {
            tv_depart_stat.setText(mInfo.dStation);
            // INVISIBLE, unlike GONE, keeps the marker's space, so the station text stays in place
            // whether or not the marker shows.
            if (mInfo.dStationInfo) {
                if_start_station.setVisibility(View.VISIBLE);
            } else {
                if_start_station.setVisibility(View.INVISIBLE);
            }

            tv_arrive_stat.setText(mInfo.aStation);
            if (mInfo.aStationInfo) {
                if_end_station.setVisibility(View.VISIBLE);
            } else {
                if_end_station.setVisibility(View.INVISIBLE);
            }
        }

        private void refreshCodeAndInterval() {
            // Longer codes get smaller text. A 6-character code gets 12dp when SCREEN_WIDTH is
            // from 1 to 719, and 14dp otherwise, including when SCREEN_WIDTH is 0. Codes of 5
            // characters or fewer get 18dp. trainNumber must be non-null.
            if (mInfo.trainNumber.length() > 5) {
                if (ViewUtil.SCREEN_WIDTH > 0 && ViewUtil.SCREEN_WIDTH < 720) {
                    tv_train_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                } else {
                    tv_train_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                }
            } else {
                // Each branch sets a size, so a reused view never keeps the size from a previous
                // row.
                tv_train_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            }
            tv_train_code.setText(mInfo.trainNumber);

            tv_interval.setText(mInfo.time);
        }

        /**
         * Every optional view is hidden first, and the depart time style is restored, because
         * holders are reused. The map-adjust branch may have grayed the time for an earlier row.
         */
        private void refreshDetail() {
            tv_price.setVisibility(View.GONE);
            tv_seat_type.setVisibility(View.GONE);
            tv_remain_ticket_count.setVisibility(View.GONE);
            tv_sell_type.setVisibility(View.GONE);
            tv_trainShowDesc.setVisibility(View.GONE);
            ll_reminder.setVisibility(View.GONE);
            tv_reminder_des.setVisibility(View.GONE);
            tv_reminder_status.setVisibility(View.GONE);
            tv_depart_time.setTextAppearance(mFragment.getActivity(), R.style.atom_train_text_18_black_bold);

            // refreshPrice sets the price text and its own visibility rule. The branches below can
            // then add status views, and the last branch can force the price visible again.
            refreshPrice();

            // Server display text takes priority over every status branch. It is gray for
            // sale-stop and map-adjust rows, which refreshPrice also hides the price for, and
            // orange for all other rows.
            if (!TextUtils.isEmpty(mInfo.trainShowDesc)) {
                tv_trainShowDesc.setVisibility(View.VISIBLE);
                tv_trainShowDesc.setText(mInfo.trainShowDesc);
                if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_SALE_STOP
                        || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST) {
                    tv_trainShowDesc.setTextColor(UIUtil.getContext().getResources()
                            .getColor(R.color.atom_train_gray_black_color));
                } else {
                    tv_trainShowDesc.setTextColor(UIUtil.getContext().getResources()
                            .getColor(R.color.atom_train_orange_color_normal));
                }
            } else if (!mIsPaperTicket
                    && (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_UNENANBLE
                    || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST)) {
                // Reached only for non-paper lists in the UNENANBLE or map-adjust statuses. The
                // description line is optional, but the reminder panel and its fixed 开售提醒 label
                // are shown in this branch.
                if (!TextUtils.isEmpty(mInfo.trainDescDisplay)) {
                    tv_reminder_des.setText(mInfo.trainDescDisplay);
                    tv_reminder_des.setVisibility(View.VISIBLE);
                }
                tv_reminder_status.setText("开售提醒");
                tv_reminder_status.setVisibility(View.VISIBLE);
                ll_reminder.setVisibility(View.VISIBLE);
                // A map-adjust row whose depart and arrive times are equal, e.g. both "08:00",
                // shows dashes for both times and the interval instead.
                if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST && mInfo.dTime.equals(mInfo.aTime)) {
                    tv_interval.setText("——");
                    tv_depart_time.setText("——");
                    tv_arrive_time.setText("——");
                    tv_depart_time.setTextAppearance(mFragment.getActivity(), R.style.atom_train_text_14_gray);
                }
            } else if (!mIsPaperTicket
                    && (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_SALE_STOP
                    || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_NOT_ON_SALE)) {
                // Non-paper lists with sale-stop or not-on-sale status use the same panel with the
                // fixed 预约抢 label.
                if (!TextUtils.isEmpty(mInfo.trainDescDisplay)) {
                    tv_reminder_des.setText(mInfo.trainDescDisplay);
                    tv_reminder_des.setVisibility(View.VISIBLE);
                }
                tv_reminder_status.setText("预约抢");
                tv_reminder_status.setVisibility(View.VISIBLE);
                ll_reminder.setVisibility(View.VISIBLE);
            } else {
                // Fallback for every other case, including paper lists in reminder and grab
                // statuses. At most one of these two is set: ENABLE or DEFAULT takes priceMsg, or
                // the fixed 未知 label when priceMsg is empty. Other statuses take saleTime when the
                // status is UNENANBLE and saleTime is present, and trainStatusDes otherwise.
                String resultSell = "";
                String resultPrice = "";
                if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_ENABLE
                        || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_DEFAULT) {
                    if (!TextUtils.isEmpty(mInfo.priceMsg)) {
                        resultPrice = mInfo.priceMsg;
                    } else {
                        resultSell = "未知";
                    }
                } else {
                    if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_UNENANBLE
                            && !TextUtils.isEmpty(mInfo.saleTime)) {
                        resultSell = mInfo.saleTime;
                    } else {
                        resultSell = mInfo.trainStatusDes;
                    }
                }
                // Non-empty status text goes to the sell-type view, and the price view keeps the
                // visibility refreshPrice gave it.
                if (!TextUtils.isEmpty(resultSell)) {
                    tv_sell_type.setVisibility(View.VISIBLE);
                    tv_sell_type.setText(resultSell);
                } else {
                    // Reached when resultSell is empty, e.g. an ENABLE row with a priceMsg, or a
                    // status whose trainStatusDes is empty. If the first ticket has a description,
                    // that text is shown, and the seat view shows the first filtered type with a
                    // count above 0; with no match the seat view stays hidden.
                    if (!ArrayUtil.isEmpty(mInfo.ticketInfos) && !TextUtils.isEmpty(mInfo.ticketInfos.get(0).des)) {
                        tv_sell_type.setVisibility(View.VISIBLE);
                        tv_sell_type.setText(mInfo.ticketInfos.get(0).des);
                        for (SearchStationToStationProtocol.TicketInfo ticketInfo : mInfo.ticketInfos) {
                            if (mFilter.contains(ticketInfo.type) && ticketInfo.count > 0) {
                                tv_seat_type.setVisibility(View.VISIBLE);
                                tv_seat_type.setText(ticketInfo.type);
                                break;
                            }
                        }
                    } else {
                        // Here the price is forced visible, overriding refreshPrice, and formatted
                        // again from resultPrice. For any status other than ENABLE or DEFAULT,
                        // resultPrice is empty, so the text is blank.
                        tv_price.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(resultPrice)) {
                            // Example: "120" becomes "¥120" with the "¥" drawn at 12dp; a value
                            // that already starts with "¥" is kept as is.
                            if (!resultPrice.startsWith("¥")) {
                                resultPrice = "¥" + resultPrice;
                            }
                            SpannableString price = new SpannableString(resultPrice);
                            price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv_price.setText(price);
                        } else {
                            tv_price.setText("");
                        }

                        int count;
                        String stockTicket;
                        // remainTicket may carry a trailing 张, so "12张" becomes "12" and parses to
                        // 12. A null, empty or non-numeric value makes Integer.valueOf throw, and
                        // the catch turns that into -1, which keeps the counter hidden.
                        try {
                            stockTicket = mInfo.remainTicket;
                            if (!TextUtils.isEmpty(stockTicket) && stockTicket.contains("张")) {
                                stockTicket = stockTicket.replace("张", "");
                            }
                            count = Integer.valueOf(stockTicket);
                        } catch (Exception ex) {
                            count = -1;
                        }
                        if (count >= 0) {
                            tv_remain_ticket_count.setVisibility(View.VISIBLE);
                            tv_remain_ticket_count.setText(mInfo.remainTicket);
                            // The original text, suffix included, is displayed, and only its color
                            // depends on the parsed number. With a threshold of 10, "3张" is orange
                            // and "15张" is gray; a count equal to the threshold is gray.
                            if (count >= mInfo.remainTrainThreshold) {
                                tv_remain_ticket_count
                                        .setTextColor(UIUtil.getColor(R.color.atom_train_text_gray_color));
                            } else {
                                tv_remain_ticket_count
                                        .setTextColor(UIUtil.getColor(R.color.atom_train_text_orange_color));
                            }
                            // The seat text defaults to the first ticket's type and is replaced by
                            // the first filtered type with a count above 0, scanning in
                            // ticketInfos order.
                            if (!ArrayUtils.isEmpty(mInfo.ticketInfos) && count >= 0) {
                                tv_seat_type.setVisibility(View.VISIBLE);
                                tv_seat_type.setText(mInfo.ticketInfos.get(0).type);
                                for (SearchStationToStationProtocol.TicketInfo ticketInfo : mInfo.ticketInfos) {
                                    if (mFilter.contains(ticketInfo.type) && ticketInfo.count > 0) {
                                        tv_seat_type.setText(ticketInfo.type);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sets the price text from priceMsg and decides price visibility apart from
         * refreshDetail's branches. With trainShowDesc present, the price shows unless the status
         * is sale stop or map adjust. Without it, the price shows only for ENABLE or DEFAULT. An
         * empty priceMsg clears the text, so a reused row does not keep an earlier price.
         */
        private void refreshPrice() {
            boolean isShowPrice;
            String resultPrice = mInfo.priceMsg;
            if (!TextUtils.isEmpty(resultPrice)) {
                if (!resultPrice.startsWith("¥")) {
                    resultPrice = "¥" + resultPrice;
                }
                SpannableString price = new SpannableString(resultPrice);
                // The span covers only index 0, the currency sign, so the digits keep the view's
                // own text size.
                price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                        0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_price.setText(price);
            } else {
                tv_price.setText("");
            }
            if (!TextUtils.isEmpty(mInfo.trainShowDesc)) {
                isShowPrice = !(mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_SALE_STOP
                        || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST);
            } else {
                isShowPrice = mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_ENABLE
                        || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_DEFAULT;
            }
            tv_price.setVisibility(isShowPrice ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // The dispatcher gets the click with a descriptor of the onClick signature before the
            // base class handling and the routing below run.
            QASMDispatcher.dispatchVirtualMethod(this, v,
                    "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
            super.onClick(v);
            // When TrainListFragment.sLastLoadTime is earlier than the current time, the tap only
            // publishes TRAIN_LIST_REFRESH with no payload and opens nothing. A detail screen
            // opens only while that timestamp is at or after the current time.
            if (TrainListFragment.sLastLoadTime < System.currentTimeMillis()) {
                EventManager.getInstance().publish("TRAIN_LIST_REFRESH", null);
                return;
            }
            // Rebook lists open the rebookOTA route. Its info carries source, date, both stations,
            // train number and extra, but not innerSource.
            if (SearchStationToStationProtocol.Param
                    .isRebookTrainList(getExtensionData().source)) {

                RebookOTAFragment.FragmentInfo fragmentInfo = new RebookOTAFragment.FragmentInfo();
                fragmentInfo.source = getExtensionData().source;
                fragmentInfo.dep = mInfo.dStation;
                fragmentInfo.arr = mInfo.aStation;
                fragmentInfo.date = getExtensionData().date;
                fragmentInfo.trainNumber = mInfo.trainNumber;
                fragmentInfo.extra = mInfo.extra;
                VDNSDispatcher.open(mFragment, "rebookOTA", fragmentInfo);
            } else {
                // Click monitoring and the variant log tag run before the ota route opens, and the
                // innerCat record follows; TrainListHolderB logs abtest1 where this holder logs
                // abtest0.
                monitorRemindSale(mInfo);

                QAVLogManager.log(mFragment.getContext(), "", "train_newlist_ota_abtest0");
                OtaFragment.FragmentInfo fragmentInfo = new OtaFragment.FragmentInfo();
                fragmentInfo.source = getExtensionData().source;
                fragmentInfo.innerSource = getExtensionData().innerSource;
                fragmentInfo.date = getExtensionData().date;
                fragmentInfo.dep = mInfo.dStation;
                fragmentInfo.arr = mInfo.aStation;
                fragmentInfo.trainNumber = mInfo.trainNumber;
                fragmentInfo.extra = mInfo.extra;
                VDNSDispatcher.open(mFragment, "ota", fragmentInfo);

                MonitorService.getInstance().getMonitor("innerCat").record("9, Straight");
            }
        }
    }

    /**
     * Sends a click monitor event keyed by status group: reminder statuses (UNENANBLE, map adjust)
     * use one key, grab statuses (sale stop, not on sale) use another, and other statuses send
     * nothing. It sits on the adapter so both holder classes can call it.
     */
    private void monitorRemindSale(SearchStationToStationProtocol.TrainInfo mInfo) {
        if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_UNENANBLE
                || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST) {
            WatcherManager.sendMonitor("train_citylist_saleremind_click", true, null);
        }
        if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_SALE_STOP
                || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_NOT_ON_SALE) {
            WatcherManager.sendMonitor("train_citylist_salegrab_click", true, null);
        }
    }

    /**
     * Variant B train row: filled or ring station markers, up to four seat slots with counts, and
     * a tips line in place of the reminder panel.
     */
    public class TrainListHolderB extends TrainBaseHolder<SearchStationToStationProtocol.TrainInfo> {

        /**
         * Filled by Injector.inject in initView in the same way as the A holder's fields.
         */
        @From(R.id.atom_train_tv_depart_time)
        private TextView tv_depart_time;

        @From(R.id.atom_train_tv_arrive_time)
        private TextView tv_arrive_time;

        @From(R.id.atom_train_tv_depart_stat)
        private TextView tv_depart_stat;

        @From(R.id.atom_train_tv_arrive_stat)
        private TextView tv_arrive_stat;

        @From(R.id.atom_train_v_dep_station)
        private View v_dep_station;

        @From(R.id.atom_train_v_arr_station)
        private View v_arr_station;

        @From(R.id.atom_train_tv_train_code)
        private TextView tv_train_code;

        @From(R.id.atom_train_tv_interval)
        private TextView tv_interval;

        @From(R.id.atom_train_tv_price)
        private TextView tv_price;

        @From(R.id.atom_train_tv_sell_type)
        private TextView tv_sell_type;

        @From(R.id.atom_train_tv_trainShowDesc)
        private TextView tv_trainShowDesc;

        /**
         * ll_seats and the four slot views are reset and filled only by refreshSeats4;
         * tv_seats_tips is handled by refreshDetail.
         */
        @From(R.id.atom_train_ll_seats)
        private LinearLayout ll_seats;

        @From(R.id.atom_train_tv_seats_tips)
        private TextView tv_seats_tips;

        @From(R.id.atom_train_tv_seats1)
        private TextView tv_seats_1;

        @From(R.id.atom_train_tv_seats2)
        private TextView tv_seats_2;

        @From(R.id.atom_train_tv_seats3)
        private TextView tv_seats_3;

        @From(R.id.atom_train_tv_seats4)
        private TextView tv_seats_4;

        public TrainListHolderB(TrainBaseFragment fragment) {
            super(fragment);
        }

        @Override
        protected View initView() {
            View view = UIUtil.inflate(R.layout.atom_train_train_list_item_holder_b);
            Injector.inject(this, view);
            view.setOnClickListener(this);
            return view;
        }

        /**
         * refreshSeats4 is called separately after refreshDetail, so the seat slots are rebuilt
         * even when refreshDetail returns early.
         */
        @Override
        public void refreshView() {
            refreshTime();
            refreshStation();
            refreshCodeAndInterval();
            refreshDetail();
            refreshSeats4();
        }

        /**
         * Every slot is reset first because holders are reused. The whole block stays GONE unless
         * it is filled, and unused slots stay INVISIBLE so they keep their space.
         */
        private void refreshSeats4() {
            ll_seats.setVisibility(View.GONE);
            tv_seats_1.setVisibility(View.INVISIBLE);
            tv_seats_2.setVisibility(View.INVISIBLE);
            tv_seats_3.setVisibility(View.INVISIBLE);
            tv_seats_4.setVisibility(View.INVISIBLE);
            // Seats show only when ticketInfos is non-empty and trainStatus equals 1; any other
            // status leaves the block hidden.
            if (!ArrayUtil.isEmpty(mInfo.ticketInfos)
                    && mInfo.trainStatus == 1) {

                // Filtered seats with tickets first, then filtered seats without, then all others
                List<SearchStationToStationProtocol.TicketInfo> list = new ArrayList<>();
                List<SearchStationToStationProtocol.TicketInfo> noTicketList = new ArrayList<>();
                List<SearchStationToStationProtocol.TicketInfo> othersList = new ArrayList<>();

                for (SearchStationToStationProtocol.TicketInfo ticketInfo : mInfo.ticketInfos
                        ) {
                    // A count of 0 goes to the first group, and only a negative count goes to the
                    // second; each group keeps ticketInfos order. With filter types A and C and
                    // tickets A(-1), B(4), C(0), the result is C, A, B.
                    if (mFilter.contains(ticketInfo.type)) {
                        if (ticketInfo.count >= 0) {
                            list.add(ticketInfo);
                        } else {
                            noTicketList.add(ticketInfo);
                        }
                    } else {
                        othersList.add(ticketInfo);
                    }
                }
                list.addAll(noTicketList);
                list.addAll(othersList);
                ll_seats.setVisibility(View.VISIBLE);
                for (int i = 0; i < list.size(); i++) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    SearchStationToStationProtocol.TicketInfo item = list.get(i);
                    if (!TextUtils.isEmpty(item.type)) {
                        // A negative count is written back as 0 into the TicketInfo object itself,
                        // which mInfo.ticketInfos still holds, so later reads of that item see 0.
                        if (item.count < 0) {
                            item.count = 0;
                        }
                        // Type T with count 5 gives "T5张" in dark gray. Count 0 gives "T0张" in
                        // light gray, followed by an orange (抢) unless the list is a paper-ticket
                        // list.
                        SpannableString type = new SpannableString(item.type + item.count + "张");
                        if (item.count <= 0) {
                            type.setSpan(new ForegroundColorSpan(Color.LTGRAY),
                                    0, type.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.append(type);
                            if (!mIsPaperTicket) {
                                SpannableString flag = new SpannableString("(抢)");
                                flag.setSpan(new ForegroundColorSpan(Color.rgb(255, 130, 5)),
                                        0, flag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.append(flag);
                            }
                        } else {
                            type.setSpan(new ForegroundColorSpan(Color.rgb(85, 85, 85)),
                                    0, type.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.append(type);
                        }
                    }
                    // Only the first four entries are shown, and the break at index 3 ends the
                    // loop. Fewer entries leave the later slots INVISIBLE, and an entry with an
                    // empty type still makes its slot visible with blank text.
                    if (i == 0) {
                        tv_seats_1.setVisibility(View.VISIBLE);
                        tv_seats_1.setText(builder);
                    }
                    if (i == 1) {
                        tv_seats_2.setVisibility(View.VISIBLE);
                        tv_seats_2.setText(builder);
                    }
                    if (i == 2) {
                        tv_seats_3.setVisibility(View.VISIBLE);
                        tv_seats_3.setText(builder);
                    }
                    if (i == 3) {
                        tv_seats_4.setVisibility(View.VISIBLE);
                        tv_seats_4.setText(builder);
                        break;
                    }
                }
            }

        }

        /**
         * Unlike TrainListHolder, no next-day suffix is added. Both times are set as plain text,
         * which also replaces dashes left by a reused map-adjust row.
         */
        private void refreshTime() {
            tv_depart_time.setText(mInfo.dTime);
            tv_arrive_time.setText(mInfo.aTime);
        }

        private void refreshStation() {
            tv_depart_stat.setText(mInfo.dStation);
            // The marker is switched between a filled circle and a ring by the station flags
            // instead of being hidden.
            if (mInfo.dStationInfo) {
                v_dep_station.setBackgroundResource(R.drawable.atom_train_circle_sold);
            } else {
                v_dep_station.setBackgroundResource(R.drawable.atom_train_circle_ring);
            }

            tv_arrive_stat.setText(mInfo.aStation);
            if (mInfo.aStationInfo) {
                v_arr_station.setBackgroundResource(R.drawable.atom_train_circle_sold);
            } else {
                v_arr_station.setBackgroundResource(R.drawable.atom_train_circle_ring);
            }
        }

        /**
         * Same size rule as TrainListHolder: over 5 characters gives 12dp for widths 1 to 719 and
         * 14dp otherwise; anything shorter gives 18dp.
         */
        private void refreshCodeAndInterval() {
            if (mInfo.trainNumber.length() > 5) {
                if (ViewUtil.SCREEN_WIDTH > 0 && ViewUtil.SCREEN_WIDTH < 720) {
                    tv_train_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                } else {
                    tv_train_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                }
            } else {
                tv_train_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            }
            tv_train_code.setText(mInfo.trainNumber);
            tv_interval.setText(mInfo.time);
        }

        /**
         * Only the four views below are reset, and the first matching branch then fills them.
         * Prices get a trailing 起 as well as the leading ¥: "98.5" becomes "¥98.5起" (7
         * characters), with spans at 0 to 1 and 6 to 7, so both the sign and the suffix draw at
         * 12dp.
         */
        private void refreshDetail() {
            tv_price.setVisibility(View.GONE);
            tv_sell_type.setVisibility(View.GONE);
            tv_trainShowDesc.setVisibility(View.GONE);
            tv_seats_tips.setVisibility(View.GONE);
            // Display text takes priority and, unlike TrainListHolder, leaves the price hidden for
            // every status.
            if (!TextUtils.isEmpty(mInfo.trainShowDesc)) {
                tv_trainShowDesc.setVisibility(View.VISIBLE);
                tv_trainShowDesc.setText(mInfo.trainShowDesc);
            } else if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_ENABLE) {

                // ENABLE rows show a price only when priceMsg is non-empty; otherwise the detail
                // area stays empty.
                String resultPrice = mInfo.priceMsg;
                if (!TextUtils.isEmpty(resultPrice)) {

                    if (!resultPrice.startsWith("¥")) {
                        resultPrice = "¥" + resultPrice;
                    }
                    if (!resultPrice.endsWith("起")) {
                        resultPrice = resultPrice + "起";
                    }
                    SpannableString price = new SpannableString(resultPrice);
                    price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                            0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                            resultPrice.length() - 1, resultPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_price.setVisibility(View.VISIBLE);
                    tv_price.setText(price);
                }
            } else if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_UNENANBLE
                    || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST) {
                // Reminder statuses show the price, an optional tips line from trainDescDisplay,
                // and the fixed 预约提醒 label in tv_trainShowDesc. This branch does not check
                // mIsPaperTicket.
                String resultPrice = mInfo.priceMsg;
                if (!TextUtils.isEmpty(resultPrice)) {

                    if (!resultPrice.startsWith("¥")) {
                        resultPrice = "¥" + resultPrice;
                    }
                    if (!resultPrice.endsWith("起")) {
                        resultPrice = resultPrice + "起";
                    }
                    SpannableString price = new SpannableString(resultPrice);
                    price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                            0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                            resultPrice.length() - 1, resultPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_price.setVisibility(View.VISIBLE);
                    tv_price.setText(price);
                }
                String desc = mInfo.trainDescDisplay;
                if (!TextUtils.isEmpty(desc)) {
                    tv_seats_tips.setText(desc);
                    tv_seats_tips.setVisibility(View.VISIBLE);
                }

                tv_trainShowDesc.setText("预约提醒");
                tv_trainShowDesc.setVisibility(View.VISIBLE);
                // A map-adjust row with equal times gets dashes for both times and an empty
                // interval; TrainListHolder puts dashes in the interval as well.
                if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_TRAIN_MAP_ADJUST && mInfo.dTime.equals(mInfo.aTime)) {
                    tv_interval.setText("");
                    tv_depart_time.setText("——");
                    tv_arrive_time.setText("——");
                }
            } else if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_HAS_DEPARTURE) {
                // Departed trains show only trainStatusDes as status text.
                tv_sell_type.setVisibility(View.VISIBLE);
                tv_sell_type.setText(mInfo.trainStatusDes);
            } else if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_STOCK_EXHAUSTED) {
                // Non-paper exhausted rows show the fixed 去抢票 label, a fixed tips line and the
                // price; paper lists show trainStatusDes instead.
                if (!mIsPaperTicket) {
                    tv_trainShowDesc.setVisibility(View.VISIBLE);
                    tv_trainShowDesc.setText("去抢票");
                    tv_seats_tips.setVisibility(View.VISIBLE);
                    tv_seats_tips.setText("暂无余票，建议抢票或上车补票");

                    String resultPrice = mInfo.priceMsg;
                    if (!TextUtils.isEmpty(resultPrice)) {

                        if (!resultPrice.startsWith("¥")) {
                            resultPrice = "¥" + resultPrice;
                        }
                        if (!resultPrice.endsWith("起")) {
                            resultPrice = resultPrice + "起";
                        }
                        SpannableString price = new SpannableString(resultPrice);
                        price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                resultPrice.length() - 1, resultPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_price.setVisibility(View.VISIBLE);
                        tv_price.setText(price);
                    }
                } else {
                    tv_sell_type.setVisibility(View.VISIBLE);
                    tv_sell_type.setText(mInfo.trainStatusDes);
                }

            } else if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_SALE_STOP
                    || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_NOT_ON_SALE) {
                // Non-paper rows follow the reminder branch's pattern with a 预约抢 label. Paper
                // lists show the fixed 未起售 text and use trainStatusDes, with line breaks removed,
                // as the tips.
                if (!mIsPaperTicket) {
                    String resultPrice = mInfo.priceMsg;
                    if (!TextUtils.isEmpty(resultPrice)) {

                        if (!resultPrice.startsWith("¥")) {
                            resultPrice = "¥" + resultPrice;
                        }
                        if (!resultPrice.endsWith("起")) {
                            resultPrice = resultPrice + "起";
                        }
                        SpannableString price = new SpannableString(resultPrice);
                        price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                resultPrice.length() - 1, resultPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_price.setVisibility(View.VISIBLE);
                        tv_price.setText(price);
                    }
                    String desc = mInfo.trainDescDisplay;
                    if (!TextUtils.isEmpty(desc)) {
                        tv_seats_tips.setText(desc);
                        tv_seats_tips.setVisibility(View.VISIBLE);
                    }
                    tv_trainShowDesc.setText("预约抢");
                    tv_trainShowDesc.setVisibility(View.VISIBLE);
                } else {
                    tv_sell_type.setVisibility(View.VISIBLE);
                    tv_sell_type.setText("未起售");
                    if (!TextUtils.isEmpty(mInfo.trainStatusDes)) {
                        tv_seats_tips.setVisibility(View.VISIBLE);
                        tv_seats_tips.setText((mInfo.trainStatusDes).replace("\n", ""));
                    }
                }
            } else {
                // Fallback for any status not matched above. ENABLE is already handled by an
                // earlier branch, so only DEFAULT can take the price path here; the remaining
                // statuses take trainStatusDes.
                String resultSell = "";
                String resultPrice = "";
                if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_ENABLE
                        || mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_DEFAULT) {
                    if (!TextUtils.isEmpty(mInfo.priceMsg)) {
                        resultPrice = mInfo.priceMsg;
                    } else {
                        resultSell = "未知";
                    }
                } else {
                    if (mInfo.trainStatus == SearchStationToStationProtocol.TrainInfo.TRAIN_STATUS_UNENANBLE
                            && !TextUtils.isEmpty(mInfo.saleTime)) {
                        resultSell = mInfo.saleTime;
                    } else {
                        resultSell = mInfo.trainStatusDes;
                    }
                }

                if (!TextUtils.isEmpty(resultSell)) {
                    tv_sell_type.setVisibility(View.VISIBLE);
                    tv_sell_type.setText(resultSell);
                } else {
                    // If the first ticket has a description, the method returns with the price
                    // hidden and no status text; refreshSeats4 still runs afterwards from
                    // refreshView.
                    if (!ArrayUtil.isEmpty(mInfo.ticketInfos) && !TextUtils.isEmpty(mInfo.ticketInfos.get(0).des)) {
                        return;
                    } else {
                        // Otherwise the price is shown. It is blank when resultPrice is empty,
                        // which happens for statuses whose trainStatusDes was empty.
                        tv_price.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(resultPrice)) {
                            if (!resultPrice.startsWith("¥")) {
                                resultPrice = "¥" + resultPrice;
                            }
                            if (!resultPrice.endsWith("起")) {
                                resultPrice = resultPrice + "起";
                            }
                            SpannableString price = new SpannableString(resultPrice);
                            price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            price.setSpan(new AbsoluteSizeSpan(UIUtil.dip2px(12)),
                                    resultPrice.length() - 1, resultPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv_price.setText(price);
                        } else {
                            tv_price.setText("");
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            QASMDispatcher.dispatchVirtualMethod(this, v,
                    "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
            super.onClick(v);
            // Same routing as TrainListHolder.onClick; only the abtest1 log tag differs, which
            // keeps the two variants apart in the logs.
            if (TrainListFragment.sLastLoadTime < System.currentTimeMillis()) {
                EventManager.getInstance().publish("TRAIN_LIST_REFRESH", null);
                return;
            }
            if (SearchStationToStationProtocol.Param
                    .isRebookTrainList(getExtensionData().source)) {

                RebookOTAFragment.FragmentInfo fragmentInfo = new RebookOTAFragment.FragmentInfo();
                fragmentInfo.source = getExtensionData().source;
                fragmentInfo.dep = mInfo.dStation;
                fragmentInfo.arr = mInfo.aStation;
                fragmentInfo.date = getExtensionData().date;
                fragmentInfo.trainNumber = mInfo.trainNumber;
                fragmentInfo.extra = mInfo.extra;
                VDNSDispatcher.open(mFragment, "rebookOTA", fragmentInfo);
            } else {
                monitorRemindSale(mInfo);

                QAVLogManager.log(mFragment.getContext(), "", "train_newlist_ota_abtest1");
                OtaFragment.FragmentInfo fragmentInfo = new OtaFragment.FragmentInfo();
                fragmentInfo.source = getExtensionData().source;
                fragmentInfo.innerSource = getExtensionData().innerSource;
                fragmentInfo.date = getExtensionData().date;
                fragmentInfo.dep = mInfo.dStation;
                fragmentInfo.arr = mInfo.aStation;
                fragmentInfo.trainNumber = mInfo.trainNumber;
                fragmentInfo.extra = mInfo.extra;
                VDNSDispatcher.open(mFragment, "ota", fragmentInfo);

                MonitorService.getInstance().getMonitor("innerCat").record("9, Straight");
            }
        }
    }

}
