/*
 * An Android screen for filling in and uploading an inspection record for a hand hole. On creation
 * it fills the unit and person fields from GlobalVar and, if the site field is empty, starts GPS
 * and network location listeners and a one-second polling Runnable. Once a coordinate is stored in
 * GlobalVar, ThreadWork runs reverse geocoding to fill the site. Pickers for the hand hole and the
 * map return through onActivityResult. The send button validates the form and posts every field
 * through HttpPostUtil. The shared threadAction field selects which job run() and afterRun()
 * perform.
 */
package com.sellavel.tccgra.app.inspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.gis.GisActivity;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.unity3d.player.UnityPlayerActivity;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;
import ezek.tool.ZoomScale;
import ezek.ui.ClearableEditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements ThreadAdapter so that one ThreadWork instance can call run() for the work and
 * afterRun() for the follow-up. Which job they do depends on threadAction, so it must be set
 * before each excute() call.
 */
public class InspectionViewActivity extends Activity implements View.OnClickListener, ThreadAdapter{

	/**
	 * Created lazily by getLocation(); both listeners write their fix into GlobalVar and then
	 * unregister both.
	 */
	private LocationManager lm;
	private LocationListener locationGpsListener;
	private LocationListener locationWifiListener;

	private Calendar calendar;
	
	private TextView inspectionViewChoiceHandHole;
	private TextView inspectionViewWorkSdate;
	private TextView inspectionViewWorkEdate;
	private TextView inspectionViewAppUnit;
	
	private TextView inspectionImgDetail;
	
	private Button inspectionViewBack;
	private Button inspectionViewSend;
	
	private ImageView inspectionViewMap;
	
	private EditText inspectionViewEnginNo;
	private EditText inspectionViewAppUnitTel;
	private EditText inspectionViewSit;
	private EditText inspectionViewChargePeople;
	private EditText inspectionViewWorkReason;
	private EditText inspectionViewWorkUnit;
	private EditText inspectionViewWorkUnitTel;
	
	private Dialog inspectionViewWorkSdateDialog;
	private Dialog inspectionViewWorkEdateDialog;

	/**
	 * Result of ShareTool.getAddressFrom; afterRun treats "0" as no address and resets the field
	 * to "" when it finishes.
	 */
	private String addressFromLocation;
	private String resultString;
	private JSONObject jsonObject;
	private int kind;
	private ProgressDialog dialog;
	
	/**
	 * Job selector for run()/afterRun(), chosen from the four constants below; afterRun always
	 * puts it back to noAction.
	 */
	private int threadAction;
	private static int noAction = 0;
	private static int getLocation = 1;
	private static int sendReport = 2;
	private static int backFromMap = 3;
	
	/**
	 * Each value is used both as the request code and as the "action" extra sent to the launched
	 * activity.
	 */
	private static int FROM_INSPECTION_VIEW = 5555;
	private static int FROM_INSPECTION_VIEW_GET_HOLE = 6666;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_view);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		inspectionViewChoiceHandHole = (TextView) findViewById(R.id.inspectionViewChoiceHandHole);
		inspectionViewBack = (Button) findViewById(R.id.inspectionViewBack);
		inspectionViewSend = (Button) findViewById(R.id.inspectionViewSend);
		inspectionViewMap = (ImageView) findViewById(R.id.inspectionViewMap);
		inspectionViewWorkSdate = (TextView) findViewById(R.id.inspectionViewWorkSdate);
		inspectionViewWorkEdate = (TextView) findViewById(R.id.inspectionViewWorkEdate);
		// The editable fields sit inside ClearableEditText wrappers, so the inner EditText is kept
		// for reading and writing text.
		inspectionViewEnginNo = ((ClearableEditText) findViewById(R.id.inspectionViewEnginNo)).getEditText();
		inspectionViewAppUnit = (TextView) findViewById(R.id.inspectionViewAppUnit);
		inspectionViewAppUnitTel = ((ClearableEditText) findViewById(R.id.inspectionViewAppUnitTel)).getEditText();
		inspectionViewSit = ((ClearableEditText) findViewById(R.id.inspectionViewSit)).getEditText();
		inspectionViewChargePeople = ((ClearableEditText) findViewById(R.id.inspectionViewChargePeople)).getEditText();
		inspectionViewWorkReason = ((ClearableEditText) findViewById(R.id.inspectionViewWorkReason)).getEditText();
		inspectionViewWorkUnit = ((ClearableEditText) findViewById(R.id.inspectionViewWorkUnit)).getEditText();
		inspectionViewWorkUnitTel = ((ClearableEditText) findViewById(R.id.inspectionViewWorkUnitTel)).getEditText();
		
		ZoomScale.getInstance(InspectionViewActivity.this);
		
		calendar = Calendar.getInstance();
		inspectionViewWorkSdateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The Gregorian year is shown minus 1911, and the zero-based monthOfYear is
				// shifted to one-based before checkDigit is applied. The text keeps its slashes
				// until run() strips them for upload.
				inspectionViewWorkSdate.setText((year-1911) + "/" + TimeFormat.checkDigit(monthOfYear+1) + "/" + TimeFormat.checkDigit(dayOfMonth));
			}
		} ,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		inspectionViewWorkEdateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				inspectionViewWorkEdate.setText((year-1911) + "/" + TimeFormat.checkDigit(monthOfYear+1) + "/" + TimeFormat.checkDigit(dayOfMonth));
			}
		} ,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		//設定“照片明細”文字[底線]
		inspectionImgDetail = (TextView) findViewById(R.id.inspectionImgDetail);
		inspectionImgDetail.setPaintFlags(inspectionImgDetail.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		
		inspectionImgDetail.setOnClickListener(this);
		inspectionViewChoiceHandHole.setOnClickListener(this);
		inspectionViewBack.setOnClickListener(this);
		inspectionViewSend.setOnClickListener(this);
		inspectionViewMap.setOnClickListener(this);
		inspectionViewWorkSdate.setOnClickListener(this);
		inspectionViewWorkEdate.setOnClickListener(this);
		
		ImageButtonTool.setButtonFocusChanged(inspectionViewBack);
		ImageButtonTool.setButtonFocusChanged(inspectionViewSend);
		
		initAuto();
	}
	
	//自動填入相關資料
	public void initAuto(){
		inspectionViewAppUnit.setText(GlobalVar.getInstance().getUnitName());
		inspectionViewChargePeople.setText(GlobalVar.getInstance().getUserName());
		
		getLocation();
	}
	
	/**
	 * Does nothing when the site field already has text. Otherwise it registers both providers
	 * with a minimum time and distance of zero, so every fix is delivered, and starts the polling
	 * Runnable that waits for a coordinate.
	 */
	private void getLocation(){
		if (editTextIsEmpty(inspectionViewSit)) {
			if (lm == null) {
				lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			if (locationGpsListener == null) {
				locationGpsListener = new GpsInfo();
			}
			if (locationWifiListener == null) {
				locationWifiListener = new NetInfo();
			}
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
			// The network provider is registered only if the device lists it, while GPS is always
			// requested.
			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
			
			// post() runs showTime once right away; showTime then schedules its own repeats.
			handler.post(showTime);
		}
	}
	
	/**
	 * Shares its accept-and-stop logic with NetInfo: whichever listener first gets a fresh fix
	 * fills GlobalVar and removes both registrations.
	 */
	private class GpsInfo implements LocationListener {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("bg", "GpsInfo-onStatusChanged");
		}

		@Override
		public void onLocationChanged(Location location) {

			//如果取得的資訊與現在的時間比較，誤差值在1秒以內，就抓此數值
			if(location!=null&&(location.getTime()>new Date().getTime()-1*1000)){
				// Only fixes stamped less than one second before now are accepted; a 1.5 s old
				// cached fix is ignored and the listener keeps waiting. The value is formatted to
				// six decimals with US symbols, so a dot is always the separator, e.g. 25.033
				// becomes "25.033000".
				GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
				GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
				
				// Stopping here also cancels the other provider, so later fixes do not overwrite
				// the coordinate.
				stopLocationListener();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e("bg", "GpsInfo-onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("bg", "GpsInfo-onProviderEnabled");
		}

	}
	
	private class NetInfo implements LocationListener {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("bg", "NetInfo-onStatusChanged");
		}

		@Override
		public void onLocationChanged(Location location) {
			//如果取得的資訊與現在的時間比較，誤差值在1秒以內，就抓此數值
			if(location!=null&&(location.getTime()>new Date().getTime()-1*1000)){
				GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
				GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
				
				stopLocationListener();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e("bg", "NetInfo-onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("bg", "NetInfo-onProviderEnabled");
		}

	}
	
	/**
	 * Each listener is removed only if it was created, since the removal calls need an existing
	 * listener.
	 */
	private void stopLocationListener() {
		if(locationWifiListener != null){
			lm.removeUpdates(locationWifiListener);
		}
		if(locationGpsListener != null){
			lm.removeUpdates(locationGpsListener);
		}
	}
	
	private boolean editTextIsEmpty(EditText etText) {
		// A field holding only spaces counts as empty.
		return (etText.getText().toString().trim().length() == 0);
	}
	
	@Override
	public void onClick(View v) {
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  

		if(v==inspectionViewChoiceHandHole){
			
			// Reset to 0 because the choice list below opens with item 0 selected, and it stays 0
			// if the user confirms without tapping.
			kind=0;
			
			final String[] type = getResources().getStringArray(R.array.queryMapIDType);
			
			new AlertDialog.Builder(InspectionViewActivity.this)
			.setTitle("管線查詢")
			.setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					kind = pos;	
				}
			})
			.setPositiveButton("確定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Intent intent;
					
					// Position 0 opens the GIS map and 1 opens the Unity player; any other
					// position starts nothing. Both return through onActivityResult with the same
					// request code.
					switch(kind){
						case 0:
							intent = new Intent(InspectionViewActivity.this, GisActivity.class);
							intent.putExtra("action", FROM_INSPECTION_VIEW_GET_HOLE);
							startActivityForResult(intent, FROM_INSPECTION_VIEW_GET_HOLE);
							break;
						case 1:
						  
							intent = new Intent(InspectionViewActivity.this, UnityPlayerActivity.class );
							intent.putExtra("action", FROM_INSPECTION_VIEW_GET_HOLE);
							startActivityForResult(intent, FROM_INSPECTION_VIEW_GET_HOLE);
							
							break;
					}
				}
			})
			.setNegativeButton("取消",null)
			.setCancelable(false)
			.show();
		}
		else if(v==inspectionViewBack){
			//提醒使用者資料尚未傳送，確認後才離開
			new AlertDialog.Builder(InspectionViewActivity.this)
			.setTitle("巡查記錄尚未傳送")
			.setMessage("填寫的巡查資料尚未傳送至後端伺服主機， 你確定不傳送直接離開?")
			.setCancelable(false)
			.setPositiveButton("是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Leaves through the normal back path and replays the same slide animation
					// used on entry.
					InspectionViewActivity.this.onBackPressed();
					InspectionViewActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			})
			.setNegativeButton("否", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
		}
		else if(v==inspectionViewSend){
			//檢查網路連接狀況，有網路才驗證並傳送資料，否則顯示錯誤訊息
			if(TransportFactory.getInstance().haveInternet(InspectionViewActivity.this)){
				// validate() runs only with a connection; it checks the required fields before
				// starting the upload thread.
				validate();
			}else{
				ShareTool.alertMessage(
						InspectionViewActivity.this,
						"網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應， 無法使用此功能");
			}
		}
		else if(v==inspectionViewMap){ //開啟地圖選點
			
			// The map picker opens only once a current latitude is known; an empty string in
			// GlobalVar means no fix yet.
			if(!GlobalVar.getInstance().getLatNow().equals("")){
				Intent intent = new Intent(InspectionViewActivity.this, InspectionViewMapActivity.class);
				
				startActivityForResult(intent, FROM_INSPECTION_VIEW);
			}
			else{
				ShareTool.alertMessage(
						InspectionViewActivity.this,
						"位置座標驗證錯誤",
						"無法取得目前GPS座標， 請自行輸入地點");
			}
		}
		else if(v==inspectionViewWorkSdate){
			inspectionViewWorkSdateDialog.show();
		}
		else if(v==inspectionViewWorkEdate){
			inspectionViewWorkEdateDialog.show();
		}
		else if(v==inspectionImgDetail){
			
			Intent intent = new Intent(InspectionViewActivity.this, InspectionFolderActivity.class);
			// itemId: the picked hole's row in the hand-hole list
			List<HashMap<String, Object>> holes = GlobalVar.getInstance().getInspectionApplyList();
			// If no row matches, no itemId extra is added; if several rows match, the last index
			// wins because the loop does not stop early.
			for (int i = 0; i < holes.size(); i++)
				if (holes.get(i).get("HOLENUM").equals(inspectionViewChoiceHandHole.getText().toString()))
					intent.putExtra("itemId", i);
			startActivity(intent);
			
		}
	}
	
	//定義一個控制Runnable的Handler
	//因抓取目前座標需要的時間不定，因此在此設定一定的時間去統一抓取座標才不會太花時間
	private Handler handler = new Handler();
	/**
	 * Counts polling ticks; reset to 0 when polling ends so a later getLocation() gets the full
	 * wait again.
	 */
	private int counts = 0;
	private static int TIMEOUT_SEC = 15;

	/**
	 * Each run adds one tick. While fewer than 16 ticks have passed and no latitude exists, it
	 * reposts itself 1000 ms later, so the wait is about 15 s: ticks 1 to 15 repost and tick 16
	 * stops. If a latitude arrives earlier, the next tick stops and starts geocoding.
	 */
	private Runnable showTime = new Runnable() {


		@Override
		public void run() {

			counts = counts+1;

			//每秒檢查一次，最多等待15秒；取得座標後查詢地址一次，若沒取得座標，改手動定位即可
			if(counts <= TIMEOUT_SEC && GlobalVar.getInstance().getLatNow().equals("")){

				handler.postDelayed(this,1000);

			}else{

				counts = 0;

				// On timeout with no coordinate nothing more happens, and the user is left to type
				// the site by hand.
				if(!GlobalVar.getInstance().getLatNow().equals("")) {
					threadAction = getLocation;
					dialog = ProgressDialog.show(
							InspectionViewActivity.this,
							"位置獲取中",
							"請稍候...");
					new ThreadWork(InspectionViewActivity.this).excute();
				}

			}
		}
	};

	@Override
	public void run() {
		// Sends the form as text parameters. If building, sending or parsing fails, resultString
		// is set to "" so afterRun reports failure.
		if(threadAction == sendReport){
			String IP = getResources().getString(R.string.IPgis);
			String CheckPoint = IP + "/tccgraAppWebServices/uploadInspectionView.aspx";
			
			HttpPostUtil conn;
			
			try {
				conn = new HttpPostUtil(CheckPoint);
				conn.addTextParameter("HOLEID", inspectionViewChoiceHandHole.getText().toString());
				conn.addTextParameter("ENGIN_NO", inspectionViewEnginNo.getText().toString());
				// The unit is sent as the id from GlobalVar, not as the unit name shown on screen.
				conn.addTextParameter("APP_UNITID", GlobalVar.getInstance().getUnitId());
				conn.addTextParameter("APP_UNIT_TEL", inspectionViewAppUnitTel.getText().toString());
				conn.addTextParameter("SIT", inspectionViewSit.getText().toString());
				// The slashes added by the date pickers are removed so the dates go out as digits
				// only.
				conn.addTextParameter("WORK_SDATE", inspectionViewWorkSdate.getText().toString().replace("/", ""));
				conn.addTextParameter("WORK_EDATE", inspectionViewWorkEdate.getText().toString().replace("/", ""));
				conn.addTextParameter("CHARGE_PEOPLE", inspectionViewChargePeople.getText().toString());
				conn.addTextParameter("WORK_REASON", inspectionViewWorkReason.getText().toString());
				conn.addTextParameter("WORK_UNITID", inspectionViewWorkUnit.getText().toString());
				conn.addTextParameter("WORK_UNIT_TEL", inspectionViewWorkUnitTel.getText().toString());
				
				resultString = conn.send();
				
				// The reply body is wrapped in a stream because JsonTool parses from an
				// InputStream.
				InputStream is = new ByteArrayInputStream(resultString.getBytes());
				jsonObject = JsonTool.toJsonObject(is);
			} 
			catch (Exception e) {
				resultString = "";
				e.printStackTrace();
			}
		}
		else if(threadAction == getLocation){
			addressFromLocation = ShareTool.getAddressFrom(
					GlobalVar.getInstance().getLatNow(),
					GlobalVar.getInstance().getLngNow());
		}
		else if(threadAction == backFromMap){
			addressFromLocation = ShareTool.getAddressFrom(
					GlobalVar.getInstance().getLatNow(),
					GlobalVar.getInstance().getLngNow());
		}
	}

	@Override
	public void afterRun() {
		// Closes the progress dialog opened before excute(); it is cleared to null so a later call
		// cannot dismiss it twice.
		if(dialog != null){
			dialog.dismiss();
			dialog=null;
		}
		
		try{
			if(threadAction == sendReport){
				// The upload counts as done only when the reply parsed to JSON and its "result"
				// equals "1". On success the user confirms and the screen closes.
				if(!resultString.isEmpty() && jsonObject != null && "1".equals(jsonObject.optString("result"))){
					new AlertDialog.Builder(InspectionViewActivity.this)
					.setTitle("紀錄單傳送成功")
					.setMessage("開孔紀錄單已成功傳送")
					.setCancelable(false)
					.setPositiveButton("知道了", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							InspectionViewActivity.this.onBackPressed();
							InspectionViewActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						}
					})
					.show();
				}else{
					ShareTool.alertMessage(
							InspectionViewActivity.this,
							"紀錄單傳送失敗",
							"無法連接網路或後端數據庫沒有回應， 目前無法傳送");
				}
			}
			else if(threadAction == getLocation){
				// The address fills the site only if the field is still empty, so text typed while
				// geocoding ran is kept.
				if(!addressFromLocation.equals("0") && editTextIsEmpty(inspectionViewSit)){
					inspectionViewSit.setText(addressFromLocation);
				}
			}
			else if(threadAction == backFromMap){
				// After a map pick the address always replaces the site, because the user chose
				// the point on purpose.
				if(!addressFromLocation.equals("0")){
					inspectionViewSit.setText(addressFromLocation);
				}
				else{
					ShareTool.alertMessage(
							InspectionViewActivity.this,
							"網路驗證錯誤",
							"無法連接網路或GOOGLE伺服器沒有回應， 無法取得你的地點");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			// Resetting here means the next job starts from a clean state even if the dialogs
			// above throw.
			threadAction = noAction;
			addressFromLocation = "";
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Location updates stop while the screen is paused; onResume starts them again.
		if(locationWifiListener != null){
			lm.removeUpdates(locationWifiListener);
		}
		if(locationGpsListener != null){
			lm.removeUpdates(locationGpsListener);
		}
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Listening resumes only while no coordinate has been stored, so a fix already in
		// GlobalVar is not replaced.
		if (GlobalVar.getInstance().getLatNow().equals("")) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
		}
		
		int num = 0;
		
		if(num>0){
			inspectionImgDetail.setText(num+"張");
			inspectionImgDetail.setPaintFlags(inspectionImgDetail.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		
		// The map picker's return is recognised by its result code, not its request code. It only
		// acts when the returned "lat" is non-empty, and then it reverse-geocodes the chosen
		// point.
		if(resultCode==FROM_INSPECTION_VIEW){//從地圖選點回來
			
			if(!data.getExtras().getString("lat").equals("")){ 
				GlobalVar.getInstance().setLatNow(data.getExtras().getString("lat"));
				GlobalVar.getInstance().setLngNow(data.getExtras().getString("lng"));
				
				threadAction = backFromMap;
				dialog = ProgressDialog.show(InspectionViewActivity.this, "位置獲取中", "請稍候...");
				new ThreadWork(InspectionViewActivity.this).excute();
			}
		}
		else if(requestCode==FROM_INSPECTION_VIEW_GET_HOLE){
			// The hand hole is replaced only on RESULT_OK with a non-empty "inspection_holeID"; a
			// cancelled pick keeps the current value.
			if(resultCode == RESULT_OK && data.getExtras().getString("inspection_holeID")!=null && !data.getExtras().getString("inspection_holeID").isEmpty()){
				inspectionViewChoiceHandHole.setText(data.getExtras().getString("inspection_holeID"));
			}
		}
	}
	
	private void validate(){
		
		// The hand hole and the engineering number are required. The hand hole text is not
		// trimmed, but a number made only of spaces counts as missing.
		if(inspectionViewChoiceHandHole.getText().toString().isEmpty() || editTextIsEmpty(inspectionViewEnginNo)){
			ShareTool.alertMessage(
					InspectionViewActivity.this,
					"資料驗證錯誤",
					"[手孔編號]和[工程號碼]欄位為必填");
		}
		else{
			// threadAction is set before the thread starts so that run() picks the upload branch.
			threadAction = sendReport;
			dialog = ProgressDialog.show(
					InspectionViewActivity.this,
					"資料傳送中",
					"請稍候...");
			new ThreadWork(InspectionViewActivity.this).excute();
		}
	}
}
