/*
 * Hosts a list tab and a map tab of construction projects, obtains the device position, fetches
 * project records from the server and shares them through the GlobalVar singleton. onCreate shows
 * a dialog and starts a once-a-second poll (showTime) that waits for either location listener to
 * store a fresh latitude and longitude. Once one is stored, ThreadWork calls run() to build the
 * request URL and load the list, and afterRun() posts a GpsClickEvent on the Otto bus so the tab
 * fragments rebuild. Filter state (type, case and search fields) lives in GlobalVar; run() and
 * FragmentList read it, and onCreate and onDestroy reset it.
 */
package com.sellavel.tccgra.app.constructinfo;

import android.Manifest;
import android.app.ProgressDialog;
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
import com.sellavel.tccgra.eventbus.GpsClickEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.tab.TipoDisp;
import com.squareup.otto.Bus;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ImageButtonTool;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ConstructTabActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, View.OnClickListener, ThreadAdapter,
		QuickAction.OnActionItemClickListener {

	private FragmentTabHost tabHost;
	private LinearLayout constructTabBack;
	private Button tabProjectBack;
	private ImageView constructTabSearch, constructTabGps, constructTabType;
	private LocationGpsListener locationGpsListener;
	private LocationWifiListener locationWifiListener;
	/**
	 * Titles for the project-category popup, read from R.array.type; addActionItem pairs each one
	 * with an icon by position.
	 */
	private String[] type;
	private LocationManager lm;
	/**
	 * run() writes both of these and afterRun() reads constructList; null there means the fetch or
	 * parse failed.
	 */
	private JSONArray constructArray = null;
	private List<HashMap<String, Object>> constructList = null;
	/**
	 * The single progress dialog shared by the location wait, the data load and the post-search
	 * load; null means none is showing, and getLocation uses that as its guard against starting a
	 * second poll.
	 */
	private ProgressDialog prodig;
	private TextView constructTabTitle;
	// gps 15 秒
	private int TIMEOUT_SEC = 15;
	private QuickAction areaAction;
	/**
	 * Ticks elapsed in the current location wait; it is reset to 0 whenever the wait ends.
	 */
	private int counts = 0;

	private Handler handler = new Handler();
	/**
	 * Started by getLocation through handler.post, so the first tick gives counts = 1. With
	 * TIMEOUT_SEC = 15 it reschedules while counts is 1 to 15 and no latitude is stored, and at
	 * counts = 16 it gives up. That is about 15 seconds of polling.
	 */
	private Runnable showTime = new Runnable() {
		public void run() {
			counts++;
			if (counts <= TIMEOUT_SEC
					&& GlobalVar.getInstance().getLatNow() == "") {
				handler.postDelayed(this, 1000);
			}
			// over TIMEOUT_SEC or location obtained -> stop trying
			else {
				counts = 0;
				if (prodig != null) {
					prodig.dismiss();
					prodig = null;
				}
				// Reaching here means the wait ended either by timeout or by a stored latitude, so
				// the latitude is checked again to tell which.
				if (GlobalVar.getInstance().getLatNow() == "") {
					ShareTool.alertMessage(ConstructTabActivity.this,
							"位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
					return;
				} else {
					prodig = ProgressDialog.show(ConstructTabActivity.this,
							"資料讀取中", "請稍候...");
					// ThreadWork is given this activity as its ThreadAdapter, so run() and
					// afterRun() below do the fetch and the reporting.
					new ThreadWork(ConstructTabActivity.this).excute();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_construct_tab);
		// 加入切換效果
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		type = getResources().getStringArray(R.array.type);
		// The popup's first item (index 0) is selected by default, matching filter_case 0, which
		// FragmentList treats as showing every category.
		areaAction = new QuickAction(this, 1, 200, 200,
				"請挑選工程類別");
		addActionItem(areaAction, type);
		areaAction.setActionItemSelected(0);
		constructTabTitle = (TextView) findViewById(R.id.constructTabTitle);
		constructTabSearch = (ImageView) findViewById(R.id.constructTabSearch);
		constructTabGps = (ImageView) findViewById(R.id.constructTabGps);
		constructTabType = (ImageView) findViewById(R.id.constructTabType);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		constructTabBack = (LinearLayout) findViewById(R.id.constructTabBack);
		tabProjectBack = (Button) findViewById(R.id.tabProjectBack);
		ImageButtonTool.setButtonFocusChanged(constructTabGps);
		ImageButtonTool.setButtonFocusChanged(constructTabSearch);
		ImageButtonTool.setButtonFocusChanged(constructTabBack);
		tabHost.setOnTabChangedListener(this);
		constructTabSearch.setOnClickListener(this);
		constructTabBack.setOnClickListener(this);
		tabProjectBack.setOnClickListener(this);
		constructTabGps.setOnClickListener(this);
		constructTabType.setOnClickListener(this);
		areaAction.setOnActionItemClickListener(this);
		// 給予預設條件
		GlobalVar.getInstance().setFilter_type(0);
		GlobalVar.getInstance().setFilter_case(0);
		initTab();
		// Only creates the LocationManager and the listeners and starts the wait; the listeners
		// are registered with the providers later, in onResume.
		getLocation();

	}

	private void initTitle() {
		int type = GlobalVar.getInstance().getFilter_type();
		// Only filter_type 2 (advanced search) gets the search title; 0 and 1 both show the nearby
		// title.
		if (type != 2) {
			constructTabTitle.setText("附近工程");
		} else {
			constructTabTitle.setText("查詢工程");
		}

	}

	/**
	 * Creates the LocationManager and both listeners on first use. In this class latNow is cleared
	 * only in onDestroy, so a later call usually finds a location on the first tick and refetches
	 * at once.
	 */
	private void getLocation() {
		if (lm == null) {
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		if (locationGpsListener == null) {
			locationGpsListener = new LocationGpsListener();
		}
		if (locationWifiListener == null) {
			locationWifiListener = new LocationWifiListener();
		}
		if (prodig == null) {
			prodig = ProgressDialog.show(ConstructTabActivity.this, "座標獲取中",
					"請稍候...");
			handler.post(showTime);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// 若沒權限就不繼續執行
		if ((ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			return;
		}

		// Asks for updates with zero minimum time and distance so a fix arrives as soon as
		// possible. The network provider is added only when the device lists it.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				locationGpsListener);
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				locationWifiListener);

		// Registration happens after the permission check, so the title and bus registration are
		// also skipped when neither location permission is granted.
		initTitle();
		Bus bus = BusProvider.getInstance();
		bus.register(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the updates registered in onResume and unregisters from the bus; the bus
		// registration must stay paired with the one in onResume.
		if (locationWifiListener != null)
			lm.removeUpdates(locationWifiListener);
		if (locationGpsListener != null)
			lm.removeUpdates(locationGpsListener);
		Bus bus = BusProvider.getInstance();
		bus.unregister(this); // 登出EventBus

	}

	/**
	 * Both listener classes do the same work for different providers; whichever delivers the first
	 * fresh fix wins, because it removes both listeners.
	 */
	private class LocationGpsListener implements LocationListener {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onLocationChanged(Location location) {

			if (location != null) {
				// 只採用1秒內的GPS定位
				if (location.getTime() > (new java.util.Date().getTime() - 1000)) {
					// Six decimals with US symbols guarantee a '.' separator in the URL; for
					// example, 24.1477358 becomes "24.147736".
					DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
					GlobalVar.getInstance().setLatNow(
							String.valueOf(decimalFormat.format(LocationFormat
									.getLatitude(location))));
					GlobalVar.getInstance().setLngNow(
							String.valueOf(decimalFormat.format(LocationFormat
									.getLongitude(location))));
					// 刪除位址取得更新
					if (locationWifiListener != null)
						lm.removeUpdates(locationWifiListener);
					if (locationGpsListener != null)
						lm.removeUpdates(locationGpsListener);

				}
			}

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

	}

	private class LocationWifiListener implements LocationListener {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onLocationChanged(Location location) {

			if (location != null) {
				// 只採用1秒內的網路定位
				if (location.getTime() > (new java.util.Date().getTime() - 1000)) {
					DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
					GlobalVar.getInstance().setLatNow(
							String.valueOf(decimalFormat.format(LocationFormat
									.getLatitude(location))));
					GlobalVar.getInstance().setLngNow(
							String.valueOf(decimalFormat.format(LocationFormat
									.getLongitude(location))));
					// 刪除位址取得更新
					if (locationWifiListener != null)
						lm.removeUpdates(locationWifiListener);
					if (locationGpsListener != null)
						lm.removeUpdates(locationGpsListener);

				}
			}

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.constructTabBack:
		case R.id.tabProjectBack:
			this.onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.constructTabSearch:
			if (TransportFactory.getInstance().haveInternet(this)) {
				Intent intent = new Intent(ConstructTabActivity.this,
						ConstructSearchActivity.class);
				// Request code 1111 starts the search screen, but onActivityResult reacts to a
				// result code of 1111, not to this request code.
				startActivityForResult(intent, 1111);
			} else {
				ShareTool.alertMessage(ConstructTabActivity.this, "網路驗證錯誤",
						"無法連接網路或後端伺服主機忙碌中");
			}
			break;
		case R.id.constructTabGps:
			if (TransportFactory.getInstance().haveInternet(this)) {
				// Switches back to nearby mode with every category, then reuses the location wait,
				// which triggers the fetch once a position is stored.
				GlobalVar.getInstance().setFilter_type(1);
				GlobalVar.getInstance().setFilter_case(0);
				areaAction.setActionItemSelected(0);
				constructTabTitle.setText("附近工程");
				getLocation();
			} else {
				ShareTool.alertMessage(ConstructTabActivity.this, "網路驗證錯誤",
						"無法連接網路或後端伺服主機忙碌中");
			}
			break;
		case R.id.constructTabType:
			areaAction.show(constructTabType);
			break;
		}
	}

	// 初始化從tab view
	private void initTab() {
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// 清單TAB
		setupTab(FragmentList.class, "清單", "清單");
		// 地圖TAB
		setupTab(FragmentMap.class, "地圖", "地圖");
		// 設定tab高度
		for (int i = tabHost.getTabWidget().getChildCount() - 1; i > -1; i--) {
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = TipoDisp
					.alt_tabs(this, 15);
			tabHost.setCurrentTab(i);
		}

	}

	private void setupTab(final Class<?> clazz, final String tag, String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView textView = ((TextView) view.findViewById(R.id.tabText));
		ImageView imgView = ((ImageView) view.findViewById(R.id.tabImg));
		textView.setText(text);
		// Tag and text are the same string; the list tab gets the list icon and every other tab
		// gets the map icon.
		if (tag.equals("清單")) {
			imgView.setBackgroundResource(R.drawable.tabitemlist);
		} else {
			imgView.setBackgroundResource(R.drawable.noselect_tabitemmap);
		}
		tabHost.addTab(
				tabHost.newTabSpec(tag).setIndicator(view),
				clazz,
				null);
	}

	@Override
	public void onTabChanged(String tabId) {
		// GC垃圾回收
		System.gc();
		// Recolours every indicator on each switch. The icon choices assume exactly two tabs:
		// index 0 is the list and index 1 is the map.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View v = tabHost.getTabWidget().getChildAt(i);
			// 目前選取的page
			if (tabHost.getCurrentTab() == i) {
				// 修改色調
				((LinearLayout) v.findViewById(R.id.tabContent))
						.setBackgroundResource(R.color.tddatablue);
				// 修改標題字體顏色
				((TextView) v.findViewById(R.id.tabText)).setTextColor(
						getResources().getColor(R.color.tdcaptionblue));
				if (tabHost.getCurrentTab() == 0) {
					((ImageView) v.findViewById(R.id.tabImg))
							.setBackgroundResource(R.drawable.noselect_tabitemlist);
				} else {
					((ImageView) v.findViewById(R.id.tabImg))
							.setBackgroundResource(R.drawable.noselect_tabitemmap);
				}
			} else {
				// 修改色調
				((LinearLayout) v.findViewById(R.id.tabContent))
						.setBackgroundResource(R.color.tdcaptionblue);
				// 修改標題字體顏色
				((TextView) v.findViewById(R.id.tabText)).setTextColor(
						getResources().getColor(R.color.white));
				// For an unselected tab: when the map (1) is current, the other tab is the list,
				// so it gets the list icon; otherwise it gets the map icon.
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
	public void run() {
		String constructURL = null;
		String hostUrl = getResources().getString(R.string.IPgis);
		// 進階查詢
		if (GlobalVar.getInstance().getFilter_type() == 2) {
			try {
				constructURL = hostUrl
						+ "/tccgraAppWebServices/getEngineeingList.aspx?login_check="
						+ "PASS";
				constructURL = constructURL + "&filter_type=2";
				constructURL = constructURL + "&filter_case="
						+ GlobalVar.getInstance().getFilter_case();
				constructURL = constructURL + "&filter_twonId="
						+ GlobalVar.getInstance().getFilter_twonId();
				// The text filter values are URL-encoded; the numeric ones are appended as they
				// are.
				constructURL = constructURL
						+ "&filter_address="
						+ URLEncoder.encode(GlobalVar.getInstance()
								.getFilter_address(), "UTF-8");
				constructURL = constructURL + "&filter_sdate="
						+ URLEncoder.encode(GlobalVar.getInstance()
								.getFilter_sdate(), "UTF-8");
				constructURL = constructURL + "&filter_edate="
						+ URLEncoder.encode(GlobalVar.getInstance()
								.getFilter_edate(), "UTF-8");
				constructURL = constructURL + "&filter_acno="
						+ URLEncoder.encode(GlobalVar.getInstance()
								.getFilter_acno(), "UTF-8");
				// 判斷經緯度不為空
				if (GlobalVar.getInstance().getLatNow().toString().equals("")) {
					constructURL = constructURL + "&user_lat=" + 0;
					constructURL = constructURL + "&user_lng=" + 0;
				} else {
					constructURL = constructURL + "&user_lat="
							+ GlobalVar.getInstance().getLatNow();
					constructURL = constructURL + "&user_lng="
							+ GlobalVar.getInstance().getLngNow();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If building the search URL throws, the request falls back to a nearby query with
				// the current category and position.
				constructURL = hostUrl
						+ "/tccgraAppWebServices/getEngineeingList.aspx?login_check="
						+ "PASS";
				constructURL = constructURL + "&filter_type=1";
				constructURL = constructURL + "&filter_case="
						+ GlobalVar.getInstance().getFilter_case();
				constructURL = constructURL + "&user_lat="
						+ GlobalVar.getInstance().getLatNow();
				constructURL = constructURL + "&user_lng="
						+ GlobalVar.getInstance().getLngNow();
			}
			// 附近工程
		} else {
			// Nearby mode sends only the category and the stored position.
			constructURL = hostUrl
					+ "/tccgraAppWebServices/getEngineeingList.aspx?login_check="
					+ "PASS";
			constructURL = constructURL + "&filter_type=1";
			constructURL = constructURL + "&filter_case="
					+ GlobalVar.getInstance().getFilter_case();
			constructURL = constructURL + "&user_lat="
					+ GlobalVar.getInstance().getLatNow();
			constructURL = constructURL + "&user_lng="
					+ GlobalVar.getInstance().getLngNow();

		}
		try {
			Log.e("bg", "url::" + constructURL);
			JSONArray result = JsonTool.toJsonArray(TransportFactory
					.getInstance().transport(constructURL));
			constructArray = result;
			// Stores the parsed rows in GlobalVar, where FragmentList reads them. If the request
			// or the parse fails, constructList becomes null while GlobalVar keeps its earlier
			// list.
			constructList = JsonTool.convertJSONArrayToList(constructArray, 0);
			GlobalVar.getInstance().setConstructList(constructList);
		} catch (Exception e) {
			constructList = null;
			e.printStackTrace();
		}
	}

	@Override
	public void afterRun() {
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}
		try {
			// A null list shows the network error. Otherwise, only nearby mode (filter_type 1)
			// shows the notice, and every success posts the bus event.
			if (constructList == null) {
				ShareTool.alertMessage(ConstructTabActivity.this, "網路驗證錯誤",
						"無法連接網路或後端伺服主機忙碌中， 目前無法取得資料");
			} else {
				// 進入附近工程事件
				if (GlobalVar.getInstance().getFilter_type() == 1) {
					ShareTool.alertMessage(ConstructTabActivity.this, "資料查詢訊息",
							"已依目前位置重新查詢附近工程案件");
				}
				// 通知頁面更新資料
				BusProvider.getInstance().post(new GpsClickEvent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending location tick before the activity goes away. It then clears the shared
		// list, position and search fields so that shared singleton state does not carry into the
		// next visit.
		handler.removeCallbacks(showTime);
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}
		GlobalVar.getInstance().setConstructList(null);
		// 清除目前經緯度
		clearLocation();
		// 清空查詢條件
		clearSeachfilter();
	}

	private void clearLocation() {
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");
	}

	private void clearSeachfilter() {
		GlobalVar.getInstance().setFilter_address("");
		GlobalVar.getInstance().setFilter_acno("");
		GlobalVar.getInstance().setFilter_edate("");
		GlobalVar.getInstance().setFilter_sdate("");
		GlobalVar.getInstance().setFilter_twonId("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 查詢頁面回來
		if (resultCode == 1111) {
			prodig = ProgressDialog.show(ConstructTabActivity.this, "資料比對中",
					"請稍候...");
			new ThreadWork(ConstructTabActivity.this).excute();
		}
	}

	public void addActionItem(QuickAction quickAction, String[] titles) {
		// Icons are indexed by title position, with no icon for the first title, so this array
		// supplies icons for at most three titles.
		int[] img = new int[] { 0, R.drawable.symbol_const,
				R.drawable.symbol_maint };
		for (int i = 0; i < titles.length; i++) {
			ActionItem actionItem = new ActionItem();
			actionItem.setTitle(titles[i]);
			if (img[i] != 0) {
				actionItem.setIcon(getResources().getDrawable(img[i]));
			}
			quickAction.addActionItem(actionItem);
		}
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// 進入進行選擇事件
		// 網路驗證確認
		if (TransportFactory.getInstance().haveInternet(
				ConstructTabActivity.this)) {
			if (source == areaAction) {
				areaAction.setActionItemSelected(pos);
				// The chosen position becomes filter_case, and the event refilters the already
				// fetched list in FragmentList without a new request.
				GlobalVar.getInstance().setFilter_case(pos);
				BusProvider.getInstance().post(new GpsClickEvent());
			}
		} else {
			ShareTool.alertMessage(ConstructTabActivity.this, "網路驗證錯誤",
					"無法連接網路或後端伺服主機忙碌中");
		}

	}
}
