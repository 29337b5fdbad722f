/*
 * Drives the international station-to-station search card: it inflates the layout, binds views
 * through @From injection, and routes taps to the city picker, swap animation, calendar, passenger
 * picker, search and country-label pages via VDNSDispatcher. The shared mInfo object holds city
 * names, country codes, date, time and passenger counts. Each picker writes its result back into
 * mInfo, saves it to SearchHistoryManager where it applies, then calls refreshView. refreshView
 * fills empty fields from history or the DEFAUT_ constants before rendering. When both country
 * codes equal DEFAUT_CITY_CODE, the date block stays hidden and search opens the pre-booking page
 * instead of the train list.
 */
package com.lantalio.atom.train.module.main_search;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.common.manager.SearchHistoryManager;
import com.lantalio.atom.train.common.manager.SearchHistoryManager.IntlTrainCity;
import com.lantalio.atom.train.common.manager.SearchHistoryManager.IntlTrainDate;
import com.lantalio.atom.train.common.manager.SearchHistoryManager.IntlTrainPerson;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.FragmentStateChangedObser;
import com.lantalio.atom.train.common.ui.fragment.OnActivityResultListener;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.ui.linearlayout.GridLinearLayout;
import com.lantalio.atom.train.common.ui.linearlayout.GridLinearLayout.OnItemClickListener;
import com.lantalio.atom.train.common.utils.AnimationUtils;
import com.lantalio.atom.train.common.utils.ArrayUtil;
import com.lantalio.atom.train.common.utils.Base64;
import com.lantalio.atom.train.common.utils.CalendarUtil;
import com.lantalio.atom.train.common.utils.StringUtil;
import com.lantalio.atom.train.common.utils.dispatcher.VDNSDispatcher;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;
import com.lantalio.atom.train.module.calendar.CalendarFragment;
import com.lantalio.atom.train.module.intl_select_passenger.IntlSelectPassengerFragment;
import com.lantalio.atom.train.module.intl_train_list.IntlTrainListFragment;
import com.lantalio.atom.train.module.monitor.MonitorService;
import com.lantalio.atom.train.protocol.InterIndexProtocol;
import com.lantalio.atom.train.protocol.InterIndexProtocol.InterArea;
import com.lantalio.atom.train.protocol.model.WebViewInfo;
import com.lantalio.framework.utils.inject.From;
import com.lantalio.framework.utils.inject.Injector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mInfo, used throughout, is the InternationalS2SSearchData instance this holder renders and that
 * every picker callback updates.
 */
public class InternationalS2SSearchHolder extends TrainBaseHolder<InternationalS2SSearchHolder.InternationalS2SSearchData>{
	
	/**
	 * Route payload shared by the city picker and the pre-booking page. It is serialized with
	 * fastjson, Base64-encoded and sent as the "route" parameter, and it is parsed back from the
	 * city-selection event in onCitySelectResult.
	 */
	public static class IntlCityModel {
		public static class CityModel {
			public String cityName = "";
			public String countryCode = "";
		}

		/**
		 * Tells the picker which side is being chosen; it stays empty when openCityPage gets a
		 * type other than departure or arrival, and for the pre-booking payload.
		 */
		public String primary = "";
		public CityModel departure = new CityModel();
		public CityModel arrival = new CityModel();
	}
	
	/**
	 * Search state for this card. Empty city or date strings, or all four passenger counts at
	 * zero, make the refresh methods fill values from search history or from defaults.
	 */
	public static class InternationalS2SSearchData implements Serializable{
		
		private static final long serialVersionUID = 1L;

		public int adults;
		/**
		 * 儿童
		 */
		public int children;
		/**
		 * 青年
		 */
		public int youth;
		
		/**
		 * 老人
		 */
		public int seniors;
		public String depCity = "";
		public String arrCity ="";
		public String depCityCode = "";
		public String arrCityCode = "";
		/**
		 * When true, refreshCountryLayout clears its label list and hides the more row, but it
		 * does not push new data to the adapter.
		 */
		public boolean notSalePassProduct;		// 不售卖通票、联票、地区票 场景标识
		public String notice = "";
		public WebViewInfo noticeWebView = new WebViewInfo();
		public String topTip = "";
		/**
		 * Sent as areaCode to intlPrdList when the more row is tapped; when it is empty the tap
		 * does nothing.
		 */
		public String topTipCode = "";
		public int interFaqId;
		/**
		 * Server-provided country labels; when this list is empty, refreshCountryLayout falls back
		 * to the "country_label" list in StoreManager.
		 */
		public List<InterArea> interAreas = new ArrayList<InterIndexProtocol.InterArea>();
		/**
		 * Parsed by refreshDate with the pattern "yyyy-MM-dd" and written back in the same
		 * pattern.
		 */
		public String defaultDate = "";
		public String defaultTime = "";
	}
	/**
	 * Used by refreshPerson only when both the current counts and the saved counts are all zero,
	 * giving a total of one adult.
	 */
	public static final int DEFAUT_ADULTS = 1;
	public static final int DEFAUT_CHILDREN = 0;
	public static final int DEFAUT_YOUTH = 0;
	public static final int DEFAUT_SENIORS = 0;
	/**
	 * Values of IntlCityModel.primary; "both" comes back from the picker and lets either side, or
	 * both sides, be replaced.
	 */
	public static final String CITY_SELECT_PRIMARY_BOTH = "both";
	public static final String CITY_SELECT_PRIMARY_DEP = "departure";
	public static final String CITY_SELECT_PRIMARY_ARR = "arrival";
	public static final String TWN = "TWN";
	/**
	 * Used both as the page name opened for city selection and as the EventManager event on which
	 * the result arrives.
	 */
	public static final String EVENT_CITY_SELECT = "intlCitySelected";
	@From(R.id.atom_train_ll_person)
    private LinearLayout ll_person;
    @From(R.id.atom_train_tv_people_count)
    private TextView tv_people_count;
    @From(R.id.atom_train_tv_dep_city)
    private TextView tv_dep_city;
    @From(R.id.atom_train_tv_arr_city)
    private TextView tv_arr_city;
    @From(R.id.atom_train_btn_swap_s2s)
    private Button btn_swap_s2s;
    @From(R.id.atom_train_view_swap_click)
    private View view_swap_click;
    @From(R.id.atom_train_view_dep_click)
    private View view_dep_click;
    @From(R.id.atom_train_view_arr_click)
    private View view_arr_click;
    @From(R.id.atom_train_tv_date)
    private TextView tv_date;
    @From(R.id.atom_train_tv_week)
    private TextView tv_week;
    @From(R.id.atom_train_tv_time)
    private TextView tv_time;
    @From(R.id.atom_train_rl_date)
    private RelativeLayout rl_date;
    @From(R.id.atom_train_btn_search_s2s)
    private Button btn_search_s2s;
    @From(R.id.atom_train_ll_international_s2s)
	private LinearLayout ll_s2s;
    @From(R.id.atom_train_international_s2s_ll_notice)
	private LinearLayout ll_notice;
    @From(R.id.atom_train_international_s2s_tv_notice)
	private TextView tv_notice;
    @From(R.id.atom_train_fl_notice)
	private LinearLayout ll_notice_top;
    @From(R.id.atom_train_international_fl_non_work)
    private FrameLayout fl_non_work;
    @From(R.id.atom_train_gll_countries_layout)
    private GridLinearLayout gll_countries_layout;
    @From(R.id.atom_train_tv_more)
    private TextView tv_more;
    @From(R.id.atom_train_rl_more)
    private RelativeLayout rl_more;
    @From(R.id.atom_train_rl_eurail_extend)
    private RelativeLayout rl_eurail_extend;
    private CountryLabelAdapter mLabelAdapter;
    /**
     * The same list instance is given to the adapter; refreshCountryLayout clears and refills it,
     * then calls setData.
     */
    private List<InterArea> countryLabels = new ArrayList<InterIndexProtocol.InterArea>();
    
	public InternationalS2SSearchHolder(TrainBaseFragment fragment) {
		super(fragment);
	}

	@Override
	protected View initView() {
		View view = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_main_search_international_s2s);
		// Injection has to run before initCountryLayout and setOnClickListener, because both use
		// the injected view fields.
		Injector.inject(this, view);
		initCountryLayout();
		setOnClickListener();
		// On fragment state 512, destroys the web view that refreshNotice placed as the first
		// child of ll_notice_top, if one exists.
		mFragment.addFragmentStateChangedObser(new FragmentStateChangedObser() {
			
			@Override
			public void onFragmentStateChanged(int state) {
				if( 512 == state){
					if( null != ll_notice_top && ll_notice_top.getChildCount() > 0 ){
						View webView = ll_notice_top.getChildAt(0);
						WebViewUtil.destoryWebView(webView);
					}
				}
			}
		});
		return view;
	}
	
	private void initCountryLayout(){
		mLabelAdapter = new CountryLabelAdapter(mFragment, countryLabels);
		gll_countries_layout.setAdapter(mLabelAdapter);
		gll_countries_layout.setItemHpadding(UIUtil.dip2px(-1));
		gll_countries_layout.setItemVpadding(UIUtil.dip2px(-1));
		gll_countries_layout.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(GridLinearLayout parent, View v, int position) {
				// A label opens the product list for its area code; labels without a code, or null
				// items, are ignored.
				InterArea area = (InterArea)mLabelAdapter.getItem(position);
				if( null != area && !TextUtils.isEmpty(area.code)){
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("areaCode", area.code);
					VDNSDispatcher.open(mFragment, "intlPrdList", paramMap );
				}
			}
		});
	}
	
    public void setOnClickListener() {
        view_dep_click.setOnClickListener(this);
        view_arr_click.setOnClickListener(this);
        view_swap_click.setOnClickListener(this);
        rl_date.setOnClickListener(this);
        ll_person.setOnClickListener(this);
        btn_search_s2s.setOnClickListener(this);
        rl_more.setOnClickListener(this);
    }
    
    @Override
	public void onClick(View view) {
		// Dispatches to QASMDispatcher and the base onClick before routing by view id.
		QASMDispatcher.dispatchVirtualMethod(this, view, "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
		super.onClick(view);
		switch (view.getId()) {
		case R.id.atom_train_view_dep_click:
			openCityPage(CITY_SELECT_PRIMARY_DEP);
			break;
		case R.id.atom_train_view_swap_click:
			// The swap is animated, and the data is only exchanged in the callback the animation
			// helper runs.
			swapCity(tv_dep_city, tv_arr_city, btn_swap_s2s);
			break;
		case R.id.atom_train_view_arr_click:
			openCityPage(CITY_SELECT_PRIMARY_ARR);
			break;
		case R.id.atom_train_rl_date:
			gotoCalendar();
			break;
		case R.id.atom_train_ll_person:
			selectIntlPassengers();
			break;
		case R.id.atom_train_btn_search_s2s:
			onStationSearchClick();
			break;
		case R.id.atom_train_rl_more:
			if( !TextUtils.isEmpty(mInfo.topTipCode)){
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("areaCode", mInfo.topTipCode);
				VDNSDispatcher.open(mFragment, "intlPrdList", paramMap );
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * Passes both current cities, so the picker sees the full route whichever side is primary.
     */
    private void openCityPage(String type){
    	IntlCityModel param = new IntlCityModel();
    	if( type.equals(CITY_SELECT_PRIMARY_DEP)){
    		param.primary = CITY_SELECT_PRIMARY_DEP;
    	}else if( type.equals(CITY_SELECT_PRIMARY_ARR)){
    		param.primary = CITY_SELECT_PRIMARY_ARR;
    	}
    	param.departure.cityName = mInfo.depCity;
    	param.departure.countryCode = mInfo.depCityCode;
    	param.arrival.cityName = mInfo.arrCity;
    	param.arrival.countryCode = mInfo.arrCityCode;
    	Map<String, String> paramMap = new HashMap<String, String>();
    	// The route is sent as JSON text turned into bytes with the platform default charset, then
    	// Base64-encoded.
    	paramMap.put("route", Base64.encode(JSON.toJSONString(param).getBytes()));
		VDNSDispatcher.open(mFragment, EVENT_CITY_SELECT, paramMap);
		// A new observer is registered on each call; it casts the event payload to JSONObject and
		// hands it to onCitySelectResult.
		EventManager.getInstance().regist(EVENT_CITY_SELECT, new EventManager.OnEventObserver() {

			@Override
			public boolean onEventChanged(String group, String event, Object object) {
				boolean result = false;
				if( EVENT_CITY_SELECT.equals(event) ){
					JSONObject paramObject = ((JSONObject)object);
					onCitySelectResult(paramObject);
					result = true;
				}
				return result;
			}
		});
    }
   
    /**
     * The parameters shadow the fields of the same names, and the caller passes those same fields.
     */
    private void swapCity(final TextView tv_dep_city,final TextView tv_arr_city,final View btn_swap){
		AnimationUtils.changeCityHorizontal(tv_dep_city, tv_arr_city, btn_swap, new Runnable() {
			
			@Override
			public void run() {
				// Names and codes are swapped together, so each city keeps its country code; the
				// following refreshView also re-applies the rule on the two codes.
				String temp = mInfo.depCity;
				mInfo.depCity = mInfo.arrCity;
    			mInfo.arrCity = temp;
    			
    			String tempCode = mInfo.depCityCode;
    			mInfo.depCityCode = mInfo.arrCityCode;
    			mInfo.arrCityCode = tempCode;
    			
    			// 存站点
    			SearchHistoryManager.getInstance().saveIntlTrainCity(mInfo.depCity, mInfo.arrCity,mInfo.depCityCode,mInfo.arrCityCode);
    			
				refreshView();
			}
		});
	}
	
    private void gotoCalendar(){
    	CalendarFragment.FragmentInfo info = new CalendarFragment.FragmentInfo();
		info.source = 101;
		info.selectedDate = mInfo.defaultDate;
		// The stored time is converted by CalendarUtil.time2SimpleName before it is handed to the
		// calendar page.
		info.time = CalendarUtil.time2SimpleName(mInfo.defaultTime);
		VDNSDispatcher.open(mFragment, "calendar", info);
    }
    
    private void selectIntlPassengers(){
    	IntlSelectPassengerFragment.FragmentInfo info = new IntlSelectPassengerFragment.FragmentInfo();
    	info.adults = mInfo.adults;
		info.youth = mInfo.youth;
		info.children = mInfo.children;
		info.seniors = mInfo.seniors;
		info.interFaqId = mInfo.interFaqId;
		// Opens the picker as a transparent page with request code 261. The result is applied only
		// when the result is RESULT_OK, the intent is non-null and the "passengerInfo" extra
		// deserializes; the counts are then saved to history and the view is re-rendered.
		VDNSDispatcher.openTransparent(mFragment, "intlSelectPassenger", info, 261, new OnActivityResultListener() {
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if( resultCode == Activity.RESULT_OK && data != null ){
					IntlSelectPassengerFragment.FragmentInfo info = (IntlSelectPassengerFragment.FragmentInfo) data.getSerializableExtra("passengerInfo");
					if( info != null ){
						mInfo.adults = info.adults;
						mInfo.youth = info.youth;
						mInfo.children = info.children;
						mInfo.seniors = info.seniors;
						SearchHistoryManager.getInstance().saveIntlTrainPerson(mInfo.adults, mInfo.youth, mInfo.children, mInfo.seniors);
						refreshView();
					}
				}
			}
		});
    }

    /**
     * Nothing opens unless checkSToSValues passes.
     */
    private void onStationSearchClick(){
    	if( checkSToSValues()){
  			// The branch follows the visibility that refreshDate set. The block is visible when at
  			// least one country code differs from DEFAUT_CITY_CODE, and then the full query,
  			// including date, time and counts, goes to the train list.
  			if( rl_eurail_extend.getVisibility() == View.VISIBLE){
  				IntlTrainListFragment.FragmentInfo info = new IntlTrainListFragment.FragmentInfo();
  				info.fromCityName = mInfo.depCity;
  				info.toCityName = mInfo.arrCity;
  				info.fromCityCode = mInfo.depCityCode;
  				info.toCityCode = mInfo.arrCityCode;
  				info.departureDate = mInfo.defaultDate;
  				info.departureTimeLow = mInfo.defaultTime;
  				info.adults = mInfo.adults;
  				info.youth = mInfo.youth;
  				info.children = mInfo.children;
  				info.seniors = mInfo.seniors;
  				VDNSDispatcher.open(mFragment, "intlTrainList", info);
  			}else{
  				// Otherwise a monitor record is made and only the two cities go to the pre-booking
  				// page, with primary left empty.
  				MonitorService.getInstance().getMonitor("innerCat").record("1,intlSearch");
        		IntlCityModel param = new IntlCityModel();
  	    		param.departure.cityName = mInfo.depCity;
  	    		param.departure.countryCode = mInfo.depCityCode;
  	    		param.arrival.cityName = mInfo.arrCity;
  	    		param.arrival.countryCode = mInfo.arrCityCode;
  	    		Map<String, String> paramMap = new HashMap<String, String>();
  	    		paramMap.put("route", Base64.encode(JSON.toJSONString(param).getBytes()));
  	    		VDNSDispatcher.open(mFragment, "intlPrebooking ", paramMap);
  			}
  			
  		}
	}
    
    /**
     * The checks run in order and the first one that fails shows its dialog and returns false. For
     * example, with depCity "A" and arrCity "A" the first two checks pass and the third shows the
     * same-city message. Only city names are compared, not country codes.
     */
    private boolean checkSToSValues(){
		if (StringUtil.isEmpty(mInfo.depCity)) {
			DialogUtil.showDialog(mFragment, "提示", "请输入始发车站");
			return false;
		} else if (StringUtil.isEmpty(mInfo.arrCity)) {
			DialogUtil.showDialog(mFragment, "提示", "请输入到达车站");
			return false;
		} else if (StringUtil.isEquals(mInfo.arrCity, mInfo.depCity)) {
			DialogUtil.showDialog(mFragment, "提示", "出发城市和到达城市不能相同");
			return false;
		}

		return true;
	}
    
    @Override
    public void refreshView() {
        fl_non_work.setVisibility(View.GONE);
        ll_s2s.setVisibility(View.VISIBLE);
        refreshStation();
        refreshDate();
        refreshPerson();
        refreshNotice();
        refreshCountryLayout();
    }
    
    public static final String DEFAUT_CITY_CODE = "TWN";
    public static final String DEFAUT_DEPCITY_TRAIN = "台北";
    public static final String DEFAUT_ARRCITY_TRAIN = "台南";
    public static final String DEFAUT_DATE = "2016-12-12";
    public static final String DEFAUT_TIME = "08:00";
    
    private void refreshNotice(){
    	// The text notice appears only when both codes are DEFAUT_CITY_CODE and the notice is
    	// non-empty; otherwise it is hidden.
    	if( mInfo.arrCityCode.equals(DEFAUT_CITY_CODE) && mInfo.depCityCode.equals(DEFAUT_CITY_CODE)){
    		if( TextUtils.isEmpty( mInfo.notice)){
    			ll_notice.setVisibility(View.GONE);
    		}else{
    			// The text is replaced only when it differs from what is already shown.
    			if( !mInfo.notice.equals( tv_notice.getText())){
    				tv_notice.setText( mInfo.notice);
    			}
    			ll_notice.setVisibility(View.VISIBLE);
    			tv_notice.requestFocus();
    		}
		}else{
			ll_notice.setVisibility(View.GONE);
		}
    	// web形态的提醒
    	if( !TextUtils.isEmpty( mInfo.noticeWebView.srcUrl)){
    		WebViewUtil.showNoticeWebView( mFragment.getActivity(), ll_notice_top, mInfo.noticeWebView);
    		ll_notice_top.setVisibility(View.VISIBLE);
    	}else{
    		ll_notice_top.setVisibility(View.GONE);
    	}
    }
    
    private void refreshStation(){
    	// If either name is empty, both sides are replaced. History is used only when it has both
    	// names; otherwise the default cities are used, both with DEFAUT_CITY_CODE.
    	if (TextUtils.isEmpty(mInfo.depCity) || TextUtils.isEmpty(mInfo.arrCity)) {
			// 出发或到达城市为空时，取历史记录或默认值
			IntlTrainCity mSearchStation = SearchHistoryManager.getInstance().getIntlTrainCity();
			if( !TextUtils.isEmpty(mSearchStation.arrCity)  && !TextUtils.isEmpty(mSearchStation.depCity)  ){
				// 取到站点
				mInfo.depCity = mSearchStation.depCity;
				mInfo.arrCity = mSearchStation.arrCity;
				mInfo.depCityCode = mSearchStation.depCityCode;
				mInfo.arrCityCode = mSearchStation.arrCityCode;
			}else{
				mInfo.depCity = DEFAUT_DEPCITY_TRAIN;
				mInfo.arrCity = DEFAUT_ARRCITY_TRAIN;
				mInfo.depCityCode = DEFAUT_CITY_CODE;
				mInfo.arrCityCode = DEFAUT_CITY_CODE;
			}
    	}
		// 刷新到站名称UI
		tv_dep_city.setText(mInfo.depCity);
		tv_arr_city.setText(mInfo.arrCity);
    }
    
    private void refreshDate(){
    	// When both codes are DEFAUT_CITY_CODE, the date block is hidden and the date and time
    	// fields are neither filled nor clamped.
    	if( mInfo.arrCityCode.equals(DEFAUT_CITY_CODE) && mInfo.depCityCode.equals(DEFAUT_CITY_CODE)){
    		rl_eurail_extend.setVisibility(View.GONE);
		}else{
			rl_eurail_extend.setVisibility(View.VISIBLE);
			// Date and time are filled as a pair: from history only when both are saved, otherwise
			// from DEFAUT_DATE and DEFAUT_TIME.
			if (TextUtils.isEmpty(mInfo.defaultDate) || TextUtils.isEmpty(mInfo.defaultTime)) {
				IntlTrainDate mSearchDate = SearchHistoryManager.getInstance().getIntlTrainDate();
				if( !TextUtils.isEmpty(mSearchDate.defaultDate)  && !TextUtils.isEmpty(mSearchDate.defaultTime)  ){
					mInfo.defaultDate = mSearchDate.defaultDate;
					mInfo.defaultTime = mSearchDate.defaultTime;
				}else{
					mInfo.defaultDate = DEFAUT_DATE;
					mInfo.defaultTime = DEFAUT_TIME;
				}
			}
			// 日期早于今天时校正为明天
			Calendar calendar_train = CalendarUtil.stringToCalendar(mInfo.defaultDate, "yyyy-MM-dd");
			Calendar cur_train = CalendarUtil.getCurrentDate();
			// A date earlier than the current date becomes the current date plus one day. That new
			// date is stored back into mInfo, so a later search sends the corrected value.
			if( calendar_train.compareTo(cur_train) < 0){
				calendar_train = CalendarUtil.getAfterDate(cur_train, 1);
				mInfo.defaultDate = CalendarUtil.calendarToString(calendar_train, "yyyy-MM-dd");
			}
			// 刷新 日历date time week 控件
			tv_date.setText(CalendarUtil.calendarToString(calendar_train, "M月d日"));
			tv_week.setText(CalendarUtil.getWeek(calendar_train));
			tv_time.setText(mInfo.defaultTime);
		}
    }
    
    private void refreshPerson(){
		// 显示总人数
		if (mInfo.adults == 0 && mInfo.youth == 0 && mInfo.children == 0 && mInfo.seniors == 0) {
			IntlTrainPerson mSearchPerson = SearchHistoryManager.getInstance().getIntlTrainPerson();
			if( mSearchPerson.adults != 0 || mSearchPerson.youth != 0 || mSearchPerson.children != 0 || mSearchPerson.seniors != 0){
				mInfo.adults = mSearchPerson.adults;
				mInfo.children = mSearchPerson.children;
				mInfo.youth = mSearchPerson.youth;
				mInfo.seniors = mSearchPerson.seniors;
			}else{
				mInfo.adults = DEFAUT_ADULTS;
				mInfo.youth = DEFAUT_YOUTH;
				mInfo.children = DEFAUT_CHILDREN; 
				mInfo.seniors = DEFAUT_SENIORS;
			}
		}
		// The ints are added before the string is appended. For example, 2 adults and 1 child give
		// 2+0+1+0+"" = "3", not a digit concatenation.
		tv_people_count.setText(mInfo.adults + mInfo.youth + mInfo.children + mInfo.seniors + "");
    }
    
    private void refreshCountryLayout(){
    	countryLabels.clear();
    	// The more row starts hidden, and it is shown only when some labels are loaded.
    	rl_more.setVisibility(View.GONE);
    	if( !mInfo.notSalePassProduct){
    		if( ArrayUtil.isEmpty(mInfo.interAreas) ){
    			// The cached list is used only when the server list is empty, and the more row
    			// then shows only if the cache is non-empty too.
    			List<InterArea> tempList = StoreManager.getInstance().getList("country_label", InterArea.class);
    			if( !ArrayUtil.isEmpty(tempList)){
    				countryLabels.addAll( tempList);
    				tv_more.setText(mInfo.topTip);
            		rl_more.setVisibility(View.VISIBLE);
    			}
    		}else{
    			countryLabels.addAll(mInfo.interAreas);
    			tv_more.setText(mInfo.topTip);
        		rl_more.setVisibility(View.VISIBLE);
    		}
        	mLabelAdapter.setData(countryLabels);
    	}
    }
    
    private void onCitySelectResult(JSONObject paramObject){
    	// The payload is re-parsed from its JSON text into IntlCityModel. If primary is
    	// "departure" or "arrival", only that side is replaced. If it is "both", each side with a
    	// non-empty name is replaced. Any other value changes nothing, but history is still saved
    	// and the view is still refreshed.
    	IntlCityModel result = JSON.parseObject(paramObject.toJSONString(), IntlCityModel.class);
		// 刷新值
		if( result.primary.equals(CITY_SELECT_PRIMARY_DEP)){
			mInfo.depCity = result.departure.cityName;
			mInfo.depCityCode = result.departure.countryCode;
		}else if( result.primary.equals(CITY_SELECT_PRIMARY_ARR)){
			mInfo.arrCity = result.arrival.cityName;
			mInfo.arrCityCode = result.arrival.countryCode;
		}else if( CITY_SELECT_PRIMARY_BOTH.equals(result.primary)){
			if( !TextUtils.isEmpty(result.departure.cityName)){
				mInfo.depCity = result.departure.cityName;
				mInfo.depCityCode = result.departure.countryCode;
			}
			if( !TextUtils.isEmpty(result.arrival.cityName)){
				mInfo.arrCity = result.arrival.cityName;
				mInfo.arrCityCode = result.arrival.countryCode;
			}
		}
		// 存站点
		SearchHistoryManager.getInstance().saveIntlTrainCity(mInfo.depCity, mInfo.arrCity,mInfo.depCityCode,mInfo.arrCityCode);
		// 刷新界面
		refreshView();
    }
    
}
