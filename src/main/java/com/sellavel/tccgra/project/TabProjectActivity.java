/*
 * Fetches lists of project cases from a web service, either near the device's position or matching
 * user search criteria, and shows them in a list tab and a map tab. Creating the activity resets
 * the stored apply lists, picks nearby mode and calls getLocation. getLocation shows a progress
 * dialog and polls once a second with showTime until one of the two LocationListener classes
 * stores a latitude in GlobalVar, or the wait times out. A stored position starts ThreadWork with
 * this activity: run builds the query URL from GlobalVar and saves the returned list there, and
 * afterRun posts ProjectGpsClickEvent or shows an alert. Results leave this class only through
 * GlobalVar and events posted on BusProvider.
 */
package com.sellavel.tccgra.project;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;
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

public class TabProjectActivity extends FragmentActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener, ThreadAdapter {

	// 宣告變數
	private FragmentTabHost tabHost;
	private Button tabProjectBack;
	private LinearLayout tabProjectGps, tabProjectSearch;
	private TextView tabProjectTitle;
	/**
	 * Parsed server reply, written by run and read by afterRun; null marks a failed request or
	 * parse.
	 */
	private JSONObject unitJsonObject;
	/**
	 * While this is non-null, getLocation starts no new poll, so a GPS click during a wait or a
	 * running query does nothing.
	 */
	private ProgressDialog prodig;

	// 宣告所需變數
	private LocationManager lm;
	private LocationListener locationWifiListener, locationGpsListener;
	private Handler handler = new Handler();
	/**
	 * TIMEOUT_SEC is counted in showTime ticks of one second each; counts is the tick number of
	 * the running poll and goes back to 0 when the poll ends.
	 */
	private int TIMEOUT_SEC = 15, counts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tab_project);
		// Activity 左滑右滑效果
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		// 初始化變數
		tabProjectBack = (Button) findViewById(R.id.tabProjectBack);
		tabProjectSearch = (LinearLayout) findViewById(R.id.tabProjectSearch);
		tabProjectGps = (LinearLayout) findViewById(R.id.tabProjectGps);
		tabProjectTitle = (TextView) findViewById(R.id.tabProjectTitle);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// 設定Button焦點改變事件
		ImageButtonTool.setButtonFocusChanged(tabProjectBack);
		ImageButtonTool.setButtonFocusChanged(tabProjectSearch);
		ImageButtonTool.setButtonFocusChanged(tabProjectGps);
		// 設定Button點選事件
		tabProjectBack.setOnClickListener(this);
		tabProjectSearch.setOnClickListener(this);
		tabProjectGps.setOnClickListener(this);
		// 設定TabChangeListener
		tabHost.setOnTabChangedListener(this);
		// 清空變數
		GlobalVar.getInstance().setAllApplyList(null);
		GlobalVar.getInstance().setApplyList(null);

		// 預設為GPS
		GlobalVar.getInstance().setSearchOrGps(1);

		// 初始化TabHost
		initTab();

		// 取得座標
		getLocation();

	}

	/**
	 * 初始標頭文字
	 */
	private void initTitle() {
		// Only modes 1 and 2 have a title; any other value leaves the text as it is.
		switch (GlobalVar.getInstance().getSearchOrGps()) {
		case 1:
			tabProjectTitle.setText("附近的工程案件");
			break;
		case 2:
			tabProjectTitle.setText("查詢的工程案件");
			break;
		}
	}

	/**
	 * 取得座標
	 */
	private void getLocation() {
		// This method requests location updates itself only after a timeout, when it clears the
		// "0.0" placeholder; otherwise onResume does that while the latitude is empty or "0.0".
		// With a latitude already stored, the first poll tick goes straight to the search.
		if (lm == null) {
			// Each object is created once and reused, so onPause and onResume remove and request
			// updates on the same listener instances.
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationGpsListener == null) {
			locationGpsListener = new GpsInfo();
		}
		if (locationWifiListener == null) {
			locationWifiListener = new NetInfo();
		}
		if (prodig == null) {
			if (GlobalVar.getInstance().getLatNow().equals("0.0")) {
				GlobalVar.getInstance().setLatNow("");
				GlobalVar.getInstance().setLngNow("");
				if (ActivityCompat.checkSelfPermission(TabProjectActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(TabProjectActivity.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
							locationGpsListener);
					// GPS_PROVIDER is requested whenever permission allows, but NETWORK_PROVIDER
					// only if the device lists it.
					if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
							locationWifiListener);
				}
			}
			prodig = ProgressDialog.show(TabProjectActivity.this, "座標獲取中",
					"請稍候...");
			// The first tick runs on a later pass of the handler's message loop, not inside this
			// call.
			handler.post(showTime);
		}
	}

	/**
	 * 初始化TabHost
	 */
	private void initTab() {
		// FragmentTabHost與Tab Button設定
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The tab tag is also the name setupTab tests when it picks the starting icon.
		setupTab(ProjectListFragment.class, "清單", "清單");
		setupTab(ProjectMapFragment.class, "地圖", "地圖");
		// The loop walks from the last tab down to index 0. It sets each indicator's height and
		// leaves the list tab selected. Moving to tab 1 and then back to 0 changes the current
		// tab, so onTabChanged runs and paints both indicators.
		int i = tabHost.getTabWidget().getChildCount() - 1;
		for (; i > -1; i--) {
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = TipoDisp
					.alt_tabs(TabProjectActivity.this, 15);
			tabHost.setCurrentTab(i);
		}
	}

	/**
	 * 設定TabButton
	 * 
	 * @param ccls
	 *            Class 分頁的Fragment類別
	 * @param name
	 *            String 分頁標籤名稱
	 * @param str
	 *            String TabText字串
	 */
	private void setupTab(Class<?> ccls, String name, String str) {
		View tab = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView text = (TextView) tab.findViewById(R.id.tabText);
		ImageView tabImg = (ImageView) tab.findViewById(R.id.tabImg);
		text.setText(str);
		// Only the exact tag 清單 gets the list drawable; any other tag gets the map drawable.
		if (name.equals("清單")) {
			tabImg.setBackgroundResource(R.drawable.tabitemlist);
		} else {
			tabImg.setBackgroundResource(R.drawable.noselect_tabitemmap);
		}
		// FragmentTabHost creates the fragment class inside R.id.realtabcontent; null means no
		// arguments are passed.
		tabHost.addTab(tabHost.newTabSpec(name).setIndicator(tab), ccls, null);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Every indicator is repainted on each change: the current one gets the tddatablue
		// background and tdcaptionblue text, and the others get a tdcaptionblue background and
		// white text.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View v = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i) {
				((LinearLayout) v.findViewById(R.id.tabContent))
						.setBackgroundResource(R.color.tddatablue);
				((TextView) v.findViewById(R.id.tabText))
						.setTextColor(getResources().getColor(
								R.color.tdcaptionblue));
				// Tab 0 is the list tab, so the selected icon is chosen by index rather than by
				// tabId.
				if (tabHost.getCurrentTab() == 0) {
					((ImageView) v.findViewById(R.id.tabImg))
							.setBackgroundResource(R.drawable.noselect_tabitemlist);
				} else {
					((ImageView) v.findViewById(R.id.tabImg))
							.setBackgroundResource(R.drawable.noselect_tabitemmap);
				}
			} else {
				((LinearLayout) v.findViewById(R.id.tabContent))
						.setBackgroundResource(R.color.tdcaptionblue);
				((TextView) v.findViewById(R.id.tabText))
						.setTextColor(getResources().getColor(R.color.white));
				// With two tabs, the unselected tab is the list tab exactly when tab 1 is current,
				// so this icon also follows the current index.
				if (tabHost.getCurrentTab() == 1) {
					((ImageView) v.findViewById(R.id.tabImg))
							.setBackgroundResource(R.drawable.tabitemlist);
				} else {
					((ImageView) v.findViewById(R.id.tabImg))
							.setBackgroundResource(R.drawable.tabitemmap);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tabProjectBack:
			onBackPressed();
			// 設定換頁動畫
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.tabProjectSearch:
			// 進入搜尋頁面
			Intent intent = new Intent(TabProjectActivity.this,
					SearchActivity.class);
			// onActivityResult acts on result code 1111, not on this request code.
			startActivityForResult(intent, 1111);
			break;
		case R.id.tabProjectGps:
			// Nearby mode needs a connection. Without one, the mode, the title and the stored
			// position are all left unchanged.
			if (TransportFactory.getInstance().haveInternet(
					TabProjectActivity.this)) {
				GlobalVar.getInstance().setSearchOrGps(1);
				tabProjectTitle.setText("附近的工程案件");
				getLocation();
			} else {
				ShareTool.alertMessage(
						TabProjectActivity.this,
						"網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應，"
								+ " 無法使用此功能");
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// By now onCreate has set lm and both listeners through getLocation. An empty or "0.0"
		// latitude restarts updates. Any other value is reused, and ProjectLocationEvent is posted
		// before this activity registers on the bus.
		super.onResume();

		// 沒有抓到GPS座標
		if (GlobalVar.getInstance().getLatNow().equals("") || GlobalVar.getInstance().getLatNow().equals("0.0")) {
			// security check - for handling the run-time permissions
			if (ActivityCompat.checkSelfPermission(TabProjectActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat
							.checkSelfPermission(TabProjectActivity.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Without either location permission the method returns here, before the title and
				// the bus registration below.
				return;
			}
			// 開始更新位置
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationGpsListener);
			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationWifiListener);
		} else {
			// 已經抓到的話就直接執行
			BusProvider.getInstance().post(new ProjectLocationEvent());
		}
		// 初始標頭文字
		initTitle();
		// 註冊Event
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 停止Network定位
		if (locationWifiListener != null) {
			// Updates stop whenever the activity leaves the foreground; onResume starts them again
			// if no position was stored.
			lm.removeUpdates(locationWifiListener);
		}
		// 停止GPS定位
		if (locationGpsListener != null) {
			lm.removeUpdates(locationGpsListener);
		}
		// 取消註冊Event
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * 定位用GPS判斷資訊
	 * 
	 */
	private class GpsInfo implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// Only fixes stamped within the last 1000 ms are accepted, so an older fix such as
				// a cached one is ignored. The value from LocationFormat is written with six
				// decimals in US format: for example 25.0339639 becomes "25.033964", with a dot
				// separator on every device locale.
				if (location.getTime() > new Date().getTime() - 1000) {
					// gps成功，利用gps得到經度及緯度
					GlobalVar.getInstance().setLatNow(
							String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
									.format(LocationFormat
											.getLatitude(location))));
					GlobalVar.getInstance().setLngNow(
							String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
									.format(LocationFormat
											.getLongitude(location))));
					// 取得位置後即關閉定位功能
					if (locationWifiListener != null) {
						// Both providers are stopped, so the first fresh fix from either listener
						// ends the wait.
						lm.removeUpdates(locationWifiListener);
					}
					if (locationGpsListener != null) {
						lm.removeUpdates(locationGpsListener);
					}
					// 抓取座標完成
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
	 * 定位用Network判斷資訊
	 * 
	 */
	private class NetInfo implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// Same age rule, format and shutdown as GpsInfo; whichever listener gets a fresh
				// fix first supplies the position.
				if (location.getTime() > new Date().getTime() - 1000) {
					// 定位成功，取得經度及緯度
					GlobalVar.getInstance().setLatNow(
							String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
									.format(LocationFormat
											.getLatitude(location))));
					GlobalVar.getInstance().setLngNow(
							String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
									.format(LocationFormat
											.getLongitude(location))));
					// 取得位置後即關閉定位功能
					if (locationWifiListener != null) {
						lm.removeUpdates(locationWifiListener);
					}
					if (locationGpsListener != null) {
						lm.removeUpdates(locationGpsListener);
					}
					// 抓取座標完成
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
	 * 取得工程案件資料
	 * 
	 */
	@Override
	public void run() {
		// The query takes every parameter from GlobalVar: the mode, unit, group and user values,
		// the search criteria and the stored position.
		String IP = this.getResources().getString(R.string.IPgis);
		String url = IP + "/tccgraAppWebServices/getApplyDataList2.aspx?";
		try {
			// choice 1 is the nearby (GPS) mode and 2 is the search mode, matching the titles in
			// initTitle. The search criteria (case number, address and dates) are URL-encoded.
			url += "choice=" + String.valueOf(GlobalVar.getInstance().getSearchOrGps());
			url += "&unitId=" + GlobalVar.getInstance().getUnitId();
			url += "&digno=" + URLEncoder.encode(GlobalVar.getInstance().getConSearchDigno(), "UTF-8");
			url += "&address="
					+ URLEncoder.encode(GlobalVar.getInstance()
							.getConSearchLocation(), "UTF-8");
			url += "&sdate=" + URLEncoder.encode(GlobalVar.getInstance().getConSearchSdate(), "UTF-8");
			url += "&edate=" + URLEncoder.encode(GlobalVar.getInstance().getConSearchEdate(), "UTF-8");
			// lat and lon are appended without encoding, exactly as GlobalVar holds them.
			url += "&lat=" + GlobalVar.getInstance().getLatNow();
			url += "&lon=" + GlobalVar.getInstance().getLngNow();
			url += "&groupId=" + GlobalVar.getInstance().getGroupId();
			url += "&userDist=" + GlobalVar.getInstance().getUserDist();
			Log.e("bg", "url::" + url);
			unitJsonObject = JsonTool.toJsonObject(TransportFactory
					.getInstance().transport(url));
			// The reply's "list" array becomes the apply list; a reply without it throws and
			// counts as a failure.
			GlobalVar
					.getInstance()
					.setApplyList(
							JsonTool.convertJSONArrayToList(
									unitJsonObject.getJSONArray("list"), 0));
			// The URL is stored only after the list has been parsed.
			GlobalVar.getInstance().setApplyURL(url);
		} catch (Exception e) {
			// Any failure, from encoding through parsing, ends here and leaves the reply null for
			// afterRun.
			unitJsonObject = null;
			e.printStackTrace();
		}
	}

	@Override
	public void afterRun() {
		try {
			if (unitJsonObject != null) {
				// 取得資料進入地圖或清單
				BusProvider.getInstance().post(new ProjectGpsClickEvent());
			} else {
				ShareTool.alertMessage(TabProjectActivity.this, "網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應，" + " 目前無法取得資料");
			}
		} catch (Exception e) {
		} finally {
			// Search criteria are cleared after every request, success or not, so a later nearby
			// query sends them empty.
			clearConstructLimit();
			if (prodig != null) {
				prodig.dismiss();
				prodig = null;
			}
		}
	}

	/**
	 * Each tick either ends the poll or reschedules itself one second later. counts starts at 0
	 * and the first tick runs at once, so the 16th tick, about 15 seconds in, ends a wait in which
	 * no latitude has arrived.
	 */
	private Runnable showTime = new Runnable() {
		public void run() {
			counts++;
			if (counts > TIMEOUT_SEC
					|| GlobalVar.getInstance().getLatNow() != "") {
				counts = 0;
				if (prodig != null) {
					prodig.dismiss();
					prodig = null;
				}
				if (GlobalVar.getInstance().getLatNow() == "") {
					// Writing "0.0" makes the latitude non-empty, so this poll ends; onResume and
					// the next getLocation request location updates again.
					GlobalVar.getInstance().setLatNow("0.0");
					GlobalVar.getInstance().setLngNow("0.0");
					// 警告訊息
					ShareTool.alertMessage(TabProjectActivity.this, "位置座標取得失敗",
							"無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
				} else {
					// 取得座標後自動呼叫搜尋
					prodig = ProgressDialog.show(TabProjectActivity.this,
							"資料比對中", "請稍候...");
					// A second dialog covers the query, and afterRun dismisses it.
					new ThreadWork(TabProjectActivity.this).excute();
				}
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The switch is on resultCode, so a result of 1111 starts the search whatever request
		// produced it. This runs before onResume, which then refreshes the title.
		switch (resultCode) {
		case 1111:
			Bundle bundle = intent.getExtras();
			// Without extras the stored criteria are not changed.
			if (bundle != null) {
				GlobalVar.getInstance().setConSearchDigno(
						bundle.getString("constructDigno"));
				GlobalVar.getInstance().setConSearchLocation(
						bundle.getString("constructLocation"));
				GlobalVar.getInstance().setConSearchSdate(
						bundle.getString("constructSdate"));
				GlobalVar.getInstance().setConSearchEdate(
						bundle.getString("constructEdate"));
			}
			prodig = ProgressDialog.show(TabProjectActivity.this, "資料比對中",
					"請稍候...");
			new ThreadWork(TabProjectActivity.this).excute();
			// The event is posted right after the query starts, and afterRun posts it again if the
			// query succeeds.
			BusProvider.getInstance().post(new ProjectGpsClickEvent());
			break;
		}
	}

	/**
	 * Empty strings are used, not null, because run URL-encodes each field.
	 */
	private void clearConstructLimit() {
		GlobalVar.getInstance().setConSearchDigno("");
		GlobalVar.getInstance().setConSearchEdate("");
		GlobalVar.getInstance().setConSearchLocation("");
		GlobalVar.getInstance().setConSearchSdate("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending tick is removed so that showTime cannot open a dialog or start a query on a
		// finished activity.
		handler.removeCallbacks(showTime);
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}
		// Clearing the position makes the next visit ask for a fresh fix, because onResume
		// requests updates while the latitude is empty.
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");
	}

}
