/*
 * Lists pipe-problem cases either near the device or matching a search, in a two-tab list/map
 * screen. The data comes from a web service. onCreate builds the tabs and calls getLocation, which
 * registers GPS and network listeners and shows a waiting dialog. getLocation then polls through
 * showTime until GlobalVar holds a latitude. Once a coordinate exists, run() builds and sends the
 * query off the UI thread, and afterRun() posts ProjectGpsClickEvent or an error alert. Location,
 * search criteria, mode and results are all shared through the GlobalVar singleton, where an empty
 * latitude means no fix yet and "0.0" marks a fix that timed out.
 */
package com.sellavel.tccgra.app.pipeproblem;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class PipeProblemProjectActivity extends FragmentActivity implements View.OnClickListener,TabHost.OnTabChangeListener,ThreadAdapter {
	/**
	 * Number of one-second ticks showTime waits for a coordinate. The counter is incremented
	 * before the test, so with 15 the ticks numbered 1 to 15 reschedule and tick 16 gives up,
	 * after about 15 seconds.
	 */
	private int TIMEOUT_SEC = 15;//超時秒數
	
	private Button tabProjectBack;
	private LinearLayout tabProjectSearch,tabProjectGps,tabProjectPipeContactInfo;
	
	private TextView tabProjectTitle;
	
	private FragmentTabHost tabHost;
	
	private JSONObject unitJsonObject;
	private ProgressDialog prodig;
	
	private LocationManager lm;
	private LocationListener locationGpsListener;
	private LocationListener locationWifiListener;
	
	private LinearLayout tabProjectConstruct;
	
	/**
	 * Ticks of the current poll. It is reset to 0 whenever a poll ends, so the next getLocation
	 * call gets the full timeout again.
	 */
	private int counts=0;
	private Handler handler = new Handler();
	/**
	 * Posted once by getLocation and then reposts itself every second. It ends either by reporting
	 * failure or by starting the query.
	 */
	private Runnable showTime = new Runnable() {		
		@Override
		public void run() {
			counts++;
			if (counts<=TIMEOUT_SEC && GlobalVar.getInstance().getLatNow()==""){
				handler.postDelayed(this, 1000);
			}else{					
				counts = 0;
				if (prodig!=null){
					prodig.dismiss();
					prodig=null;
				}
				// No coordinate arrived in time. The "0.0" placeholder lets getLocation and
				// onResume recognise the failure and register the listeners again.
				if (GlobalVar.getInstance().getLatNow()==""){
					GlobalVar.getInstance().setLatNow("0.0");
					GlobalVar.getInstance().setLngNow("0.0");
		  		  	ShareTool.alertMessage(PipeProblemProjectActivity.this,"位置座標取得失敗","無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
				}else{
					// A coordinate exists, so the waiting dialog is replaced by the query dialog,
					// and afterRun dismisses that dialog when the request finishes.
					prodig = ProgressDialog.show(PipeProblemProjectActivity.this, "資料比對中","請稍候..." );
	              	  //以Thread執行資料
	              	  new ThreadWork(PipeProblemProjectActivity.this).excute();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pipeproblem_tab_project);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);

		tabProjectBack = (Button)findViewById(R.id.tabProjectBack);
		tabProjectSearch = (LinearLayout)findViewById(R.id.tabProjectSearch);
		tabProjectGps = (LinearLayout)findViewById(R.id.tabProjectGps);
		tabProjectTitle = (TextView)findViewById(R.id.tabProjectTitle);	
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		tabProjectPipeContactInfo = (LinearLayout)findViewById(R.id.tabProjectPipeContactInfo);
		
		ImageButtonTool.setButtonFocusChanged(tabProjectBack);
		ImageButtonTool.setButtonFocusChanged(tabProjectSearch);
		ImageButtonTool.setButtonFocusChanged(tabProjectGps);
		
		tabProjectBack.setOnClickListener(this);
		tabProjectSearch.setOnClickListener(this);
		tabProjectGps.setOnClickListener(this);
		tabProjectPipeContactInfo.setOnClickListener(this);
		tabHost.setOnTabChangedListener(this);
		
		//重新瀏覽軟體時 全域變數 要清空
		GlobalVar.getInstance().setAllApplyList(null);
		GlobalVar.getInstance().setApplyList(null);
		
		// Mode 1 is the nearby mode. It sets the title in initTitle and is sent as the choice
		// parameter in run.
		GlobalVar.getInstance().setSearchOrGps(1);
		initTab();
		getLocation();
	}
	/*設定標題文字*/
	private void initTitle(){
		// Mode 1 means nearby cases and mode 2 means searched cases. Any other value leaves the
		// current title unchanged.
		int searchOrGps = GlobalVar.getInstance().getSearchOrGps();
		switch(searchOrGps){
			case 1:
				tabProjectTitle.setText("附近的管障案件");
				break;
			case 2:
				tabProjectTitle.setText("查詢的管障案件");
				break;
		}
	}	
	/*取得位置座標*/
	private void getLocation(){
		// The manager and both listeners are created once and reused, so removeUpdates in onPause
		// and in the listeners acts on the same instances that were registered.
		if (lm==null){
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}		
		if (locationGpsListener==null){
			locationGpsListener = new GpsInfo();
		}
		if (locationWifiListener==null){
			locationWifiListener = new NetInfo();
		}
		// A visible progress dialog means a poll is already running, so repeated GPS taps do not
		// stack extra pollers. After a timeout this method clears the placeholder and registers the
		// listeners again; otherwise onResume does. If a coordinate is already stored, the first
		// tick finds it and starts the query at once.
		if (prodig == null){
			if (GlobalVar.getInstance().getLatNow().equals("0.0")){
				GlobalVar.getInstance().setLatNow("");
				GlobalVar.getInstance().setLngNow("");
				// Either fine or coarse permission is enough. Without both, no listener is
				// registered and the poll ends in the "0.0" failure path.
				if (ActivityCompat.checkSelfPermission(PipeProblemProjectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(PipeProblemProjectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, locationGpsListener);//GPS定位
					// The network listener is added only when the device has a network provider.
					// The GPS listener is always requested.
					if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, locationWifiListener);//網路定位
				}
			}
			 prodig = ProgressDialog.show(PipeProblemProjectActivity.this,
	              "座標獲取中","請稍候..." );         
			 handler.post(showTime);
		}
	}
	
	/**
	 * Creates the two tab fragments and sizes their indicators. It must run before anything that
	 * reads the current tab.
	 */
	private void initTab(){
		//setup(設定context ,FragmentManager ,用來呈現的tab內容)
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		/*Custom tab 的文字與icon*/	
		setupTab(PipeProblemProjectListFragment.class, "清單","清單");
		setupTab(PipeProblemProjectMapFragment.class, "地圖","地圖");	
		
		// Walking from the last tab down to the first leaves tab 0 (the list) selected. Each
		// setCurrentTab call fires onTabChanged, which paints the indicators.
		for (int i = tabHost.getTabWidget().getChildCount()-1; i > -1; i--){
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height=TipoDisp.alt_tabs(PipeProblemProjectActivity.this,15);
			tabHost.setCurrentTab(i);
		}
	}
	/*設置TAB*/
	private void setupTab(Class<?> cls,String tag,String title){
		View tabview = LayoutInflater.from(this).inflate(R.layout.custom_tab,null);
		TextView tabText = (TextView)tabview.findViewById(R.id.tabText);
		ImageView tabImg = (ImageView)tabview.findViewById(R.id.tabImg);
		tabText.setText(title);
		// Only the initial icon is set here. onTabChanged replaces both icons on every tab switch.
		if (tag.equals("清單")){
			tabImg.setBackgroundResource(R.drawable.tabitemlist);
		}else{
			tabImg.setBackgroundResource(R.drawable.noselect_tabitemmap);
		}		
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabview), cls, null);  
	}

	@Override
	public void onTabChanged(String tabId) {
		// The selected tab gets a tddatablue background and tdcaptionblue text, and the other tab
		// gets the reverse with white text. The icons depend on the current index: with tab 0
		// current, tab 0 shows noselect_tabitemlist and tab 1 shows tabitemmap. With tab 1
		// current, tab 1 shows noselect_tabitemmap and tab 0 shows tabitemlist.
		for (int i=0;i<tabHost.getTabWidget().getChildCount();i++){
			View v = tabHost.getTabWidget().getChildAt(i); 
	        if(tabHost.getCurrentTab()==i){  
	            ((LinearLayout) v.findViewById(R.id.tabContent)).setBackgroundResource(R.color.tddatablue);//選中狀態背景  
	            ((TextView) v.findViewById(R.id.tabText)).setTextColor(this.getResources().getColor(R.color.tdcaptionblue)); //選中狀態字體顏色
	            if(tabHost.getCurrentTab()==0){
	        		((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemlist);
	        	}else{
	        		((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemmap);
	        	}
	        }else{  
	            ((LinearLayout) v.findViewById(R.id.tabContent)).setBackgroundResource(R.color.tdcaptionblue);//不選中  
	            ((TextView) v.findViewById(R.id.tabText)).setTextColor(this.getResources().getColor(R.color.white));  
	        	if(tabHost.getCurrentTab()==1){
	        		((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemlist);
	        	}else{
	        		((ImageView) v.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemmap);
	        	}
	        }	         
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch(view.getId()){
			case R.id.tabProjectBack :
				onBackPressed();
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				break;		
			case R.id.tabProjectGps :
				// Relocating is pointless without a connection for the query that follows, so the
				// mode and title are only reset when internet is available.
				if (TransportFactory.getInstance().haveInternet(PipeProblemProjectActivity.this)){
		  			//GPS
		  			GlobalVar.getInstance().setSearchOrGps(1);
		  			tabProjectTitle.setText("附近的管障案件");
		  			getLocation();
				}else{
					ShareTool.alertMessage(PipeProblemProjectActivity.this,"網路驗證錯誤","無法連接網路或後端數據庫沒有回應， 無法使用此功能");
				}	
				break;
			case R.id.tabProjectSearch :
				intent = new Intent(PipeProblemProjectActivity.this, PipeProblemSearchActivity.class);
				// The search screen's criteria come back through onActivityResult, which checks
				// for result code 1111.
				startActivityForResult(intent,1111);
				break;				
			case R.id.tabProjectPipeContactInfo :
				pipeContactInfo();
				break;
		}
	}

	private ListView contactInfoList;
	private View pipe_contact_info_view;
	/**
	 * Builds a list of unit names and phone numbers from GlobalVar's unit info list and shows it
	 * in a dialog with a single close button.
	 */
	private void pipeContactInfo()
	{
		pipe_contact_info_view = LayoutInflater.from(PipeProblemProjectActivity.this).inflate(R.layout.pipe_contact_info, null);
		contactInfoList = (ListView)pipe_contact_info_view.findViewById(R.id.contactInfoList);
		
		String[] from={"unitName","unitTel"};
		int[] to={R.id.unitName,R.id.unitTel};
		ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
		for (int i=0;i<GlobalVar.getInstance().getUnitInfoList().size();i++){
			HashMap<String,Object> item = new HashMap<String,Object>();
			String appunitName = (String) ((HashMap) GlobalVar.getInstance().getUnitInfoList().get(i)).get("APPUNIT_NAME");
			String appunitTel = (String) ((HashMap) GlobalVar.getInstance().getUnitInfoList().get(i)).get("APPUNIT_TEL");
			// Entries with an empty phone number are skipped before the duplicate check. A name
			// without a number therefore never blocks a later entry for the same name that has
			// one.
			if (appunitTel.isEmpty()){continue;}
			// Only the first entry with a phone number is kept for each unit name. For example,
			// (A, ""), (A, "123"), (A, "456") shows just A with 123.
			if (isExistsArray(from[0],appunitName,data)){ 
				continue;
				}else{
				item.put(from[0], appunitName);
				item.put(from[1], appunitTel);
				data.add(item);
			}
		}		
		SimpleAdapter adapter = new SimpleAdapter(this,data,R.layout.list_pipe_contact_info_list,from,to);
		contactInfoList.setAdapter(adapter);
		
    	// The dialog cannot be cancelled by back or by tapping outside it. The button listener
    	// does nothing, and the dialog closes through the button's default dismissal.
    	new AlertDialog.Builder(PipeProblemProjectActivity.this)
        .setView(pipe_contact_info_view)
        .setCancelable(false)
        .setTitle("管線單位聯絡資訊")
        .setNegativeButton("知道了",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                int whichButton) {
          }
        }).show();		
	}
	/**
	 * Scans linearly, comparing the string form of each map's value under the key. A null list, a
	 * missing key or no match returns false.
	 */
	private boolean isExistsArray(String key,String value,ArrayList<HashMap<String,Object>> data){
		boolean isExists = false;
		if (data != null){
			for (int i=0;i<data.size();i++){
				if (data.get(i).get(key)!=null){
					if (data.get(i).get(key).toString().equals(value)){
						isExists = true;
						break;
					}					
				}
			}
		}
		return isExists;
	}
	@Override
	public void onResume(){
		super.onResume();
		//註冊@ProjectLocationEvent
		if (GlobalVar.getInstance().getLatNow().equals("") || GlobalVar.getInstance().getLatNow().equals("0.0")){
			if (ActivityCompat.checkSelfPermission(PipeProblemProjectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PipeProblemProjectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
				return;
            }else{
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, locationGpsListener);//GPS定位        
				if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, locationWifiListener);//網路定位
			}
		}else{
			// A coordinate is already stored, so ProjectLocationEvent is posted on the bus
			// directly instead of waiting for a listener.
			BusProvider.getInstance().post(new ProjectLocationEvent());
		}		
		initTitle();
		BusProvider.getInstance().register(this);	
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//取消註冊
		if (locationWifiListener!=null){
    		lm.removeUpdates(locationWifiListener);
    	}
		if (locationGpsListener!=null){
    		lm.removeUpdates(locationGpsListener);
    	}
		BusProvider.getInstance().unregister(this);		
	}
	
	/**
	 * Runs off the UI thread through ThreadWork. Only the address and digno are URL-encoded; the
	 * other values are appended as they are. Any failure leaves unitJsonObject null, which
	 * afterRun reports as a network error.
	 */
	@Override
	public void run() {
		// The base address comes from the IPgis string resource. Each parameter is read from
		// GlobalVar, so the mode, coordinate and search criteria must be set before the query
		// starts.
		String ip = this.getResources().getString(R.string.IPgis);
		String address = ip + "/tccgraAppWebServices/getPipeProblemApplydataList.aspx?";						
		try {
			address+="choice="+String.valueOf(GlobalVar.getInstance().getSearchOrGps());//GPS或搜尋定位
			address+="&unitId="+GlobalVar.getInstance().getUnitId();//單位ID
			address+="&address="+URLEncoder.encode(GlobalVar.getInstance().getConSearchLocation(), "UTF-8");//施工地址
			address+="&sdate="+GlobalVar.getInstance().getConSearchSdate();	//施工日期(起)
			address+="&edate="+GlobalVar.getInstance().getConSearchEdate();	//施工日期(迄)
			address+="&lat="+GlobalVar.getInstance().getLatNow();	//座標
			address+="&lon="+GlobalVar.getInstance().getLngNow();	//座標
			address+="&groupId="+GlobalVar.getInstance().getGroupId();
			address+="&userDist="+GlobalVar.getInstance().getUserDist();//距離
			address+="&digno="+URLEncoder.encode(GlobalVar.getInstance().getConSearchDigno(), "UTF-8");//開挖保護編號
			Log.e("bg",address);
			String jsonstr = TransportFactory.getInstance().transport(address);				
			unitJsonObject = JsonTool.toJsonObject(jsonstr);	
			// The response's "list" array becomes GlobalVar's pipe problem list. A missing array
			// throws into the catch, so unitJsonObject is nulled even though it was parsed.
			GlobalVar.getInstance().setPipeProblemList(JsonTool.convertJSONArrayToList(unitJsonObject.getJSONArray("list"), 0));
		} catch (Exception e) {
			unitJsonObject=null;
			e.printStackTrace();
		}	
		
	}

	@Override
	public void afterRun() {
		try{
			// Success posts ProjectGpsClickEvent and failure shows an alert. In both cases the
			// finally block clears the search criteria and dismisses the query dialog, so a later
			// GPS query does not carry old search filters.
			if (unitJsonObject!=null){
				BusProvider.getInstance().post(new ProjectGpsClickEvent());
			}else{
				ShareTool.alertMessage(PipeProblemProjectActivity.this,"網路驗證錯誤","無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
			}	
		}catch(Exception e){
			clearConstructLimit();	
			if (prodig!=null){
				prodig.dismiss();
				prodig=null;
			}
		}finally{
			clearConstructLimit();
			if (prodig!=null){
				prodig.dismiss();
				prodig=null;
			}
		}		
	}

	//位置座標 監聽物件
	private class NetInfo implements LocationListener{

		@Override
		public void onLocationChanged(Location location) {
			// Only fixes stamped within the last second are accepted. For example, a fix 2 seconds
			// old is ignored and the listener keeps waiting.
			if (location!=null && location.getTime() > new Date().getTime()-1000){ 
				// The coordinate is formatted to six decimals with US symbols, so the decimal mark
				// is always a dot. For example, 24.1477358 is stored as "24.147736".
				GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format( LocationFormat.getLatitude(location))));
				GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format( LocationFormat.getLongitude(location))));
				//取得座標時 取消監聽
	    		if (locationWifiListener!=null){
	        		lm.removeUpdates(locationWifiListener);
	        	}
	    		if (locationGpsListener!=null){
	        		lm.removeUpdates(locationGpsListener);
	        	}
				BusProvider.getInstance().post(new ProjectLocationEvent());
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
	private class GpsInfo implements LocationListener{
		
		@Override
		public void onLocationChanged(Location location) {
			// Same acceptance, formatting and unregistering as NetInfo, so whichever provider
			// reports first wins.
			if (location!=null && location.getTime() > new Date().getTime()-1000){ 
				GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format( LocationFormat.getLatitude(location))));
				GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format( LocationFormat.getLongitude(location))));
				//取得座標時 取消監聽
	    		if (locationWifiListener!=null){
	        		lm.removeUpdates(locationWifiListener);
	        	}
	    		if (locationGpsListener!=null){
	        		lm.removeUpdates(locationGpsListener);
	        	}
				BusProvider.getInstance().post(new ProjectLocationEvent());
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
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// The search criteria are stored before the query starts, because run reads them from
		// GlobalVar. ProjectGpsClickEvent is posted here right away, and afterRun posts it again
		// on success.
		if (resultCode==1111){
			Bundle bundle = intent.getExtras();
			if (bundle!=null){
				GlobalVar.getInstance().setConSearchDigno(bundle.getString("constructDigno"));
				GlobalVar.getInstance().setConSearchLocation(bundle.getString("constructLocation"));
				GlobalVar.getInstance().setConSearchSdate(bundle.getString("constructSdate"));
				GlobalVar.getInstance().setConSearchEdate(bundle.getString("constructEdate"));
			}
			prodig = ProgressDialog.show(PipeProblemProjectActivity.this, "資料比對中","請稍候..." );
	        //以Thread執行資料
	        new ThreadWork(PipeProblemProjectActivity.this).excute();
			BusProvider.getInstance().post(new ProjectGpsClickEvent());
		}
	}
	/**
	 * Resets the criteria to empty strings rather than null, because run URL-encodes the location
	 * and digno values.
	 */
	private void clearConstructLimit(){
		GlobalVar.getInstance().setConSearchDigno("");
		GlobalVar.getInstance().setConSearchEdate("");
		GlobalVar.getInstance().setConSearchLocation("");
		GlobalVar.getInstance().setConSearchSdate("");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops showTime from ticking on a destroyed activity. Clearing the coordinate to "" makes
		// the next visit wait for a fresh fix.
		handler.removeCallbacks(showTime);
		if (prodig!=null){
			prodig.dismiss();
			prodig=null;
		}
		//清空經緯度值
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");
	}
}
