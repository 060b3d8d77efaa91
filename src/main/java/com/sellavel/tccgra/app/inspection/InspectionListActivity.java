/*
 * Hosts the inspection list screen: a FragmentTabHost holding one list tab whose indicator is
 * hidden, plus a fetch of the hand-hole list for the current unit. On creation, and again when a
 * child screen returns result code 1111, a ThreadWork drives run() to fetch JSON and then
 * afterRun() to store the "list" array in GlobalVar and post ProjectGpsClickEvent.
 * InspectionListFragment listens for that event and redraws. GlobalVar is the shared state: it
 * carries the unit id, the fetched list, the search conditions and the current latitude and
 * longitude. The progress dialog in prodig is dismissed when each fetch ends or when the activity
 * is destroyed.
 */
package com.sellavel.tccgra.app.inspection;

import android.app.ProgressDialog;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class InspectionListActivity extends FragmentActivity implements View.OnClickListener, TabHost.OnTabChangeListener,ThreadAdapter{
	private Button tabProjectBack;
	private TextView tabProjectTitle;
	private LinearLayout tabProjectSearch,tabProjectGps;
	private FragmentTabHost tabHost;
	private LocationManager locationManager;
	private LocationListener locationWifiListener ,locationGpsListener;
	private ProgressDialog prodig = null;
	private List<HashMap<String, Object>> unitList = null;
	private String resultString;
	private JSONObject jsonObject;
	private JSONObject unitJsonObject;
	/**
	 * Upper bound for showTime's poll count; at one tick per second it allows about 15 seconds for
	 * a coordinate to arrive.
	 */
	private int TIMEOUT_SEC = 15;
	private int counts = 0;

	/**
	 * Each new instance starts as INIT_PROCESS, so onCreate always runs the first fetch;
	 * onActivityResult switches it to SEARCH_PROCESS.
	 */
	private int action = 0 ;
	private static final int INIT_PROCESS = 0;
	private static final int SEARCH_PROCESS = 1;
	private Handler handler = new Handler();

	/**
	 * Polls once per second for a coordinate. Trace: the first post runs at once, and on the
	 * sixteenth run counts is 16, and 16 > 15 ends polling about 15 seconds later. On timeout with
	 * no latitude it stores "0.0" for both coordinates and alerts the user. If a latitude arrived,
	 * it starts the list fetch under a new dialog.
	 */
	private Runnable showTime = new Runnable() {
		public void run() {
			counts ++ ;
			if (counts > TIMEOUT_SEC || GlobalVar.getInstance().getLatNow() != ""){
				// Reset so that a later round of polling counts from zero again.
				counts = 0 ;
				if(prodig!=null){
					prodig.dismiss();
					prodig = null ;
				}
				if(GlobalVar.getInstance().getLatNow() == ""){
					GlobalVar.getInstance().setLatNow("0.0");
					GlobalVar.getInstance().setLngNow("0.0");
					ShareTool.alertMessage(InspectionListActivity.this, "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
				}else{
					prodig=ProgressDialog.show(InspectionListActivity.this, "資料比對中", "請稍候...");
					new ThreadWork(InspectionListActivity.this).excute();
				}
			}
			else
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_inspection_tab_project);
		this.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		tabProjectBack = (Button)findViewById(R.id.tabProjectBack);
		tabProjectTitle = (TextView)findViewById(R.id.tabProjectTitle);
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		ImageButtonTool.setButtonFocusChanged(tabProjectBack);
		tabProjectBack.setOnClickListener(this);
		tabHost.setOnTabChangedListener(this);
		initTab();

		// Hides every tab indicator, so the list tab fills the screen with no visible tab strip.
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
			tabHost.getTabWidget().getChildAt(i).setVisibility(View.GONE);
		}

		//如果沒做搜尋 則預設執行清單資料
		if (action == INIT_PROCESS) {
			//初始化project資料
			new ThreadWork(this).excute();
			prodig=ProgressDialog.show(InspectionListActivity.this, "資料比對中", "請稍候...");
		}

	}

	private void initTitle(){
		tabProjectTitle.setText("開孔作業拍攝");

	}

	//取得座標
	private void getLocation(){
		// The manager and both listeners are created once and then reused. The manager is created
		// first, so onPause never finds a listener without a manager.
		if (locationManager == null) {
			locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
		}
		if (locationGpsListener == null){
			locationGpsListener = new GpsInfo();
		}
		if (locationWifiListener == null){
			locationWifiListener = new NetInfo();
		}

		// Polling starts only when no dialog is showing, so a call during a fetch does not start a
		// second showTime loop.
		if(prodig==null){
            prodig = ProgressDialog.show(this,"座標獲取中","請稍候...");
			handler.post(showTime);
		}
	}


	private void initTab(){
		tabHost.setup(InspectionListActivity.this, getSupportFragmentManager(), R.id.realtabcontent);
		setupTab(InspectionListFragment.class, "清單", "清單");
		for (int i=tabHost.getTabWidget().getChildCount()-1;i>-1;i--){ //因addTab()後焦點會在最後的tab上，所以要從最後的tab開始設定grid高
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = TipoDisp.alt_tabs(this, 15);
			// Because the loop ends at index 0, the first tab is left as the current one.
			tabHost.setCurrentTab(i);
		}
	}

	private void setupTab(final Class<?> ccls, final String caption, String str) {
		View tabview = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView tabText = (TextView) tabview.findViewById(R.id.tabText);
		ImageView tabImg = (ImageView) tabview.findViewById(R.id.tabImg);
		tabText.setText(str);

		// The icon is chosen by caption; any caption other than "清單" gets the map icon.
		if(caption.equals("清單"))
			tabImg.setBackgroundResource(R.drawable.tabitemlist);
		else
			tabImg.setBackgroundResource(R.drawable.noselect_tabitemmap);

		tabHost.addTab(tabHost.newTabSpec(caption).setIndicator(tabview), ccls, null);
	}

	@Override
	public void onTabChanged(String tabId) {
		for(int i=0; i<tabHost.getTabWidget().getChildCount();i++){
			View v = tabHost.getTabWidget().getChildAt(i);
			// The selected tab gets a data-blue background and caption-blue text, and the others
			// get the reverse with white text; each icon is picked from the current tab index.
			if (tabHost.getCurrentTab() == i) {
			    ((LinearLayout)v.findViewById(R.id.tabContent)).setBackgroundResource(R.color.tddatablue);
			    ((TextView)v.findViewById(R.id.tabText)).setTextColor(getResources().getColor(R.color.tdcaptionblue));
			    if(tabHost.getCurrentTab()==0) {
				    ((ImageView)v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemlist);
			    }else {
				    ((ImageView)v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemmap);
			    }
			} else {
			    ((LinearLayout)v.findViewById(R.id.tabContent)).setBackgroundResource(R.color.tdcaptionblue);
			    ((TextView)v.findViewById(R.id.tabText)).setTextColor(getResources().getColor(R.color.white));
			    if(tabHost.getCurrentTab()==1) {
				    ((ImageView)v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemlist);
			    }else {
				    ((ImageView)v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemmap);
			    }
			}
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.tabProjectBack){
			onBackPressed();
			this.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}
	}

	public void onResume() {
		super.onResume();
		initTitle();
		BusProvider.getInstance().register(this);
	}

	public void onPause() {
		super.onPause();
		// The null checks cover the case where getLocation never ran and no listener exists.
		if (locationWifiListener != null)
			locationManager.removeUpdates(locationWifiListener);
		if (locationGpsListener != null)
			locationManager.removeUpdates(locationGpsListener);

		BusProvider.getInstance().unregister(this);
	}


	@Override
	public void run() {
		String ip = this.getResources().getString(R.string.IPgis);
		// The query carries only the unit id.
		String url = ip + "/tccgraAppWebServices/getHandHoleList.aspx?";

		try{
			url += "unit=" + (GlobalVar.getInstance().getUnitId());
			// afterRun reads only unitJsonObject; any exception sets it to null, which afterRun
			// reports as a network error.
			unitJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
			jsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
		}catch(Exception e){
			unitJsonObject = null;
			e.printStackTrace();
		}
	}

	@Override
	public void afterRun() {
		try{
			if( unitJsonObject != null){
				// 記錄結果並發出項目（開孔作業）點位資料更新事件
				GlobalVar.getInstance().setInspectionApplyList(JsonTool.convertJSONArrayToList(unitJsonObject.getJSONArray("list"),0));
				// InspectionListFragment subscribes to this event and rebuilds its rows from the
				// list just stored.
				BusProvider.getInstance().post(new ProjectGpsClickEvent());
			}else{
				ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
			}
		}catch(Exception e){
			// A response without a "list" array also ends up here and shows the same alert.
			Log.e("Exception",e.toString());
			ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
		}finally{
			// The search conditions are cleared after every fetch, whether it succeeded or failed,
			// so they last for one request only; the dialog is dismissed in every case too.
			clearConstructLimit();
			if(prodig!=null){
				prodig.dismiss();
				prodig = null ;
			}
		}
	}

	// 接收是否有執行搜尋回傳字串
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1111 is the number the list fragment uses as request code when it opens
		// InspectionFolderActivity; any other result code is ignored.
		if(resultCode == 1111){
			action = SEARCH_PROCESS ;
			Bundle bundle = data.getExtras();
			// Without extras, the fetch still runs with whatever conditions GlobalVar already
			// holds.
			if (bundle != null) {
				GlobalVar.getInstance().setHisSearchAppUnitName(bundle.getString("constructSearchAppUnit") );
				GlobalVar.getInstance().setHisSearchDigno(bundle.getString("constructDigno"));
				GlobalVar.getInstance().setHisSearchLocation(bundle.getString("constructLocation"));
				GlobalVar.getInstance().setHisSearchYear(bundle.getString("constructSearchYear"));
			}
			prodig=ProgressDialog.show(InspectionListActivity.this, "資料比對中", "請稍候...");
			new ThreadWork(InspectionListActivity.this).excute();//列表請求發送
			// Posted right after the fetch is started, so the fragment redraws from the list
			// GlobalVar holds at this point; afterRun posts the event again once the new result is
			// stored.
			BusProvider.getInstance().post(new ProjectGpsClickEvent());
		}
	}


	//清除搜尋條件
	private void clearConstructLimit(){
		GlobalVar.getInstance().setHisSearchAppUnitName("");
		GlobalVar.getInstance().setHisSearchDigno("");
		GlobalVar.getInstance().setHisSearchLocation("");
		GlobalVar.getInstance().setHisSearchYear("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending polls so that showTime cannot act on the dialog of a destroyed activity.
		handler.removeCallbacks(showTime);
		if(prodig!=null){
			prodig.dismiss();
			prodig = null ;
		}
		//返回清空 座標
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");
	}


     /**
      * Accepts a fix only if it is stamped within the last second. It writes both coordinates to
      * GlobalVar with six decimals and US symbols, so the separator is always a dot; for example,
      * 24.1477358 becomes "24.147736".
      */
     private class NetInfo implements LocationListener {
		 @Override
		 public void onLocationChanged(Location location) {
			 if (location != null){
				 if (location.getTime() > (new Date().getTime() - 1000)){
					 GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
					 GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
					 // Removing both listeners means the first fresh fix from either provider ends
					 // all location updates.
					 if (locationWifiListener != null){
						 locationManager.removeUpdates(locationWifiListener);
					 }
					 if (locationGpsListener != null){
						 locationManager.removeUpdates(locationGpsListener);
					 }
					 // Announces on the bus that GlobalVar now holds a new coordinate.
					 BusProvider.getInstance().post(new ProjectLocationEvent());
				 }
			 }
		 }

		 @Override
		 public void onProviderDisabled(String provider) {
		 }

		 @Override
		public void onProviderEnabled(String provider) {
		 }

		   @Override
		 public void onStatusChanged(String provider, int status, Bundle extras) {
		 }
	 }
	 /**
	  * Same handling as NetInfo; whichever listener delivers the first fresh fix unregisters both.
	  */
	 private class GpsInfo implements LocationListener {
		 @Override
		 public void onLocationChanged(Location location) {
			 if (location != null){
				 if (location.getTime() > (new Date().getTime() - 1000)){
					 GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
					 GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
					 if (locationWifiListener != null){
						 locationManager.removeUpdates(locationWifiListener);
					 }
					 if (locationGpsListener != null){
						 locationManager.removeUpdates(locationGpsListener);
					 }
					 BusProvider.getInstance().post(new ProjectLocationEvent());
				 }
			 }
		 }

		 @Override
		 public void onProviderDisabled(String provider) {
		 }

		 @Override
		public void onProviderEnabled(String provider) {
		 }

		   @Override
		 public void onStatusChanged(String provider, int status, Bundle extras) {
		 }
	 }

}
