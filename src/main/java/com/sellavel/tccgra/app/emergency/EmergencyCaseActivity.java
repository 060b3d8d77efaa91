/*
 * Presents an emergency repair report form, fills part of it from GlobalVar and saved preferences,
 * and posts it with its photos to a web service. Contractor, district, reason and road choices
 * come from QuickAction popovers; picking a new district fetches that district's roads, and the
 * road popover is built from the reply. GPS and network listeners write the current coordinates
 * into GlobalVar, and a polling Runnable watches for them before starting an address lookup. Each
 * background job sets threadAction before starting a ThreadWork on this activity; run() branches
 * on that field for the network step, and afterRun() branches on it again to update the screen
 * before resetting it to noAction.
 */
package com.sellavel.tccgra.app.emergency;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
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
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EmergencyCaseActivity extends Activity implements View.OnClickListener, ThreadAdapter, QuickAction.OnActionItemClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Created on demand by getLocation(); the two listeners below register with it and are removed
	 * again by stopLocationListener() and onPause().
	 */
	private LocationManager lm;
	private LocationListener locationGpsListener;
	private LocationListener locationWifiListener;

	private InputMethodManager manager;

	private Button emergencyBack , emergencySend;
	private ImageView emergencyMap;
	private TextView emergencyApplyUnit, emergencyReportTime, emergencyWorkStart, emergencyWorkEnd,
			emergencyReason, emergencyContractor_C,  emergencyImgDetail;
	private EditText emergencyPerson,  emergencyContractor_O,
			emergencyUnitNumber, emergencyLocation, emergencyCivil, emergencyOverman,
			emergencyPersonPhone,emergencyPersonFax,emergencyDigL,emergencyDigW,emergencyDigD,emergencyDayOtherMemo,
			emergencyDist, emergencyRoadID,
			emergencyContractorPhone;

	private CheckBox  emergencyDayMorning, emergencyDayNight, emergencyDayOther;
	private LinearLayout emergencyContractor_O2;
	/**
	 * Request code passed to startActivityForResult when opening the map screen, and compared
	 * again in onActivityResult.
	 */
	private static int goToEmergencyMap = 3333;
	private QuickAction contractorAction, reasonAction,distAction,RoadIDAction;

	private HttpPostUtil httpPostUtil;
	/**
	 * Holds one of the codes below; run() and afterRun() both read it to choose their branch, so
	 * it must be set before each ThreadWork starts.
	 */
	private int threadAction;
	private static int noAction = 0,
			getLocation = 1,
			sendReport = 2,
			backFromMap = 3,
			getRoadID = 4,
			locationToAddr = 5;
	/**
	 * addressFromLocation is filled by run() for getLocation and backFromMap, and afterRun()
	 * treats "0" as no address; sendLocation is a "lat,lng" string from the address lookup, or
	 * empty when none was found.
	 */
	private String addressFromLocation, sendLocation;
	/**
	 * numOfDist is the index of the picked district in distName/distId and stays -1 until the
	 * first pick; counts is the number of one-second polls made by showTime.
	 */
	private int numOfDist = -1, counts = 0;
	/**
	 * Keeps three report values so that setBean() can store them with the request when the user
	 * defers the upload.
	 */
	private HashMap<String, Object> saveBean = new HashMap<String, Object>();
	private String resultString;
	private JSONObject jsonObject;
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private final String TAG = "~~EmergencyCase~~";


	/**
	 * Upper bound on showTime polls, one per second.
	 */
	private static int TIMEOUT_SEC=15;
	private Dialog emergencyWorkEndDialog, emergencyWorkStartDialog;
	/**
	 * Captured once in onCreate, so every date picker opens on the day the screen was created.
	 */
	private Calendar c;

	/**
	 * Index into roadName/roadID of the picked road, set in onItemClick.
	 */
	private int numOfRoadID = -1;
	private List<HashMap<String, Object>> roadIDList = null;
	/**
	 * Worked out in emergencyCaseReportCheck() just before a send and posted as "roadID"; empty
	 * when no road is picked.
	 */
	private String sendRoadID = "";

	/**
	 * Binds the views, wires listeners, then runs setup in order: input limits, hiding of the memo
	 * and other-contractor fields, the three popovers, and finally initAuto(), which needs every
	 * view bound because it fills fields and may start location tracking.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency_case);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		ZoomScale.getInstance(this);

		c = Calendar.getInstance();
		emergencyWorkStartDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The year shown is the picked year minus 1911, with month and day padded
						// by TimeFormat.checkDigit; for example 2024, month index 2, day 5 gives
						// "113/03/05" if checkDigit pads to two digits.
						emergencyWorkStart.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/" + TimeFormat.checkDigit(dayOfMonth));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		emergencyWorkEndDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						emergencyWorkEnd.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/" + TimeFormat.checkDigit(dayOfMonth));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));


		emergencyBack = (Button) findViewById(R.id.emergencyBack);
		emergencySend = (Button) findViewById(R.id.emergencySend);
		emergencyMap = (ImageView) findViewById(R.id.emergencyMap);
		emergencyApplyUnit = (TextView)findViewById(R.id.emergencyApplyUnit);
		emergencyReportTime = (TextView)findViewById(R.id.emergencyReportTime);
		emergencyWorkStart = (TextView)findViewById(R.id.emergencyWorkStart);
		emergencyWorkEnd = (TextView)findViewById(R.id.emergencyWorkEnd);
		emergencyContractor_C = (TextView)findViewById(R.id.emergencyContractor_C);

		emergencyPerson = ((ClearableEditText) findViewById(R.id.emergencyPerson)).getEditText();
		emergencyContractor_O = ((ClearableEditText) findViewById(R.id.emergencyContractor_O)).getEditText();
		emergencyUnitNumber = ((ClearableEditText) findViewById(R.id.emergencyUnitNumber)).getEditText();
		emergencyLocation = ((ClearableEditText) findViewById(R.id.emergencyLocation)).getEditText();
		emergencyReason = (TextView)findViewById(R.id.emergencyReason);
		emergencyOverman = ((ClearableEditText) findViewById(R.id.emergencyOverman)).getEditText();
		emergencyCivil = ((ClearableEditText) findViewById(R.id.emergencyCivil)).getEditText();
		emergencyPersonPhone = ((ClearableEditText) findViewById(R.id.emergencyPersonPhone)).getEditText();
		emergencyPersonFax = ((ClearableEditText) findViewById(R.id.emergencyPersonFax)).getEditText();

		emergencyDist = ((ClearableEditText) findViewById(R.id.emergencyDist)).getEditText();
		emergencyDigL = ((ClearableEditText) findViewById(R.id.emergencyDigL)).getEditText();
		emergencyDigW = ((ClearableEditText) findViewById(R.id.emergencyDigW)).getEditText();
		emergencyDigD = ((ClearableEditText) findViewById(R.id.emergencyDigD)).getEditText();
		emergencyDayOtherMemo = ((ClearableEditText) findViewById(R.id.emergencyDayOtherMemo)).getEditText();
		emergencyContractorPhone = ((ClearableEditText) findViewById(R.id.emergencyContractorPhone)).getEditText();

		emergencyDayMorning = (CheckBox)findViewById(R.id.emergencyDayMorning);
		emergencyDayNight = (CheckBox)findViewById(R.id.emergencyDayNight);
		emergencyDayOther = (CheckBox)findViewById(R.id.emergencyDayOther);

		emergencyContractor_O2 = (LinearLayout)findViewById(R.id.emergencyContractor_O2);

		emergencyRoadID = ((ClearableEditText) findViewById(R.id.emergencyRoadID)).getEditText();

		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		emergencyImgDetail = (TextView)findViewById(R.id.emergencyImgDetail);
		// Adds the underline flag to the existing paint flags so the photo detail label reads as a
		// link.
		emergencyImgDetail.setPaintFlags(emergencyImgDetail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);  //設定下底線

		ImageButtonTool.setButtonFocusChanged(emergencyBack);
		ImageButtonTool.setButtonFocusChanged(emergencySend);

		emergencyBack.setOnClickListener(this);
		emergencySend.setOnClickListener(this);
		emergencyWorkStart.setOnClickListener(this);
		emergencyWorkEnd.setOnClickListener(this);
		emergencyContractor_C.setOnClickListener(this);
		emergencyMap.setOnClickListener(this);
		emergencyDist.setOnClickListener(this);

		emergencyDayMorning.setOnCheckedChangeListener(this);
		emergencyDayNight.setOnCheckedChangeListener(this);
		emergencyDayOther.setOnCheckedChangeListener(this);
		emergencyReason.setOnClickListener(this);
		emergencyImgDetail.setOnClickListener(this);
		emergencyRoadID.setOnClickListener(this);

		settingEdittext();
		setDayOtherMemoEmpty();
		setContratorEmpty();
		putFac();
		putDist();
		putReason();
		initAuto();
	}

	/**
	 * 設定輸入欄位長度與類型
	 */
	private void settingEdittext() {
		// Length filters cap what the server receives for each field, for example 14 characters
		// for each dig dimension.
		emergencyCivil.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		emergencyUnitNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		emergencyLocation.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		emergencyReason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		emergencyDigL.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
		emergencyDigW.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
		emergencyDigD.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
		emergencyPerson.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		emergencyPersonPhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		emergencyPersonFax.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		emergencyContractor_C.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		emergencyContractor_O.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		emergencyOverman.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		emergencyContractorPhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		emergencyDayOtherMemo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });

		// TYPE_NULL stops the keyboard on fields whose values come only from date pickers or
		// popovers, which onClick opens instead.
		emergencyWorkEnd.setInputType(InputType.TYPE_NULL);
		emergencyWorkStart.setInputType(InputType.TYPE_NULL);
		emergencyContractor_C.setInputType(InputType.TYPE_NULL);
		emergencyDist.setInputType(InputType.TYPE_NULL);
		emergencyRoadID.setInputType(InputType.TYPE_NULL);
		// Dig length, width and depth accept numbers with a decimal point, since they are sent as
		// plain text.
		emergencyDigL.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		emergencyDigW.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		emergencyDigD.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		emergencyPersonPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		emergencyPersonFax.setInputType(InputType.TYPE_CLASS_PHONE);
		emergencyContractorPhone.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	/**
	 * Clears the shared coordinates and photo list so the next report does not start with this
	 * one's location or photos; other code here treats an empty latitude as no fix.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");
		GlobalVar.getInstance().setEmergencyImgList(null);
	}

	/**
	 * Fills the report time, unit and user name from GlobalVar, starts location tracking, then
	 * restores the phone and fax numbers that afterRun() saves after a successful send.
	 */
	@SuppressWarnings("deprecation")
	private void initAuto() {
		emergencyReportTime.setText(TimeFormat.dateFormat(TimeFormat.getTime()));
		emergencyApplyUnit.setText(GlobalVar.getInstance().getUnitName());
		emergencyPerson.setText(GlobalVar.getInstance().getUserName());
		getLocation();
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		String phone = settings.getString("emergencyPersonPhone", "");
		String Fax = settings.getString("emergencyPersonFax", "");
		emergencyPersonPhone.setText(phone);
		emergencyPersonFax.setText(Fax);
	}

	/**
	 * Re-posts itself every second until a latitude appears or TIMEOUT_SEC polls have passed; with
	 * 15, polls 1 to 15 re-schedule and the 16th stops. It resets counts, and only when
	 * coordinates exist does it start the getLocation job that turns them into an address.
	 */
	private Runnable showTime = new Runnable() {

		public void run() {
			counts++;
			if (counts <= TIMEOUT_SEC && GlobalVar.getInstance().getLatNow()=="") {
				handler.postDelayed(this, 1000);
			} else {
				counts = 0;
				if(!GlobalVar.getInstance().getLatNow().equals("")){
					threadAction = getLocation;
					new ThreadWork(EmergencyCaseActivity.this).excute();
				}
			}


		}

	};
	/**
	 * Parallel arrays: the same index in facName, facPhone and facUnit describes one contractor;
	 * likewise distName/distId and roadName/roadID.
	 */
	private String[] facName, facPhone, facUnit, distName,distId,roadName,roadID;

	/**
	 * Runs only while the location field is blank, so a typed address is kept. Without either
	 * location permission it returns silently and no polling starts. Both providers are asked for
	 * updates with zero minimum time and distance; the network provider is used only if the device
	 * lists it.
	 */
	@SuppressWarnings("deprecation")
	private void getLocation() {
		if (editTextIsEmpty(emergencyLocation) ) {
			if (lm == null) {
				lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}

			if (locationGpsListener == null) {
				locationGpsListener = new GpsInfo();
			}
			if (locationWifiListener == null) {
				locationWifiListener = new NetInfo();
			}
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
			handler.post(showTime);

		}
	}

	/**
	 * 初始化承包廠商
	 */
	private void putFac() {
		// The arrays are one longer than the contractor list so the last slot can hold the "其他"
		// entry; with 3 contractors the length is 4 and index 3 has empty phone and unit.
		int p = GlobalVar.getInstance().getFacList().size() == 0 ? 0 : GlobalVar.getInstance().getFacList().size();
		facName = new String[p + 1];
		facPhone = new String[p + 1];
		facUnit = new String[p + 1];
		for (int i = 0, j = facName.length; i < j; i++) {
			if (i == j - 1) {
				facName[j - 1] = "其他";
				facPhone[j - 1] = "";
				facUnit[j - 1] = "";
			} else {
				facName[i] = (String) GlobalVar.getInstance().getFacList().get(i).get("VENDOR_BOSS");
				facPhone[i] = (String) GlobalVar.getInstance().getFacList().get(i).get("COM_PHONE_NUM");
				facUnit[i] = (String) GlobalVar.getInstance().getFacList().get(i).get("COMPANY_ID");
			}
		}

		// addActionItem gives each item an id equal to its index, so the position handed to
		// onItemClick indexes these arrays directly.
		contractorAction = new QuickAction(this, 1, 200, 150, "請挑選工地主任");
		this.addActionItem(contractorAction, facName);
		contractorAction.setOnActionItemClickListener(this);
	}

	/**
	 * 初始化行政區
	 */
	private void putDist() {
		// No extra slot here: an empty district list gives an empty popover.
		int p = GlobalVar.getInstance().getDistList().size() == 0 ? 0 : GlobalVar.getInstance().getDistList().size();
		distName = new String[p];
		distId = new String[p];
		for (int i = 0, j = distName.length; i < j; i++) {
			distName[i] = (String) GlobalVar.getInstance().getDistList().get(i).get("DISTNAME");
			distId[i] = (String) GlobalVar.getInstance().getDistList().get(i).get("DISTNO");
		}

		distAction = new QuickAction(this, 1, 200, 150, "請挑選行政區");
		this.addActionItem(distAction, distName);
		distAction.setOnActionItemClickListener(this);
	}

	/**
	 * 初始化搶修原因
	 */
	private void putReason() {

		// Uses the List overload of addActionItem, which reads each entry's "REASON" value.
		reasonAction = new QuickAction(this, 1, 200, 150, "請挑選搶修原因");
		this.addActionItem(reasonAction, GlobalVar.getInstance().getEmergencyReasonList());
		reasonAction.setOnActionItemClickListener(this);
	}

	/**
	 * 初始化道路
	 */
	private void putRoadID() {
		// Built afresh after each road fetch; until the first fetch RoadIDAction is null, and
		// onClick checks for that before showing it.
		RoadIDAction  = new QuickAction(this, 1, 250, 200, "請挑選市養道路");
		this.addActionItem(RoadIDAction, roadName);
		RoadIDAction.setOnActionItemClickListener(this);
	}

	/**
	 * Handles clicks in two passes: a switch on view id for buttons and pickers, then identity
	 * checks for the district, reason and road fields.
	 */
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);

		Intent intent;
		switch (v.getId()) {
			case R.id.emergencyBack:
				// Asks before leaving because the form data is not kept; only "是" goes back.
				new AlertDialog.Builder(this)
						.setTitle("申報單尚未傳送")
						.setMessage(
								"填寫的申報單資料尚未傳送至後端伺服主機， " +
										"你確定不傳送直接離開?")
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										onBackPressed();
										overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
									}
								}).show();
				break;
			case R.id.emergencyWorkStart:
				// Opens at the screen's creation date held in c, not at any date already chosen.
				final int mYear1 = c.get(Calendar.YEAR);
				final int mMonth1 = c.get(Calendar.MONTH);
				final int mDay1 = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								emergencyWorkStart.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/" + TimeFormat.checkDigit(dayOfMonth));
							}
						}, mYear1, mMonth1, mDay1);


				// 259200000 ms is 72 hours, so the latest date offered is three days from now; no
				// earliest date is set.
				Long maxdate = new Date().getTime()+ 259200000 ;
				dialog.getDatePicker().setMaxDate(maxdate);
				dialog.show();
				break;
			case R.id.emergencyWorkEnd:
				final int mYear = c.get(Calendar.YEAR);
				final int mMonth = c.get(Calendar.MONTH);
				final int mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog endDate = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						emergencyWorkEnd.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/" + TimeFormat.checkDigit(dayOfMonth));
					}
				}, mYear, mMonth, mDay);

				// Same three-day limit as the start date picker.
				endDate.getDatePicker().setMaxDate(new Date().getTime()+259200000);
				endDate.show();
				break;
			case R.id.emergencyMap:
				// The map screen is offered only once a latitude is known; otherwise the user is
				// told to type the place.
				if (!GlobalVar.getInstance().getLatNow().equals("") ) {
					intent = new Intent(this, EmergencyMapActivity.class);
					startActivityForResult(intent, goToEmergencyMap);
				} else {
					ShareTool.alertMessage(this, "位置座標驗證錯誤", "無法取得目前GPS座標， " +
							"請自行輸入地點");
				}
				break;
			case R.id.emergencyContractor_C:
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				contractorAction.show(emergencyContractor_C);
				break;
			case R.id.emergencySend:
				// Validation decides whether a send, an address lookup or an alert follows.
				emergencyCaseReportCheck();
				break;
			case R.id.emergencyImgDetail:
				intent = new Intent(this, EmergencyCaseImgActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}

		if(v == emergencyDist){
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Input type is set to TYPE_NULL again before showing the popover so the keyboard
			// stays off.
			emergencyDist.setInputType(InputType.TYPE_NULL);
			distAction.show(emergencyDist);
		}else if (v == emergencyReason){
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			emergencyReason.setInputType(InputType.TYPE_NULL);
			reasonAction.show(emergencyReason);
		}else if(v == emergencyRoadID){
			// Roads are fetched per district, so the road popover is shown only after a district
			// is picked.
			if(!editTextIsEmpty(emergencyDist)) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				emergencyRoadID.setInputType(InputType.TYPE_NULL);
				if (RoadIDAction != null) {
					RoadIDAction.show(emergencyRoadID);
				}
			}
			else {
				ShareTool.alertMessage(this, "資料驗證錯誤", "請先挑選行政區。");
			}
		}
	}

	/**
	 * Fills fields from the popover that raised the event; pos is the item index, given as the id
	 * in addActionItem.
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if (source == contractorAction) {
			contractorAction.setActionItemSelected(pos);
			emergencyContractor_C.setText(facName[pos]);
			// The contractor's company id and phone fill their fields; for "其他" both are empty
			// strings.
			emergencyOverman.setText(facUnit[pos]);
			emergencyContractorPhone.setText(facPhone[pos]);

			// Choosing "其他" shows the free-text contractor row and lets it take focus; any other
			// choice hides and clears it.
			if (emergencyContractor_C.getText().toString().equals("其他")) {
				emergencyContractor_O2.setVisibility(View.VISIBLE);
				emergencyContractor_O.setFocusable(true);
				emergencyContractor_O.setFocusableInTouchMode(true);
			} else {
				setContratorEmpty();
			}
		} else if(source == distAction){
			distAction.setActionItemSelected(pos);
			emergencyDist.setText(distName[pos]);

			// A road fetch starts only when the district changes; the road text is cleared first
			// because the old road list belongs to the previous district. afterRun() dismisses the
			// progress dialog.
			if(numOfDist != pos) {
				emergencyRoadID.setText("");
				numOfDist = pos;
				threadAction = getRoadID;
				dialog = ProgressDialog.show(this, "資料讀取中", "請稍候...");
				new ThreadWork(this).excute();
			}
		}else if(source == reasonAction){
			reasonAction.setActionItemSelected(pos);
			// Reads the text from the same list the popover was built from, so pos lines up.
			emergencyReason.setText(GlobalVar.getInstance().getEmergencyReasonList().get(pos).get("REASON").toString());
		}else if(source == RoadIDAction){
			RoadIDAction.setActionItemSelected(pos);
			emergencyRoadID.setText(roadName[pos]);
			numOfRoadID = pos;
		}
	}

	/**
	 * Whitespace-only text counts as empty because of the trim.
	 */
	private boolean editTextIsEmpty(EditText etText) {
		return etText.getText().toString().trim().length() == 0;
	}

	/**
	 * Checks the form in three stages: required fields and at least one photo, then the two "其他"
	 * rules, then the presence of coordinates. Any failure shows an alert and sends nothing.
	 */
	private void emergencyCaseReportCheck() {
		boolean dataTure = false;
		List<HashMap<String, Object>> picInfo = GlobalVar.getInstance().getEmergencyImgList();

		// Every field except the civil number and the unit's own number must be filled, one time
		// slot checked, and at least one photo taken.
		if (!editTextIsEmpty(emergencyPerson) &&
				!editTextIsEmpty(emergencyPersonPhone)&&
				!editTextIsEmpty(emergencyPersonFax)&&
				!editTextIsEmpty(emergencyDist)&&
				!editTextIsEmpty(emergencyLocation)&&
				!ShareTool.editTextIsEmpty(emergencyReason)&&
				!editTextIsEmpty(emergencyDigL)&&
				!editTextIsEmpty(emergencyDigW)&&
				!editTextIsEmpty(emergencyDigD)&&
				!emergencyWorkStart.getText().toString().equals("") &&
				!emergencyWorkEnd.getText().toString().equals("") &&
				(emergencyDayMorning.isChecked() || emergencyDayNight.isChecked() || emergencyDayOther.isChecked()) &&
				!emergencyContractor_C.getText().toString().equals("") &&
				!editTextIsEmpty(emergencyOverman)&&
				!editTextIsEmpty(emergencyContractorPhone) &&
		 		picInfo != null && picInfo.size() > 0)
		{

			dataTure = true;

			// With "其他" as contractor the free-text name becomes required.
			if(emergencyContractor_C.getText().toString().equals("其他"))
			{
				if(editTextIsEmpty(emergencyContractor_O)) {
					dataTure = false;
					ShareTool.alertMessage(this, "承包廠商檢核錯誤",
							"承包廠商選擇'其他'時，你必須輸入廠商名稱");

				}
			}
			// With the other time slot checked, its memo becomes required.
			if(emergencyDayOther.isChecked()&&
				editTextIsEmpty(emergencyDayOtherMemo)){
				dataTure = false;
				ShareTool.alertMessage(this, "預計施工時間錯誤",
						"預計施工時間選擇'其他'時，你必須輸入預計施工時間");
			}

		} else {

			ShareTool.alertMessage(this, "資料驗證錯誤",
					"除了[民眾受理編號]和[申挖單位內部編號]以外其他皆為必填, 照片至少拍攝一張");

		}

		// Without coordinates the send is held back and the typed address is looked up instead;
		// afterRun() stores the found coordinates and calls this method again, so the send happens
		// on that second pass.
		if(dataTure && (GlobalVar.getInstance().getLatNow() == null || "".equals(GlobalVar.getInstance().getLatNow()))){
			dataTure = false;
			threadAction = locationToAddr;
			dialog = ProgressDialog.show(this, "經緯度獲取中", "請稍候...");
			new ThreadWork(this).excute();
		}

		// Uses the road index from onItemClick whenever the road field has text.
		if(!editTextIsEmpty(emergencyRoadID)){
			sendRoadID = roadID[numOfRoadID];
		}else{
			sendRoadID = "";
		}

		if (dataTure ) {
			threadAction = sendReport;
			dialog = ProgressDialog.show(this, "資料傳送中", "請稍候...");
			new ThreadWork(this).excute();
		}
	}

	/**
	 * Builds the upload URL from the IPgis string resource, then does the network or lookup work
	 * for the current threadAction and leaves its results in fields for afterRun().
	 */
	public void run() {
		String ip = getResources().getString(R.string.IPgis);
		String url = ip + "/tccgraAppWebServices/uploadEmergency2.aspx";

		if (threadAction == sendReport) {
			try {
				httpPostUtil = new HttpPostUtil(url);
				// Three values are also kept in saveBean for a deferred upload through setBean().
				saveBean.put("from_1", emergencyCivil.getText().toString());
				saveBean.put("from_2", TimeFormat.getTime());
				saveBean.put("from_3", emergencyLocation.getText()
						.toString());

				// Current time in milliseconds, sent as text under "date".
				httpPostUtil.addTextParameter("date", (new Date().getTime()) + "");
				httpPostUtil.addTextParameter("app_peonum", emergencyCivil.getText().toString());
				httpPostUtil.addTextParameter("app_time", TimeFormat.getTime());
				httpPostUtil.addTextParameter("unit_no", GlobalVar.getInstance().getUnitId());
				httpPostUtil.addTextParameter("app_finno", emergencyUnitNumber.getText().toString());
				// numOfDist was set when the district was picked from the popover.
				httpPostUtil.addTextParameter("app_area",distId[numOfDist]);
				httpPostUtil.addTextParameter("roadID", sendRoadID);
				httpPostUtil.addTextParameter("app_route", emergencyLocation.getText().toString());

				httpPostUtil.addTextParameter("repair_reason", emergencyReason.getText().toString());
				httpPostUtil.addTextParameter("prj_s_date", TimeFormat.replaceString(emergencyWorkStart.getText().toString()));
				httpPostUtil.addTextParameter("prj_e_date", TimeFormat.replaceString(emergencyWorkEnd.getText().toString()));

				// Sends 0, 1 or 2 for the checked time slot; onCheckedChanged lets only one stay
				// checked, and validation requires one.
				if(emergencyDayMorning.isChecked()) {
					httpPostUtil.addTextParameter("work_time", "0");
				}else if(emergencyDayNight.isChecked()){
					httpPostUtil.addTextParameter("work_time", "1");
				}else if(emergencyDayOther.isChecked()){
					httpPostUtil.addTextParameter("work_time", "2");
				}

				httpPostUtil.addTextParameter("other_time",emergencyDayOtherMemo.getText().toString());
				httpPostUtil.addTextParameter("a_long", emergencyDigL.getText().toString());
				httpPostUtil.addTextParameter("a_wide", emergencyDigW.getText().toString());
				httpPostUtil.addTextParameter("a_depth", emergencyDigD.getText().toString());

				httpPostUtil.addTextParameter("sales_id", emergencyPerson.getText().toString());
				httpPostUtil.addTextParameter("phone_num", emergencyPersonPhone.getText().toString());
				httpPostUtil.addTextParameter("tax_num", emergencyPersonFax.getText().toString());

				// With "其他" the typed contractor name is sent in place of the popover text.
				if (emergencyContractor_C.getText().toString().equals("其他")) {
					httpPostUtil.addTextParameter("vendor_boss", emergencyContractor_O.getText().toString());
				} else {
					httpPostUtil.addTextParameter("vendor_boss", emergencyContractor_C.getText().toString());
				}

				httpPostUtil.addTextParameter("company_id",emergencyOverman.getText().toString());
				httpPostUtil.addTextParameter("com_phone_num", emergencyContractorPhone.getText().toString());

				httpPostUtil.addTextParameter("user_lat", GlobalVar.getInstance().getLatNow());
				httpPostUtil.addTextParameter("user_lng", GlobalVar.getInstance().getLngNow());

				// Photos are attached before send(), and the reply text is parsed as JSON for
				// afterRun().
				combinePhotoInfo(httpPostUtil);
				resultString = httpPostUtil.send();

				InputStream is = new ByteArrayInputStream(resultString.getBytes());
				jsonObject = JsonTool.toJsonObject(is);
			} catch (Exception e) {
				Log.e("~!!~", " run ex1 : "+resultString);
				Log.e("~!!~", " run ex2 : "+e.toString());
				// An empty result makes afterRun() offer a retry or a deferred upload.
				resultString = "";
				e.printStackTrace();
			}

		} else if (threadAction == getLocation) {
			// Turns the GPS coordinates into an address for the location field.
			addressFromLocation = ShareTool.getAddressFrom(GlobalVar.getInstance().getLatNow(), GlobalVar.getInstance().getLngNow());
		} else if (threadAction == backFromMap) {
			addressFromLocation = ShareTool.getAddressFrom(GlobalVar.getInstance().getLatNow(), GlobalVar.getInstance().getLngNow());
		} else if(threadAction == locationToAddr){
			// Looks up coordinates for the typed address; afterRun() expects "lat,lng" or an empty
			// string.
			sendLocation = ShareTool.getLatLongFromGivenAddress(emergencyLocation.getText().toString());
		} else if(threadAction == getRoadID){
			// Cleared first so a failed fetch leaves null and afterRun() skips building the road
			// list.
			jsonObject = null;
			try {

				url = ip + "/tccgraAppWebServices/getRoadID.aspx";
				// The district name is URL-encoded as UTF-8 because it goes into the query string.
				url += "?distName=" + URLEncoder.encode(distName[numOfDist],
						"UTF-8");
				String json = TransportFactory.getInstance().transport(url);
				jsonObject = JsonTool.toJsonObject(json);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, " threadAction == getRoadID run ex : " + e.toString());
			}
		}
	}

	/**
	 * Dismisses any progress dialog, then acts on run()'s results for the same threadAction; the
	 * finally block resets threadAction and addressFromLocation whether or not an exception
	 * occurred.
	 */
	@SuppressWarnings("deprecation")
	public void afterRun() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		try {
			if (threadAction == sendReport) {

				// Success means a non-empty reply whose "result" is "1"; the phone and fax numbers
				// are then saved so initAuto() can prefill them next time.
				if (!resultString.equals("") && jsonObject.getString("result").equals("1")) {
					SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
					settings.edit().putString("emergencyPersonPhone", emergencyPersonPhone.getText().toString()).commit();
					settings.edit().putString("emergencyPersonFax",emergencyPersonFax.getText().toString()).commit();

					new AlertDialog.Builder(this).setTitle("申報單傳送成功").setMessage("搶修申報單已成功傳送").setCancelable(false)
							.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The photo list is cleared only after the user confirms, then
									// the screen closes.
									GlobalVar.getInstance().setEmergencyImgList(null);
									onBackPressed();
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								}
							}).show();
				} else {
					reUploadDialog();
				}

			} else if (threadAction == getLocation) {
				// An auto-found address fills the field only if it is still empty, so text typed
				// during the lookup is kept.
				if (!addressFromLocation.equals("0") && editTextIsEmpty(emergencyLocation)) {
					emergencyLocation.setText(addressFromLocation);
				}
			} else if (threadAction == backFromMap) {
				// A point picked on the map replaces whatever address is in the field.
				if (!addressFromLocation.equals("0")) {
					emergencyLocation.setText(addressFromLocation);
				} else {
					ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或GOOGLE伺服器沒有回應， " +
							"無法取得你的地點");
				}
			} else if(threadAction == locationToAddr){
				// An empty lookup result means the address was not found; a "lat,lng" result is
				// checked against a fixed latitude and longitude box. For example "24.15,120.68"
				// lies inside it, is stored in GlobalVar, and emergencyCaseReportCheck() runs
				// again to send.
				if(sendLocation.equals("")){
					ShareTool.alertMessage(this, "位置檢核錯誤", "你輸入的位置無法取得座標");
				}else if (sendLocation.contains(",")){
					String[] loc = sendLocation.split(",");
					if(Double.parseDouble(loc[0])>24.447150 ||
							Double.parseDouble(loc[0])<23.997544 ||
							Double.parseDouble(loc[1])>121.453056 ||
							Double.parseDouble(loc[1])<120.460854){
						ShareTool.alertMessage(this, "位置檢核錯誤", "你輸入的位置不在台中市境內");
					}else{
						GlobalVar.getInstance().setLatNow(loc[0]);
						GlobalVar.getInstance().setLngNow(loc[1]);
						emergencyCaseReportCheck();
					}
				}
			}else if(threadAction == getRoadID){
				// On result "1" the road names and ids are copied into parallel arrays, with
				// length 0 when the list is null or empty, and the road popover is rebuilt from
				// them.
				if(jsonObject != null && jsonObject.getString("result").equals("1")){
					roadIDList = JsonTool.convertJSONArrayToList(jsonObject.getJSONArray("roadIDList"), 0);
					int p = (roadIDList == null || roadIDList.size() <= 0)?0:roadIDList.size();
					roadName = new String[p];
					roadID = new String[p];
					for(int i=0;i<p;i++){
						roadName[i] = roadIDList.get(i).get("RDNAME").toString();
						roadID[i] = roadIDList.get(i).get("ROADID").toString();
					}
					putRoadID();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("~!!~", " afterrun ex : "+e.toString());
		} finally {
			threadAction = noAction;
			addressFromLocation = "";
		}

	}

	/**
	 * "再試一次" reruns the sendReport job, and run() builds a new request from the current form;
	 * "稍後補傳" stores the request with setBean() and shows the completion dialog.
	 */
	private void reUploadDialog(){

		String tittle = "通報單傳送失敗" ;
		String content_T = "尚未連接網路或後端伺服主機忙碌中，目前無法傳送";

		new AlertDialog.Builder(this)
				.setTitle(tittle)
				.setMessage(content_T)
				.setCancelable(false)
				.setPositiveButton("再試一次", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						threadAction = sendReport;
						EmergencyCaseActivity.this.dialog = ProgressDialog.show(EmergencyCaseActivity.this, "資料傳送中",	"請稍候...");
						new ThreadWork(EmergencyCaseActivity.this).excute();
					}
				})
				.setCancelable(false)
				.setNegativeButton("稍後補傳", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setBean();
						showCompliteDialog();
					}
				} ).show();
	}

	/**
	 * 儲存稍後補傳的資料
	 */
	private void setBean() {

		// GlobalVar.setBean combines the request and saveBean under RECORDS_TYPE[5]; the file key
		// joins the bean's records_type and uploadTime, so entries with different upload times do
		// not share a key.
		HashMap<String, Object> uploadBean = GlobalVar.setBean(this, httpPostUtil, saveBean, GlobalVar.RECORDS_TYPE[5]);
		String key =  "reUpload_" + uploadBean.get("records_type").toString() + "_" + uploadBean.get("uploadTime").toString();
		GlobalVar.writeFiles(this, key,uploadBean,"UPD");
	}


	private void showCompliteDialog(){
		// Shown after a deferred save; its only button leaves the screen.
		String tittle = getResources().getString(R.string.upload_complite_tittle) ;
		String content_T = getResources().getString(R.string.upload_complite_content) ;

		new AlertDialog.Builder(this)
				.setTitle(tittle)
				.setMessage(content_T)
				.setCancelable(false)
				.setNegativeButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
						overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
				} ).show();
	}

	public void addActionItem(QuickAction quickAction, String[] facName2) {
		// Each item's id is its array index, which onItemClick relies on to index the parallel
		// arrays.
		ActionItem nextItem = null;
		for (int i = 0; i < facName2.length; i++) {
			nextItem = new ActionItem(i, facName2[i]);
			quickAction.addActionItem(nextItem);
		}
	}

	public void addActionItem(QuickAction quickAction, List<HashMap<String, Object>> reasonList) {
		// Same id rule as the array overload; each entry must have a "REASON" value.
		ActionItem nextItem = null;
		for (int i = 0; i < reasonList.size(); i++) {
			nextItem = new ActionItem(i, reasonList.get(i).get("REASON")
					.toString());
			quickAction.addActionItem(nextItem);
		}
	}

	/**
	 * Only fixes timed later than 500 ms before now are accepted. The coordinates are written with
	 * eight decimals and US symbols so the separator is a dot, for example 24.1234 becomes
	 * "24.12340000". After the first accepted fix both listeners are removed.
	 */
	private class GpsInfo implements	LocationListener {
		@Override
		public void onProviderDisabled(String provider) {
			Log.e("bg", "GpsInfo-onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("bg", "GpsInfo-onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("bg", "GpsInfo-onStatusChanged");
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null && location.getTime() > new Date().getTime()-500) {

				GlobalVar.getInstance().setLatNow(
						String.valueOf(new DecimalFormat(".00000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
				GlobalVar.getInstance().setLngNow(
						String.valueOf(new DecimalFormat(".00000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
				stopLocationListener();

			}
		}

	}

	/**
	 * Same handling as GpsInfo for fixes from the network provider.
	 */
	private class NetInfo implements LocationListener {
		@Override
		public void onProviderDisabled(String provider) {
			Log.e("bg", "NetInfo-onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("bg", "NetInfo-onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("bg", "NetInfo-onStatusChanged");
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null && location.getTime() > new Date().getTime()-500) {

				GlobalVar.getInstance().setLatNow(
						String.valueOf(new DecimalFormat(".00000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
				GlobalVar.getInstance().setLngNow(
						String.valueOf(new DecimalFormat(".00000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
				stopLocationListener();

			}
		}
	}

	private void stopLocationListener() {
		// Both listeners are created in getLocation() after lm, so a non-null listener means lm is
		// set.
		if (locationWifiListener != null) {
			lm.removeUpdates(locationWifiListener);
		}
		if (locationGpsListener != null) {
			lm.removeUpdates(locationGpsListener);
		}
	}

	/**
	 * The map screen returns "lat" and "lng" extras; a non-empty latitude is stored and a reverse
	 * lookup fills the location field through the backFromMap branch.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == goToEmergencyMap) {
			if (!data.getExtras().getString("lat").equals("")) {
				GlobalVar.getInstance().setLatNow(data.getExtras().getString("lat") );
				GlobalVar.getInstance().setLngNow(data.getExtras().getString("lng") );
				threadAction = backFromMap;
				dialog = ProgressDialog.show(this, "位置獲取中", "請稍候...");
				new ThreadWork(this).excute();
			}
		}

	}

	/**
	 * On each touch down outside the focused EditText the keyboard is hidden; the event is still
	 * passed on, so the touched view gets its click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	private  boolean isShouldHideInput(View v, MotionEvent event) {
		// The bounds checks are strict, so a touch exactly on an edge counts as outside; a field
		// at left 10 with width 100 keeps the keyboard only for x from 11 to 109. Views that are
		// not EditText never hide the keyboard here.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	// 获取InputMethodManager，隐藏软键盘
	private  void hideSoftInput(IBinder token) {
		// A null window token is skipped.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Makes the three time checkboxes act like radio buttons: checking one unchecks the others,
	 * and those setChecked(false) calls come back here with isChecked false and are ignored.
	 * Morning and night also clear and lock the memo; "other" unlocks it.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (buttonView == emergencyDayMorning) {
				emergencyDayMorning.setChecked(isChecked);
				emergencyDayNight.setChecked(!isChecked);
				emergencyDayOther.setChecked(!isChecked);
				setDayOtherMemoEmpty();
			} else if (buttonView == emergencyDayNight) {
				emergencyDayNight.setChecked(isChecked);
				emergencyDayMorning.setChecked(!isChecked);
				emergencyDayOther.setChecked(!isChecked);
				setDayOtherMemoEmpty();
			} else if (buttonView == emergencyDayOther) {
				emergencyDayOtherMemo.setFocusable(true);
				emergencyDayOtherMemo.setFocusableInTouchMode(true);
				emergencyDayOther.setChecked(isChecked);
				emergencyDayNight.setChecked(!isChecked);
				emergencyDayMorning.setChecked(!isChecked);
			}
		}
	}

	/**
	 * Clears the memo and stops it from taking focus, so it is filled only while the other time
	 * slot is checked.
	 */
	private void setDayOtherMemoEmpty() {
		emergencyDayOtherMemo.setText("");
		emergencyDayOtherMemo.setFocusable(false);
		emergencyDayOtherMemo.setFocusableInTouchMode(false);
	}

	private void setContratorEmpty() {
		// Clears the free-text contractor name and hides its row until "其他" is chosen again.
		emergencyContractor_O.setText("");
		emergencyContractor_O2.setVisibility(View.GONE);
		emergencyContractor_O.setFocusable(false);
		emergencyContractor_O.setFocusableInTouchMode(false);
	}

	/**
	 * Stops location updates while the screen is not in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (locationWifiListener != null) {
			lm.removeUpdates(locationWifiListener);
		}
		if (locationGpsListener != null) {
			lm.removeUpdates(locationGpsListener);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the photo count label on return from the photo screen, showing "明細..." when
		// there are none.
		int imageNum = ShareTool
				.folderImgNum(GlobalVar.getInstance().getEmergencyImgList());
		if (imageNum > 0) {
			emergencyImgDetail.setText(imageNum + "張");
		} else {
			emergencyImgDetail.setText("明細...");
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Registers both listeners again with the same settings getLocation() uses, after the same
		// permission check.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				locationGpsListener);
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				locationWifiListener);
	}

	/**
	 * Reads each photo's file path from its "Img" value, re-encodes it as JPEG at quality 100, and
	 * attaches the bytes as PHOTO0, PHOTO1 and so on, in list order.
	 */
	private void combinePhotoInfo(HttpPostUtil httpPostUtil) {
		List<HashMap<String, Object>> picInfo = GlobalVar.getInstance()
				.getEmergencyImgList();

		if (picInfo != null) {
			for (int j = 0; j < picInfo.size(); j++) {

				Bitmap bitmap = BitmapFactory.decodeFile((String) picInfo.get(j).get(
						"Img"));
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream); // 作壓縮的動作
				byte[] byteArray = stream.toByteArray();
				String photoName = "PHOTO" + j;
				httpPostUtil.addFileParameter(photoName, byteArray);
			}
		}
	}

}
