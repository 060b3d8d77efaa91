/*
 * Shows a list of records fetched from a web service, plus an optional query driven by the
 * device's location. onCreate copies search filters from the intent extras into GlobalVar and
 * starts a ThreadWork job. In that job, run builds a GET query from GlobalVar and keeps the parsed
 * reply in unitJsonObject. afterRun then stores the reply's list array in GlobalVar, posts
 * ProjectGpsClickEvent so HistoryProjectListFragment redraws, and clears the filters. The location
 * path lets either listener store a fresh fix in GlobalVar while showTime polls once a second,
 * then either starts the query or gives up.
 */
package com.sellavel.tccgra.app.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.ProjectGpsClickEvent;
import com.sellavel.tccgra.eventbus.ProjectLocationEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.tab.TipoDisp;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity is the ThreadAdapter for its own ThreadWork jobs, so run and afterRun share
 * unitJsonObject: afterRun acts on whatever run left there, and run sets it to null on any
 * failure.
 */
public class HistoryProjectActivity extends FragmentActivity implements View.OnClickListener,TabHost.OnTabChangeListener, ThreadAdapter{
	private ProgressDialog prodig;
	private Button tabProjectBack;
	private LinearLayout tabProjectSearch, tabProjectGps;
	private TextView tabProjectTitle;
	private FragmentTabHost tabHost;
	private LocationManager lm;
	private LocationListener locationGpsListener, locationWifiListener;
	private String resultString;
	private JSONObject unitJsonObject;
	/**
	 * Upper bound on showTime's run count; runs are 1000 ms apart, so this is roughly the number
	 * of seconds to wait for a fix.
	 */
	private int TIMEOUT_SEC = 15; 
	/**
	 * Runs of showTime in the current wait; it is reset to 0 when the wait ends, so the next GPS
	 * press gets the full window again.
	 */
	private int counts = 0;
	private static final int INIT_PROCESS = 0;
	private static final int SEARCH_PROCESS = 1;
	/**
	 * Set to SEARCH_PROCESS only in onActivityResult; a new instance starts at INIT_PROCESS, so
	 * the query in onCreate runs on every creation.
	 */
	private int action = INIT_PROCESS;
	/**
	 * Built during construction with no Looper argument, so it binds to the thread creating the
	 * activity, and showTime can show and dismiss dialogs from there.
	 */
	private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_history_tab_project); //載入畫面    
		
		// Uses the same slide pair as the back button, so entering and leaving animate alike.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		this.tabProjectBack = (Button) findViewById(R.id.tabProjectBack);
		this.tabProjectSearch = (LinearLayout) findViewById(R.id.tabProjectSearch);
		this.tabProjectGps = (LinearLayout) findViewById(R.id.tabProjectGps);
		this.tabProjectTitle = (TextView) findViewById(R.id.tabProjectTitle); 
		this.tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		
		ImageButtonTool.setButtonFocusChanged(tabProjectBack);
		ImageButtonTool.setButtonFocusChanged(tabProjectSearch);
		ImageButtonTool.setButtonFocusChanged(tabProjectGps);
		
		this.tabProjectBack.setOnClickListener(this);
		this.tabProjectSearch.setOnClickListener(this);
		this.tabProjectGps.setOnClickListener(this);

		this.tabHost.setOnTabChangedListener(this);
		// Two other GlobalVar lists are cleared and choice is set to 2, the value run sends. The
		// history list is left as is, so the fragment may show the previous result until afterRun
		// stores the new one.
		GlobalVar.getInstance().setAllApplyList(null);
		GlobalVar.getInstance().setApplyList(null);
		GlobalVar.getInstance().setSearchOrGps(2);
		
		// Extras become the filters that run encodes; without extras the filters keep whatever
		// GlobalVar last held, and a null one ends in run's catch.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			GlobalVar.getInstance().setHisSearchAppUnitName(bundle.getString("constructSearchAppUnit"));
			GlobalVar.getInstance().setHisSearchDigno(bundle.getString("constructDigno"));
			GlobalVar.getInstance().setHisSearchLocation(bundle.getString("constructLocation"));
			GlobalVar.getInstance().setHisSearchYear(bundle.getString("constructSearchYear"));
		}
		// Hiding the GPS button and every tab indicator leaves only the back and search buttons
		// above the single list tab.
		this.tabProjectGps.setVisibility(View.GONE);
		initTab();
		for(int i = 0; i < this.tabHost.getTabWidget().getChildCount(); i++){
			View v = this.tabHost.getTabWidget().getChildAt(i); 		                
			v.setVisibility(View.GONE);
		}
		// The dialog appears right after excute; afterRun dismisses it and sets prodig to null.
		if(action == INIT_PROCESS){
			new ThreadWork(this).excute();
			prodig = ProgressDialog.show(this,"\u8cc7\u6599\u6bd4\u5c0d\u4e2d", "\u8acb\u7a0d\u5019...");
		}
    }
	
	/**
	 * Runs on every onResume, so it replaces the title the GPS button sets.
	 */
	private void initTitle(){
		this.tabProjectTitle.setText("\u6b77\u53f2\u6848\u4ef6\u8cc7\u6599");
	}
	
	/**
	 * Creates the location manager and both listeners once and reuses them on later presses. The
	 * dialog and showTime start only while prodig is null, so a press during a wait or a running
	 * query starts no second timer.
	 */
	private void getLocation() { //取得目前所在座標
		if (this.lm == null) {
			this.lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

    	if (this.locationGpsListener == null) {
    		this.locationGpsListener = new GpsInfo();
    	}

    	if (this.locationWifiListener == null) {
    		this.locationWifiListener = new NetInfo();
    	}
    	if(prodig == null){
    		prodig = ProgressDialog.show(HistoryProjectActivity.this,"\u5ea7\u6a19\u7372\u53d6\u4e2d", "\u8acb\u7a0d\u5019...");
    		handler.post(showTime);
    	}
	}
	
    /**
     * setup has to come before addTab. The loop walks from the last tab to the first, so its final
     * setCurrentTab(0) leaves the first tab selected; with the one tab added here it runs once, at
     * index 0.
     */
    private void initTab(){
		this.tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent); 
		setupTab(HistoryProjectListFragment.class,"\u6e05\u55ae","\u6e05\u55ae");
		// foreach tab
		for(int i = tabHost.getTabWidget().getChildCount()-1; i > -1; i-- ){  
		    tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = TipoDisp.alt_tabs(this,15);
		     tabHost.setCurrentTab(i); 
		}
    }
	
	/**
	 * name becomes the tab tag and label the indicator text. A tag equal to the list tab's tag
	 * gets the list icon and any other gets the map icon; the tab host creates ccls itself with no
	 * arguments.
	 */
	private void setupTab(final Class<?> ccls,String name,String label){
		View tab  = LayoutInflater.from(HistoryProjectActivity.this).inflate(R.layout.custom_tab,null);
		TextView text = (TextView) tab.findViewById(R.id.tabText);
		ImageView tabImg = (ImageView) tab.findViewById(R.id.tabImg);
		text.setText(label);
		if(name.equals("\u6e05\u55ae")){
			tabImg.setBackgroundResource(R.drawable.tabitemlist);
		} else{
			tabImg.setBackgroundResource(R.drawable.noselect_tabitemmap);
		}	
		tabHost.addTab(tabHost.newTabSpec(name).setIndicator(tab),ccls,null);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		for(int i=0; i<this.tabHost.getTabWidget().getChildCount(); i++){
			
			View v = this.tabHost.getTabWidget().getChildAt(i); 	
			
			if(this.tabHost.getCurrentTab()==i){//look for the tab on current status
		        ((LinearLayout) v.findViewById( R.id.tabContent ) ).setBackgroundResource( R.color.tddatablue );  
		        ((TextView) v.findViewById( R.id.tabText ) ).setTextColor(this.getResources().getColor( R.color.tdcaptionblue));  
		        
		        if(this.tabHost.getCurrentTab()==0){//look for the tab on current status
			        ((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemlist);
		        }else{
			        ((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemmap);
		        }
		    }else{//look for the tabs were trun into not being on
		        ((LinearLayout) v.findViewById( R.id.tabContent ) ).setBackgroundResource( R.color.tdcaptionblue );  
		        ((TextView) v.findViewById( R.id.tabText ) ).setTextColor(this.getResources().getColor( R.color.white));  
		        if(this.tabHost.getCurrentTab()==1){//look for the tab on current status
			        ((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemlist);
		        }else{
			        ((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemmap);
		        }
		    }  
		} 
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.tabProjectBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		case R.id.tabProjectSearch:
			// The request code 1111 and the from_project extra go to the search screen; its answer
			// arrives in onActivityResult.
			Intent searchIntentSearch = new Intent(HistoryProjectActivity.this, HistorySearchActivity.class);
			searchIntentSearch.putExtra("from_project", 1111);
			startActivityForResult(searchIntentSearch, 1111);
			break;
		case R.id.tabProjectGps:
			// Connectivity is checked before any location work, so offline presses only raise an
			// alert and leave choice and the title untouched.
			if (TransportFactory.getInstance().haveInternet(this)) {
				GlobalVar.getInstance().setSearchOrGps(2);
				this.tabProjectTitle.setText("\u9644\u8fd1\u7684\u5de5\u7a0b\u6848\u4ef6");
				getLocation(); //取得目前所在位置
			} else {
				ShareTool.alertMessage(this, "\u7db2\u8def\u9a57\u8b49\u932f\u8aa4", "\u7121\u6cd5\u9023\u63a5\u7db2\u8def\u6216\u5f8c\u7aef\u6578\u64da\u5eab\u6c92\u6709\u56de\u61c9\uff0c \u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd");
			}
			break;
		}
	}
	
	/**
	 * Polls once a second for a stored fix. handler.post makes the first run at once with counts
	 * 1; with TIMEOUT_SEC 15 it reposts until the 16th run, about 15 s later, unless a latitude
	 * shows up sooner.
	 */
	private Runnable showTime = new Runnable() {
		public void run() {
			counts++;
			/**如果counts沒有超過TIMEOUT_SEC且目前定位的座標沒有被設定-->每1秒跑一次run方法
			 *如果counts超過TIMEOUT_SEC或目前定位的座標有被設定-->關閉計數器
			 */
			if (counts <= TIMEOUT_SEC && GlobalVar.getInstance().getLatNow() == "") { //繼續數
				handler.postDelayed(this, 1000); //1000為1秒鐘
			} else { //集體關閉計時器
				// Reset so that the next getLocation starts a full window.
				counts = 0;
				if (prodig != null) {
					prodig.dismiss();
					prodig = null;
				}
				if (GlobalVar.getInstance().getLatNow() == "") {
					// On timeout both coordinates become "0.0", so a later query still sends
					// numeric lat and lon; no query is started on this path.
					GlobalVar.getInstance().setLatNow("0.0");
					GlobalVar.getInstance().setLngNow("0.0");
					ShareTool.alertMessage(HistoryProjectActivity.this, "\u4f4d\u7f6e\u5ea7\u6a19\u53d6\u5f97\u5931\u6557", "\u7121\u6cd5\u53d6\u5f97\u76ee\u524dGPS\u5ea7\u6a19\uff0c \u8acb\u78ba\u8a8d\u7db2\u8def\u5b9a\u4f4d\u6216GPS\u5b9a\u4f4d\u5df2\u958b\u555f");
				} else { //目前座標有設定過
					// A fix arrived, so the query runs with it, under its own dialog that afterRun
					// dismisses.
					prodig = ProgressDialog.show(HistoryProjectActivity.this,"\u8cc7\u6599\u6bd4\u5c0d\u4e2d", "\u8acb\u7a0d\u5019...");
					new ThreadWork(HistoryProjectActivity.this).excute(); //開始GPS取得查詢資料
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		this.initTitle();
		// Paired with unregister in onPause, so the activity is on the bus only while resumed.
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Detaches any listeners that getLocation created; lm is the manager made alongside them.
		if (this.locationWifiListener != null) {
			this.lm.removeUpdates(this.locationWifiListener); //將原本加掛的偵聽器取消
		}
		
		if (this.locationGpsListener != null) {
			this.lm.removeUpdates(this.locationGpsListener); //將原本加掛的偵聽器取消
		}
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
	public void run() {
		// Builds a GET query from GlobalVar. Only appunit_name, digno and address are URL-encoded.
		// URLEncoder.encode throws on a null filter, which lands in the catch below.
		String ip = this.getResources().getString(R.string.IPgis);
		String url = ip + "/tccgraAppWebServices/getHistoryApplydataList.aspx?";
		try {
			url = url + "choice=" + String.valueOf(GlobalVar.getInstance().getSearchOrGps());
			url = url + "&unitId=" + GlobalVar.getInstance().getUnitId();
			url = url + "&appunit_name=" + URLEncoder.encode(GlobalVar.getInstance().getHisSearchAppUnitName(), "UTF-8");
			url = url + "&digno=" + URLEncoder.encode(GlobalVar.getInstance().getHisSearchDigno(), "UTF-8");
			url = url + "&address=" + URLEncoder.encode(GlobalVar.getInstance().getHisSearchLocation(), "UTF-8");
			// lat and lon carry the listeners' six-decimal strings, or "0.0" after a timeout,
			// appended without encoding.
			url = url + "&lat=" + GlobalVar.getInstance().getLatNow();
			url = url + "&lon=" + GlobalVar.getInstance().getLngNow();
			url = url + "&groupId=" + GlobalVar.getInstance().getGroupId();
			url = url + "&userDist=" + GlobalVar.getInstance().getUserDist();
			url = url + "&yearMonth=" + GlobalVar.getInstance().getHisSearchYear();
			unitJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
		} catch (Exception e) {
			unitJsonObject = null;
			e.printStackTrace();
		}
	}

	@Override
	public void afterRun() {
		try {
			if (unitJsonObject != null) { //有取得資訊才進這裡
				GlobalVar.getInstance().setHistoryApplyList(JsonTool.convertJSONArrayToList( unitJsonObject.getJSONArray("list"), 0 ));
				BusProvider.getInstance().post(new ProjectGpsClickEvent());

			} else {
				ShareTool.alertMessage(this, "\u7db2\u8def\u9a57\u8b49\u932f\u8aa4", "\u7121\u6cd5\u9023\u63a5\u7db2\u8def\u6216\u5f8c\u7aef\u6578\u64da\u5eab\u6c92\u6709\u56de\u61c9\uff0c \u76ee\u524d\u7121\u6cd5\u53d6\u5f97\u8cc7\u6599");
			}
		} catch(Exception e) {
			Log.e("Exception", e.toString());
		} finally {
			// Runs whether the reply was used, null or malformed. Filters become "", so a later
			// GPS query goes out without the last search text, and the empty strings encode
			// without error.
			clearConstructLimit();
			if (prodig != null) {
				prodig.dismiss();
				prodig = null;
			}
		}
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1111) {
			action = SEARCH_PROCESS;
			Bundle bundle = data.getExtras();
			if(bundle != null){
				GlobalVar.getInstance().setHisSearchAppUnitName(bundle.getString("constructSearchAppUnit"));
				GlobalVar.getInstance().setHisSearchDigno(bundle.getString("constructDigno"));
				GlobalVar.getInstance().setHisSearchLocation(bundle.getString("constructLocation"));
				GlobalVar.getInstance().setHisSearchYear(bundle.getString("constructSearchYear"));
			}

			prodig = ProgressDialog.show(HistoryProjectActivity.this,"\u8cc7\u6599\u6bd4\u5c0d\u4e2d", "\u8acb\u7a0d\u5019...");
			new ThreadWork(this).excute();
			// Posted right after excute, so the fragment first redraws from the list GlobalVar
			// holds now; afterRun posts the event again once the new list is stored.
			BusProvider.getInstance().post(new ProjectGpsClickEvent());
		}
	}
	
	/**
	 * Uses "" rather than null, so the encoding in run does not throw on these filters.
	 */
	private void clearConstructLimit() {
		GlobalVar.getInstance().setHisSearchAppUnitName("");
		GlobalVar.getInstance().setHisSearchDigno("");
		GlobalVar.getInstance().setHisSearchLocation("");
		GlobalVar.getInstance().setHisSearchYear("");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the fix, so a later instance's showTime waits for a new one instead of reusing
		// this one.
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");		
	}
	
	/**
	 * NetInfo and GpsInfo handle fixes the same way: whichever reports a fresh fix first stores it
	 * and detaches both listeners, so one fix ends both.
	 */
	private class NetInfo implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			Date nowDate = null;
			long autoDate = 0, nowDateDate = 0, realDate = 0;
			
			if (location != null) {
				autoDate = location.getTime();
				nowDate = new Date();
				nowDateDate = nowDate.getTime();
				// Only fixes stamped within the last second count: with now at 10,000 ms the
				// cutoff is 9,000, so a fix timed 9,500 is stored and one timed 8,900 is ignored.
				realDate = nowDateDate - 1000; //1秒前
				
				if (autoDate > realDate) { //1秒前的資訊
					// US symbols give a dot separator on any device locale, since the value goes
					// into the query. The pattern keeps six decimals, so 24.1234567 becomes
					// "24.123457", and it sets no minimum integer digit, so 0.5 becomes ".500000".
					GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)))); //將取得的緯度資訊設到全域變數
					GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
					
					if (HistoryProjectActivity.this.locationWifiListener != null) {
						HistoryProjectActivity.this.lm.removeUpdates(HistoryProjectActivity.this.locationWifiListener); //將原本加掛的偵聽器取消
					}
					
					if (HistoryProjectActivity.this.locationGpsListener != null) {
						HistoryProjectActivity.this.lm.removeUpdates(HistoryProjectActivity.this.locationGpsListener); //將原本加掛的偵聽器取消
					}
					// Posted only after both coordinates are stored, so a subscriber reads a
					// complete pair.
					BusProvider.getInstance().post(new ProjectLocationEvent()); //handler
				}
			}
		}
		
		@Override
		public void onProviderDisabled(String arg0) {
		}
		
		@Override
		public void onProviderEnabled(String arg0) {
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	private class GpsInfo implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			Date nowDate = null;
			long autoDate = 0, nowDateDate = 0, realDate = 0;
			
			if (location != null) {
				autoDate = location.getTime();
				nowDate = new Date();
				nowDateDate = nowDate.getTime();
				realDate = nowDateDate - 1000; //1秒前
				
				// Same one-second freshness rule as NetInfo.
				if (autoDate > realDate) {
					GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
					GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
					
					if (HistoryProjectActivity.this.locationWifiListener != null) {
						HistoryProjectActivity.this.lm.removeUpdates(HistoryProjectActivity.this.locationWifiListener);
					}
					
					if (HistoryProjectActivity.this.locationGpsListener != null) {
						HistoryProjectActivity.this.lm.removeUpdates(HistoryProjectActivity.this.locationGpsListener);
					}
					BusProvider.getInstance().post(new ProjectLocationEvent());
				}
			}
		}
		
		@Override
		public void onProviderDisabled(String arg0) {
		}
		
		@Override
		public void onProviderEnabled(String arg0) {
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
