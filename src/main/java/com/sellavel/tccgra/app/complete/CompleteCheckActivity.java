/*
 * Collects a completion inspection record for one entry of GlobalVar's apply list and uploads it
 * together with the photos held in GlobalVar's five photo lists. onCreate binds the views and,
 * when that list exists, fills the header through initAuto and the editable dug-area rows through
 * refreshList. Clicks go to onClick, and every checkbox change goes to onCheckedChanged, which
 * keeps each yes/no pair exclusive, opens the defect lists and keeps the overall pass, fail and
 * unjudge boxes in step with the four items. Send runs completeReportCheck, then starts ThreadWork
 * with this activity as its ThreadAdapter: run builds and posts the request from checkBoxs,
 * itemChoice, raList and the text fields, and afterRun handles success, a partial photo upload, a
 * retry or saving for later.
 */
package com.sellavel.tccgra.app.complete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;
import ezek.ui.ClearableEditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteCheckActivity extends Activity implements View.OnClickListener, ThreadAdapter, CompoundButton.OnCheckedChangeListener{
	private Button completeBack, completeSend;
	private TextView completeImgDetail, completeApplyUnit, completeDigLocation, completeApplyNumber, 
							completeAddmitNumber, completeWorkEndDay, completeDispatchingDay, completeCheckDay, completeFixDay, 
							completeCheckUnit, completeCheckMan,completeCheckType,
							completeItemTwo,completeItemThree,completeItemFour, completeItemFive, completeItemSix, 
							completeDispatchingNo,supplyUnityWorkType;
	private EditText completeMemoOne, completeMemoTwo, completeMemoThree, completeMemoFour,completeMemoFive, completeCheckRemark, completeRecheckCount;
	private Calendar c;
	private Dialog fixDayDialog;
	private CheckBox checkOne_yes, checkOne_no, checkTwo_yes, checkTwo_no, checkThree_yes, checkThree_no, checkFour_yes, checkFour_no,
							checkFive_yes, checkFive_no, checkFiveUnjudge;
	/**
	 * Key/value pairs from_1 to from_3 that setBean hands to GlobalVar.setBean when a failed
	 * upload is kept for later.
	 */
	private HashMap<String, Object> saveBean = new HashMap<String, Object>();
	private ProgressDialog dialog;
	private Map bean;
	private JSONObject jsonObject;
	private String resultString;
	private HttpPostUtil conn;
	private LinearLayout  completeRecheckCountLL;
	private ListView completeCheckAreaList;
	private LinearLayout completeCheckAreaListBlock;
	/**
	 * One map per dug area, taken from the entry's "ralist" JSON. The row adapter writes edited
	 * LENGTH, WIDTH, DEEP and AREA back into these maps, and combineArea reads them when sending.
	 */
	private List<HashMap<String,Object>> raList = null;
	/**
	 * Index chosen in the check-type dialog and sent as CHECK_TYPE; the value 1 also reveals the
	 * recheck-count row.
	 */
	private int checkType = 0;
	/**
	 * Parsed from WORKTYPE only when U_DIGNO_PRE is non-empty; otherwise it stays 0 and is sent as
	 * "0".
	 */
	private int workType;
	private String[] tmp_type1, tmp_type2,tmp_type3,smoothTypeAry,signTypeAry,passTypeAry,checkRemarkAry;
	/**
	 * Resource ids in the same order as checkBoxs. Pairs 0/1, 2/3, 4/5 and 6/7 are the yes/no
	 * boxes of four items, and 8, 9 and 10 are overall pass, fail and unjudge.
	 */
	private int[] checkBoxId={R.id.checkOne_yes, R.id.checkOne_no, R.id.checkTwo_yes, R.id.checkTwo_no, R.id.checkThree_yes, R.id.checkThree_no, R.id.checkFour_yes, R.id.checkFour_no,
			 R.id.checkFive_yes, R.id.checkFive_no, R.id.checkFive_unjudge};
	/**
	 * Built while the CheckBox fields are still null, so every slot starts empty and onCreate
	 * fills it from checkBoxId. The named CheckBox fields other than checkFiveUnjudge are never
	 * assigned; all logic goes through the array indexes.
	 */
	private CheckBox[] checkBoxs={checkOne_yes, checkOne_no, checkTwo_yes, checkTwo_no, checkThree_yes, checkThree_no, checkFour_yes, checkFour_no,
			checkFive_yes, checkFive_no, checkFiveUnjudge};
	/**
	 * Five option lists: 0 is the three defect arrays joined in order, 1 is smoothType, 2
	 * signType, 3 passType and 4 checkRemark.
	 */
	private String[][] itemName;
	/**
	 * Parallel to itemName; each flag marks one option as chosen. The multi-choice dialog edits
	 * these flags, and run encodes them as '1'/'0' strings.
	 */
	private boolean[][] itemChoice;
	private int choiceType=0;
	private String u_digno_pre = "";
	private static final int PIC_TYPE_ACWORK=1;
	private static final int PIC_TYPE_REPAIR=2;
	private List<HashMap<String,Object>> allList;
	/**
	 * Position of the edited entry in allList, read from the "itemId" extra with 0 as the default.
	 */
	private int id;
	private View alert_view;
	private final String TAG = "~ezekYao~";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_check);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		
		// The date picker opens on the date taken once here, when the screen is created.
		c = Calendar.getInstance();
		fixDayDialog = new DatePickerDialog(
				CompleteCheckActivity.this, 
				new DatePickerDialog.OnDateSetListener() {
					
					// The month arrives zero-based, hence month + 1. With its slashes removed,
					// this text is what run sends as PREPARE_OTH_CHECK_DATE.
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
						// shown as ROC (Minguo) year
						completeFixDay.setText((year - 1911) + "/" 
								+ TimeFormat.checkDigit(month + 1) + "/" +  
								TimeFormat.checkDigit(dayOfMonth));
					}
					
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), 
					c.get(Calendar.DAY_OF_MONTH));
		
		completeBack = (Button)findViewById(R.id.completeBack);
		completeSend = (Button)findViewById(R.id.completeSend);
		completeImgDetail = (TextView)findViewById(R.id.completeImgDetail);
		completeApplyUnit = (TextView)findViewById(R.id.completeApplyUnit);
		completeDigLocation = (TextView)findViewById(R.id.completeDigLocation);
		completeApplyNumber = (TextView)findViewById(R.id.completeApplyNumber);
		completeAddmitNumber = (TextView)findViewById(R.id.completeAddmitNumber);
		completeWorkEndDay = (TextView)findViewById(R.id.completeWorkEndDay);
		completeDispatchingDay = (TextView)findViewById(R.id.completeDispatchingDay);
		completeCheckDay = (TextView)findViewById(R.id.completeCheckDay);
		completeFixDay = (TextView)findViewById(R.id.completeFixDay);
		completeCheckUnit = (TextView)findViewById(R.id.completeCheckUnit);
		completeCheckMan = (TextView)findViewById(R.id.completeCheckMan);
		completeItemTwo = (TextView)findViewById(R.id.completeItemTwo);
		completeItemThree = (TextView)findViewById(R.id.completeItemThree);
		completeItemFour = (TextView)findViewById(R.id.completeItemFour);
		completeItemFive = (TextView)findViewById(R.id.completeItemFive);
		completeItemSix = (TextView)findViewById(R.id.completeItemSix);
		completeCheckType  = (TextView)findViewById(R.id.completeCheckType);
		
		completeMemoOne = (EditText)findViewById(R.id.completeMemoOne);
		completeMemoTwo = (EditText)findViewById(R.id.completeMemoTwo);
		completeMemoThree = (EditText)findViewById(R.id.completeMemoThree);
		completeMemoFour = (EditText)findViewById(R.id.completeMemoFour);
		completeMemoFive = (EditText)findViewById(R.id.completeMemoFive);
		completeCheckRemark = (EditText)findViewById(R.id.completeCheckRemark);
		completeRecheckCount = (EditText)findViewById(R.id.completeRecheckCount);
		
		completeRecheckCountLL = (LinearLayout)findViewById(R.id.completeRecheckCountLL);
		completeDispatchingNo = (TextView)findViewById(R.id.completeDispatchingNo);

		// Fills the array slots from checkBoxId by position, so both arrays must keep the same
		// order; every box then reports to onCheckedChanged.
		for (int i = 0; i < checkBoxs.length; i++)
			checkBoxs[i] = (CheckBox) findViewById(checkBoxId[i]);
		for (int i = 0; i < checkBoxs.length; i++)
			checkBoxs[i].setOnCheckedChangeListener(this);
		
		completeCheckAreaListBlock = (LinearLayout)findViewById(R.id.completeCheckAreaListBlock);
		completeCheckAreaList  = (ListView)findViewById(R.id.completeCheckAreaList);
		
		ImageButtonTool.setButtonFocusChanged(completeBack);
		ImageButtonTool.setButtonFocusChanged(completeSend);
		// This is the same view as checkBoxs[10], because checkBoxId[10] holds the same id;
		// registering the same listener again changes nothing.
		checkFiveUnjudge = (CheckBox)findViewById(R.id.checkFive_unjudge);
		completeImgDetail.setPaintFlags(completeImgDetail.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG); 
		checkFiveUnjudge.setOnCheckedChangeListener(this);
		completeBack.setOnClickListener(this);
		completeSend.setOnClickListener(this);
		completeFixDay.setOnClickListener(this);
		completeImgDetail.setOnClickListener(this);
		completeCheckType.setOnClickListener(this);
		completeItemFive.setOnClickListener(this);
		completeItemSix.setOnClickListener(this);
		
		// The fix day is never typed in. It is filled only by fixDayDialog and is clickable only
		// while the fail box is checked.
		completeFixDay.setInputType(InputType.TYPE_NULL); 
		supplyUnityWorkType = (TextView) findViewById(R.id.supplyUnityWorkType);
		
		// Without the shared apply list there is no entry to show, so the fields stay empty and
		// raList stays null.
		if (GlobalVar.getInstance().getAllApplyList() != null){
			allList = GlobalVar.getInstance().getAllApplyList();
			Log.e(TAG, "" + allList.toString());
			initAuto();
			refreshList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-read on every resume so the state matches GlobalVar after returning from another
		// screen.
		allList = GlobalVar.getInstance().getAllApplyList();
		// The label shows the total over the five GlobalVar photo lists; for example, lists of 2
		// and 3 photos with the rest null give "5張". With no photos the label keeps its layout
		// text.
		int num = 0;
		
		if(GlobalVar.getInstance().getCompleteCenterList() != null)num += GlobalVar.getInstance().getCompleteCenterList().size();
		if(GlobalVar.getInstance().getCompleteFlatList() != null)num += GlobalVar.getInstance().getCompleteFlatList().size();
		if(GlobalVar.getInstance().getCompleteLackList() != null)num += GlobalVar.getInstance().getCompleteLackList().size();
		if(GlobalVar.getInstance().getCompleteLocList() != null)num += GlobalVar.getInstance().getCompleteLocList().size();
		if(GlobalVar.getInstance().getCompleteSizeList() != null)num += GlobalVar.getInstance().getCompleteSizeList().size();

		if(num > 0 ) {
			completeImgDetail.setText(num + "張");
			completeImgDetail.setPaintFlags(completeImgDetail.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG); 
		}
	}
	
	/**
	 * Fills the header fields from allList[id] and builds the option tables. It needs allList set,
	 * and the toString calls need each read key to be present.
	 */
	private void initAuto(){
		id = getIntent().getIntExtra("itemId", 0);
		completeApplyUnit.setText(allList.get(id).get("APPUNIT_NAME").toString());
		completeDigLocation.setText(ShareTool.getAddress(
				allList.get(id).get("DIST_NAME").toString(), allList.get(id).get("NBA_NAME").toString(), allList.get(id).get("APP_ROUTE").toString(), "\n", true));
		completeApplyNumber.setText(allList.get(id).get("APP_NO").toString());
		completeAddmitNumber.setText(allList.get(id).get("DIGNO").toString());
		u_digno_pre =  allList.get(id).get("U_DIGNO_PRE").toString();
		// The work type is parsed and shown only when U_DIGNO_PRE is set: 1 maps to one label and
		// any other number to the other.
		if(u_digno_pre != null && !u_digno_pre.isEmpty()){
			workType = Integer.parseInt(allList.get(id).get("WORKTYPE").toString());
			supplyUnityWorkType.setText( workType == 1? "AC管溝施工" : "AC道路銑鋪復舊");
		}
		// Dates shorter than six characters, including empty ones, show "無" instead of being
		// formatted.
		if(!allList.get(id).get("COMAPPDATE").toString().equals("") && allList.get(id).get("COMAPPDATE").toString().length()>=6)
			completeWorkEndDay.setText(TimeFormat.dateFormatToDay(allList.get(id).get("COMAPPDATE").toString()));
		else completeWorkEndDay.setText("無");
		if(!allList.get(id).get("COMCHKDATE").toString().equals("") &&allList.get(id).get("COMCHKDATE").toString().length()>=6)
			completeDispatchingDay.setText(TimeFormat.dateFormatToDay(allList.get(id).get("COMCHKDATE").toString()));
		else completeDispatchingDay.setText("無");
		if(allList.get(id).get("CHECKLIST_NO") != null && !allList.get(id).get("CHECKLIST_NO").toString().isEmpty())
			completeDispatchingNo.setText(allList.get(id).get("CHECKLIST_NO").toString());
		
		// The check day is stamped with the current time; run later splits this text into
		// CHECK_DATE and CHECKTIME.
		completeCheckDay.setText(TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
		completeCheckUnit.setText(GlobalVar.getInstance().getUnitName());
		completeCheckMan.setText(GlobalVar.getInstance().getUserName());
	
		// Starts unclickable; onCheckedChanged enables it only while the fail box (index 9) is
		// checked.
		completeFixDay.setClickable(false);
		tmp_type1 = getResources().getStringArray(R.array.defectType);
		tmp_type2 = getResources().getStringArray(R.array.defectType2);
		tmp_type3 = getResources().getStringArray(R.array.defectType3);
		
		itemName = new String[5][];
		itemChoice = new boolean[5][];
		// Group 0 joins the three defect arrays so one dialog lists them all, and run splits the
		// flags back by the arrays' lengths. For example, lengths 3, 2 and 2 give indexes 0–2, 3–4
		// and 5–6.
		itemName[0] = new String[tmp_type1.length + tmp_type2.length + tmp_type3.length];
		int typindx=0;
		for(int i = 0 ; i < tmp_type1.length ; i++){itemName[0][typindx] = tmp_type1[i];typindx++;}
		for(int i = 0 ; i < tmp_type2.length ; i++){itemName[0][typindx] = tmp_type2[i];typindx++;}
		for(int i = 0 ; i < tmp_type3.length ; i++){itemName[0][typindx] = tmp_type3[i];typindx++;}
		itemChoice[0]= new boolean[itemName[0].length];
		smoothTypeAry = getResources().getStringArray(R.array.smoothType);
		itemName[1] = new String[smoothTypeAry.length];
		itemChoice[1]= new boolean[smoothTypeAry.length];
		for(int i = 0;i<smoothTypeAry.length;i++)	itemName[1][i] = smoothTypeAry[i];
		signTypeAry = getResources().getStringArray(R.array.signType);
		itemName[2] = new String[signTypeAry.length];
		itemChoice[2]= new boolean[signTypeAry.length];
		for(int i = 0;i<signTypeAry.length;i++)	itemName[2][i] = signTypeAry[i];
		passTypeAry = getResources().getStringArray(R.array.passType);
		itemName[3] = new String[passTypeAry.length];
		itemChoice[3]= new boolean[passTypeAry.length];
		for(int i = 0;i<passTypeAry.length;i++)	itemName[3][i] = passTypeAry[i];
		checkRemarkAry = getResources().getStringArray(R.array.checkRemark);
		itemName[4] = new String[checkRemarkAry.length];
		itemChoice[4]= new boolean[checkRemarkAry.length];
		for(int i = 0;i<checkRemarkAry.length;i++)	itemName[4][i] = checkRemarkAry[i];
	}
	
	/**
	 * Turns the entry's "ralist" JSON array into raList and shows one editable row per area. notes
	 * holds the same map objects as raList, so edits made in a row are seen by combineArea. Any
	 * failure is only logged, leaving the list empty and raList possibly still null.
	 */
	@SuppressWarnings("unchecked")
	private void refreshList() {
		try{
			JSONArray jArray = (JSONArray) allList.get(id).get("ralist");
			raList = JsonTool.convertJSONArrayToList(jArray, 0);
			String[] from = { "supplyUnityDigLoc" };
			int[] to = { R.id.supplyUnityDigLoc};
			ArrayList<HashMap<String, Object>> notes = new ArrayList<HashMap<String,Object>>();
			for(int i = 0; i < raList.size(); i++){
				HashMap<String,Object> map = raList.get(i);
				notes.add(map);
			}
			SimpleAdapter adapter = new CustomUnitContentAdapter(
					CompleteCheckActivity.this, notes,
					R.layout.list_complete_check_area_list, from, to);
			completeCheckAreaList.setAdapter(adapter);
			ShareTool.getListViewSize(completeCheckAreaList);
		}catch(Exception ex){Log.e("bg", "refreshList-ex::" + ex.toString());}
	}

	@Override
	public void onClick(View v) {
		// Routes clicks from the views registered in onCreate. The two fail-item views open groups
		// 3 and 4 of itemName.
		switch(v.getId()){
		case R.id.completeCheckType:
			showCompleteCheckType();
			break;
		case R.id.completeSend:
			completeReportCheck();
			break;
		case R.id.completeFixDay:
			fixDayDialog.show();
			break;
		case R.id.completeItemFive:
			showFailItem(3);
			break;
		case R.id.completeItemSix:
			showFailItem(4);
			break;
		case R.id.completeImgDetail:
			// Passes the admit and apply numbers currently shown on screen to the photo screen.
			Intent intent = new Intent(CompleteCheckActivity.this, CompleteFolderActivity.class);
			intent.putExtra("digno", completeAddmitNumber.getText().toString());
			intent.putExtra("appno", completeApplyNumber.getText().toString());
			startActivity(intent);
			break;
		case R.id.completeBack:
			// Leaving needs confirmation: only 是 goes back, and 否 just closes the dialog.
			new AlertDialog.Builder(CompleteCheckActivity.this) 
			.setTitle("通報單尚未傳送")
			.setMessage("填寫的通報單資料尚未傳送至後端伺服主機, 你確定不傳送直接離開?")
			.setCancelable(false)
			.setPositiveButton("是", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
					overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				} 
			}).setNegativeButton("否", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				} 
			}).show();
			break;
		}
	}

	/**
	 * Keeps the boxes consistent after each change. Each setChecked here that changes another
	 * box's state calls this listener again for that box, so one click can cascade. For example,
	 * with 0, 2, 4 and 6 checked, box 8 is set. Checking 3 then unchecks 2, whose call clears 8;
	 * because 3 is a "no", box 9 gets checked and the fix day becomes clickable.
	 */
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		if(isChecked){
			// Finds the index of the changed box; v stays 0 if the box is not in the array.
			int v=0;	
			for(int i = 0 ; i < checkBoxs.length ; i++){
				if(checkBox == checkBoxs[i]){
					v=i;
					break;
				}
			}
			// Pairs 0/1, 2/3, 4/5 and 6/7: checking one side unchecks the other. Checking a "no"
			// box (3, 5 or 7) opens the defect list for that item, and checking a "yes" box wipes
			// that list's choices and text. Item one has no list.
			if(v >= 0 && v < 2)clearCB(0, 2, v);
			else if(v >= 2 && v < 4)	{
				clearCB(2, 4, v);
				if(v == 3) showFailItem(0);
				else {
					for(int i = 0 ; i < itemName[0].length ; i++)
						itemChoice[0][i] = false;
					completeItemTwo.setText("");
				}
			}
			else if(v >= 4 && v < 6){
				clearCB(4, 6, v);
				if(v == 5) showFailItem(1);
				else {
					for(int i = 0 ; i < itemName[1].length ; i++)
						itemChoice[1][i] = false;
					completeItemThree.setText("");
				}
			}
			else if(v >= 6 && v < 8)	{
				clearCB(6, 8, v);
				if(v == 7) showFailItem(2);
				else {
					for(int i = 0 ; i < itemName[2].length ; i++)
						itemChoice[2][i] = false;
					completeItemFour.setText("");
				}
			}
			else if(v >= 8 && v < 11)	{
				// Overall boxes 8–10. Checking pass (8) checks all four "yes" boxes. Checking fail
				// (9) is refused with an alert unless some "no" box is checked, and in that case
				// list_clear stops clearCB from re-checking 9. Checking unjudge (10) unchecks and
				// locks boxes 0–7 (length − 3 = 8).
				boolean list_clear = true;
				if(v == 8){
					for(int i = 0 ; i < 8 ; i++){
						if(i%2 == 0)checkBoxs[i].setChecked(true);
					}
				}
				else if(v == 9){
					boolean YesOrNO = false;
					for(int i = 0 ; i < 8 ; i++){
						if(i%2 != 0)YesOrNO |= checkBoxs[i].isChecked();
					}
					if(!YesOrNO){
						ShareTool.alertMessage(this, "資料驗證錯誤", "沒有不合格的種類無法點選不合格");
						checkBoxs[9].setChecked(false);
						list_clear = false;
					}
				}
				else if(v == 10){
					for(int i = 0 ; i < checkBoxs.length - 3 ; i++){
						checkBoxs[i].setChecked(false);
						checkBoxs[i].setClickable(false);
					}
					completeItemTwo.setText("");
				}
				if(list_clear)clearCB(8, 11, v);
			}
			// After any check, the overall boxes follow the items: all four "yes" boxes checked
			// sets pass, and any "no" box checked sets fail.
			if(checkAllTrue()){
				checkBoxs[8].setChecked(true);
			}
			if(checkHasFail()){
				checkBoxs[9].setChecked(true);
			}
		}
		else {
			// On uncheck, boxes 0–7 become clickable again unless unjudge is still on, and pass or
			// fail is dropped once its condition no longer holds.
			if(!checkBoxs[10].isChecked()){
				for(int i = 0 ; i < checkBoxs.length - 3 ; i++){
					checkBoxs[i].setClickable(true);
				}
			}
			if(!checkAllTrue()){
				checkBoxs[8].setChecked(false);
			}
			if(!checkHasFail()){
				checkBoxs[9].setChecked(false);
			}
			// Unchecking a box that has a list (3, 5 and 7 for groups 0–2, or fail 9 for group 3)
			// clears that group's choices and text.
			if(checkBox == checkBoxs[3]){
				for(int i = 0 ; i < itemName[0].length ; i++){
					itemChoice[0][i] = false;
				}
				completeItemTwo.setText("");
			}
			else if(checkBox == checkBoxs[5]){
				for(int i = 0 ; i < itemName[1].length ; i++){
					itemChoice[1][i] = false;
				}
				completeItemThree.setText("");
			}
			else if(checkBox == checkBoxs[7]){
				for(int i = 0 ; i < itemName[2].length ; i++){
					itemChoice[2][i] = false;
				}
				completeItemFour.setText("");
			}
			else if(checkBox == checkBoxs[9]){
				for(int i = 0 ; i < itemName[3].length ; i++){
					itemChoice[3][i] = false;
				}
				completeItemFive.setText("");
			}
		}
		// Runs for both checks and unchecks. The fix day can be picked only while fail is checked
		// and is wiped otherwise, so PREPARE_OTH_CHECK_DATE is sent empty for pass or unjudge.
		if(checkBoxs[9].isChecked()){
			completeFixDay.setClickable(true);
		}else {
			completeFixDay.setClickable(false);
			completeFixDay.setText("");
		}
	}
	
	/**
	 * True only when boxes 0, 2, 4 and 6 (the "yes" boxes, the even indexes below 8) are all
	 * checked.
	 */
	private boolean checkAllTrue(){
		boolean isCheckAllTrue = true;
		for(int i = 0 ; i < 8 ; i++){
			if(i%2 == 0)isCheckAllTrue &=checkBoxs[i].isChecked();
		}
		return isCheckAllTrue;
	}
	
	/**
	 * True when any of boxes 1, 3, 5 or 7 (the "no" boxes) is checked.
	 */
	private boolean checkHasFail(){
		boolean isCheckHasFail = false;
		for(int i = 0 ; i < 8 ; i++){
			if(i%2 != 0)isCheckHasFail |=checkBoxs[i].isChecked();
		}
		return isCheckHasFail;
	}
	
	/**
	 * Unchecks indexes from l up to but not including R, then checks i, which lies in that range
	 * at every call site. For example, clearCB(2, 4, 3) unchecks 2 and 3 and ends with 3 checked.
	 */
	private void clearCB(int l,int R, int i){
		for(int j = l ; j < R ; j++){
			checkBoxs[j].setChecked(false);
		}
		checkBoxs[i].setChecked(true);
	}
	
	/**
	 * Opens the multi-choice list for group knd. arrB is the same array as itemChoice[knd], so
	 * ticks persist and preset the dialog the next time it opens. OK rebuilds the text field by
	 * joining the chosen names with ";"; for example, names A, B and C with A and C ticked give
	 * "A;C". Cancel clears every tick and, for groups 0–2, unchecks the matching "no" box.
	 */
	private void showFailItem(final int knd){
		choiceType = knd;
		final String[] arrName =itemName[knd];
		final boolean[] arrB =itemChoice[knd];
		// Index of the "no" box tied to groups 0–2. Groups 3 and 4 keep 0, which the cancel switch
		// never uses for them.
		int checkBoxsNum = 0;
		switch(knd){	case 0:checkBoxsNum = 3;break;
									case 1:checkBoxsNum = 5;break;
									case 2:checkBoxsNum = 7;break;
		}
		final int finalCheckBoxsNum = checkBoxsNum;
		new AlertDialog.Builder(CompleteCheckActivity.this) 
			.setCancelable(false)
			.setTitle("不合格項目(可複選)") 
			.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 						
					boolean hasChoice = false;	
					switch(knd){
					case 0:
						completeItemTwo.setText("");
						for(int i = 0 ; i < arrName.length ; i++){
							if(arrB[i]){
								if(!hasChoice){
									hasChoice = true;
									completeItemTwo.append(arrName[i]);
								}else completeItemTwo.append(";" + arrName[i]);
							}
						}
						break;
					case 1:
						completeItemThree.setText("");
						for(int i = 0 ; i < arrName.length ; i++){
							if(arrB[i]){
								if(!hasChoice){
									hasChoice = true;
									completeItemThree.append(arrName[i]);
								}else completeItemThree.append(";" + arrName[i]);
								}
						}
						break;
					case 2:
						completeItemFour.setText("");
						for(int i = 0 ; i < arrName.length ; i++){
							if(arrB[i]){
							if(!hasChoice){
								hasChoice = true;
								completeItemFour.append(arrName[i]);
								}else completeItemFour.append(";" + arrName[i]);
							}
						}
						break;
					case 3:
						completeItemFive.setText("");
						for(int i = 0 ; i < arrName.length ; i++){
							if(arrB[i]){
								if(!hasChoice){
									hasChoice = true;
									completeItemFive.append(arrName[i]);
								}else completeItemFive.append(";" + arrName[i]);
							}
						}
						break;
					case 4:
						completeItemSix.setText("");
						for(int i = 0 ; i < arrName.length ; i++){
							if(arrB[i]){
								if(!hasChoice){
									hasChoice = true;
									completeItemSix.append(arrName[i]);
								}else completeItemSix.append(";" + arrName[i]);
							}
						}
						break;
						}
					// An empty selection is not accepted: itemCheck shows an error and then
					// reopens this dialog.
					if(!hasChoice)itemCheck( knd, arrName, arrB);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					for(int i = 0 ; i < arrB.length ; i++) arrB[i] = false;
					switch(knd){
					case 3:completeItemFive.setText("");break;
					case 4:completeItemSix.setText("");break;
					default:
						// Unchecking the "no" box re-enters onCheckedChanged, which also clears
						// the group and may drop the fail box.
						checkBoxs[finalCheckBoxsNum].setChecked(false);break;
					}
				}	}).setMultiChoiceItems(arrName, arrB, new DialogInterface.OnMultiChoiceClickListener() {
				
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Writes straight into itemChoice, which is the same array as arrB.
					itemChoice[knd][which] = isChecked;
				}
			}).show();
	}
	
	/**
	 * Error dialog whose only button reopens showFailItem for the same group. It cannot be
	 * cancelled, so the user ends up either ticking something or cancelling the list.
	 */
	private void itemCheck(final int itm,final String[] arrName,final boolean[] arrB){
		new AlertDialog.Builder(CompleteCheckActivity.this) 
		.setTitle("項目驗證錯誤")
		.setMessage("你尚未選取任何項目")
		.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 						
						showFailItem(itm);
			}
		}).setCancelable(false).show();
		
	}
	
	/**
	 * Single-choice dialog preselected at index 0; choiceItem is a one-element array so the inner
	 * listener can update it. Only OK stores the choice in checkType: 1 shows the recheck-count
	 * row, and any other value hides it while keeping its space. Cancel leaves everything
	 * unchanged.
	 */
	private void showCompleteCheckType(){
		final int[] choiceItem = new int[]{0};
		final String[] Check_Type = getResources().getStringArray(R.array.completeCheckType);

		new AlertDialog.Builder(CompleteCheckActivity.this) 
		.setTitle("請選擇查驗類型")
		.setSingleChoiceItems(Check_Type,0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				choiceItem[0] = pos;
			}
		})
		.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				checkType = choiceItem[0];
				completeCheckType.setText(Check_Type[checkType]);
				if(checkType == 1)	completeRecheckCountLL.setVisibility(LinearLayout.VISIBLE);
				else completeRecheckCountLL.setVisibility(LinearLayout.INVISIBLE);
			}
		}).setNegativeButton("取消",null).setCancelable(false).show();
	}
	
	/**
	 * Unjudge alone is enough. Otherwise each of the five groups needs exactly one checked box,
	 * tested with XOR, which binds tighter than &&. For example, boxes 0, 2, 4, 7 and 9 pass,
	 * while 0, 2, 4 and 9 with nothing in pair 6/7 are refused. On success the progress dialog is
	 * shown and ThreadWork starts; afterRun dismisses the dialog. onClick ignores the return
	 * value.
	 */
	private boolean completeReportCheck(){
		boolean pass = false;
		if (checkBoxs[10].isChecked()) {
			pass = true;
		}else if(checkBoxs[0].isChecked() ^ checkBoxs[1].isChecked() 			
				&& 		checkBoxs[2].isChecked() ^ checkBoxs[3].isChecked()
				&& 		checkBoxs[4].isChecked() ^ checkBoxs[5].isChecked()
				&& 		checkBoxs[6].isChecked() ^ checkBoxs[7].isChecked()
				&& 		checkBoxs[8].isChecked() ^ checkBoxs[9].isChecked()){
			pass = true;
		}else {
			ShareTool.alertMessage(CompleteCheckActivity.this,
				   "資料輸入檢核錯誤", 
				   "紀錄表填寫不完整， 不允許傳送"); pass = false;
		}
		
		if(pass){
			dialog = ProgressDialog.show(this, "資料傳送中", "請稍候...");
			new ThreadWork(this).excute();
		}
		return pass;
	}	
	
	/**
	 * Builds the PHOTOINFO text and attaches each photo to cnn. It walks categories 30 to 34 (Loc,
	 * Flat, Size, Lack, Center) in that order, which is the order deleteSendedPhoto relies on.
	 * Each photo gives one record of nine comma-separated fields, and records are joined by ";".
	 * Null lists are skipped, so with no photos the result is "".
	 */
	private String combinePhotoInfo(HttpPostUtil cnn){
		List<HashMap<String,Object>> picInfo = null;
		String photoInfo = "", photoType = "", account = "";
		boolean firstPicInfo = true;
		
		for(int first = 0; first < 5; first++){
			switch(first){
			case 0:
				photoType = "30";
				picInfo = GlobalVar.getInstance().getCompleteLocList();
				break;
			case 1:
				photoType = "31";
				picInfo = GlobalVar.getInstance().getCompleteFlatList();
				break;
			case 2:
				photoType = "32";
				picInfo = GlobalVar.getInstance().getCompleteSizeList();
				break;
			case 3:
				photoType = "33";
				picInfo = GlobalVar.getInstance().getCompleteLackList();
				break;
			case 4:
				photoType = "34";
				picInfo = GlobalVar.getInstance().getCompleteCenterList();
				break;
			}

			// The account id is read from the "Preference" store and defaults to "" when absent.
			SharedPreferences getAccountValue = 
					getSharedPreferences("Preference", Context.MODE_PRIVATE);
			account = 
					getAccountValue.getString("userId_preference", "");

			if(picInfo != null){
				for(int second = 0;second < picInfo.size(); second++){
					
					// LatLng must hold two comma-separated parts; each part is trimmed below.
					String latlon[] = ((String) picInfo.get(second).get("LatLng")).split(",");
					
					if(firstPicInfo){
						firstPicInfo = false;
					}else{
						photoInfo += ";";
					}
					// Record fields in order: admit number, type, trimmed time, the two LatLng
					// parts after account, memo, file part name and ADD_NUM.
					photoInfo += completeAddmitNumber.getText().toString() + ",";
					photoInfo += photoType + ",";
					// Slashes are removed and the first seven characters kept, so "abc/de/fg hh"
					// becomes "abcdefg"; a value shorter than seven characters after removal
					// throws.
					photoInfo += ((String) picInfo.get(second).get("Time")).replace("/", "").substring(0, 7) + ",";
					photoInfo += account + ",";
					photoInfo += latlon[0].trim() + ",";
					photoInfo += latlon[1].trim() + ",";
					photoInfo += (String) picInfo.get(second).get("Memo") + ",";
					// The part name restarts at 0 for each category; for example, the second Flat
					// photo is "31_PHOTO1". The record refers to the file part added below under
					// the same name.
					photoInfo += photoType + "_PHOTO" + second + ",";
					photoInfo += picInfo.get(second).get("ADD_NUM");
				
					Bitmap bitmap = BitmapFactory.decodeFile((String) picInfo.get(second).get("Img"));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Each image is decoded and re-encoded as JPEG at quality 100 before it is
					// attached, so every uploaded photo is JPEG.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] photoB = baos.toByteArray();
	
					String photoName = photoType + "_PHOTO" + second;
					cnn.addFileParameter(photoName, photoB);
				}
			}		
		}
		return photoInfo;
	}
	
	/**
	 * Builds one HttpPostUtil request from the current form state, sends it, and parses the reply
	 * into jsonObject for afterRun.
	 */
	@Override
	public void run() {
		String IP = getResources().getString(R.string.IPgis);
		String urlpath = IP + "/tccgraAppWebServices/uploadCompleteReport2.aspx";
		try {
			conn = new HttpPostUtil(urlpath);
			conn.addTextParameter("date", "" + new Date().getTime());
			
			conn.addTextParameter("DIGNO", completeAddmitNumber.getText().toString());
			conn.addTextParameter("APPNO", completeApplyNumber.getText().toString());
			
			// The check-day text loses its slashes and spaces. Its first seven characters go to
			// CHECK_DATE and the rest to CHECKTIME; for example, "abc/de/fg hi:jk" gives "abcdefg"
			// and "hi:jk".
			String time = completeCheckDay.getText().toString().replace("/", "").replace(" ", "");
			String datetime = time.substring(7);
			String date = time.substring(0, 7);
			conn.addTextParameter("CHECKTIME", datetime);
			
			// Each item sends "1" when its "yes" box (0, 2, 4 or 6) is checked and "0" otherwise,
			// so an unchecked pair and a "no" both send "0".
			conn.addTextParameter("GARBAGE_CLEAR", checkBoxs[0].isChecked() ? "1":"0");
			conn.addTextParameter("GARBAGE_CLEAR_REMARK", completeMemoOne.getText().toString());
			
			conn.addTextParameter("ASPHALT", checkBoxs[2].isChecked() ? "1":"0");
			String ASPHALT_MISS="";
			String ASPHALT_ITEM2="";
			String ASPHALT_ITEM3="";
			// Splits group 0's flags into three '1'/'0' strings by the defect array lengths. For
			// example, lengths 3, 2 and 2 with flags 1,0,0,0,1,1,0 give "100", "01" and "10".
			for(int i=0;i<itemChoice[0].length;i++){
				if(i < tmp_type1.length){
					if(itemChoice[0][i])ASPHALT_MISS += "1";
					else ASPHALT_MISS += "0";
				}else if(i < tmp_type1.length + tmp_type2.length){
					if(itemChoice[0][i])ASPHALT_ITEM2 += "1";
					else ASPHALT_ITEM2 += "0";
				}
				else {
					if(itemChoice[0][i])ASPHALT_ITEM3 += "1";
					else ASPHALT_ITEM3 += "0";
				}
			}
			conn.addTextParameter("ASPHALT_MISS", ASPHALT_MISS);
			conn.addTextParameter("ASPHALT_ITEM2", ASPHALT_ITEM2);
			conn.addTextParameter("ASPHALT_ITEM3", ASPHALT_ITEM3);
			conn.addTextParameter("ASPHALT_REMARK", completeMemoTwo.getText().toString());
			
			conn.addTextParameter("FLAT", checkBoxs[4].isChecked() ? "1":"0");
			conn.addTextParameter("FLAT_REMARK", completeMemoThree.getText().toString());
			
			conn.addTextParameter("MARKLINE", checkBoxs[6].isChecked() ? "1":"0");
			conn.addTextParameter("MARKLINE_REMARK", completeMemoFour.getText().toString());
			
			conn.addTextParameter("CHECK_UNIT", GlobalVar.getInstance().getUnitId());
			conn.addTextParameter("CHECK_PERSON", GlobalVar.getInstance().getUserName());
			conn.addTextParameter("CHECK_DATE", date);
			// PASS is 1, 0 or 2 for pass, fail or unjudge, and it is left out when none of the
			// three is checked.
			if(checkBoxs[8].isChecked())
				conn.addTextParameter("PASS", "1");
			else if(checkBoxs[9].isChecked())
				conn.addTextParameter("PASS", "0");
			else if(checkBoxs[10].isChecked())
				conn.addTextParameter("PASS", "2");
			
			datetime = completeFixDay.getText().toString().replace("/", "");
			conn.addTextParameter("PREPARE_OTH_CHECK_DATE", datetime);
				
			// Besides returning the text, this call attaches every photo to conn as a file part.
			conn.addTextParameter("PHOTOINFO", combinePhotoInfo(conn));
				
			conn.addTextParameter("CHECKLIST_NO", completeDispatchingNo.getText().toString());
			
			// Sends workType as text, which is 0 when U_DIGNO_PRE was empty.
			conn.addTextParameter("WORKTYPE", workType == 1 ? "1" : workType + "");
			
			conn.addTextParameter("COMBINE_AREA", combineArea());
			
			conn.addTextParameter("CHECK_TYPE", checkType+"");
			conn.addTextParameter("RECHECK_COUNT", completeRecheckCount.getText().toString());
			conn.addTextParameter("PASS_REMARK",completeMemoFive.getText().toString());
			conn.addTextParameter("CHECK_REMARK",completeCheckRemark.getText().toString());
			
			// Groups 1–4 go out as '1'/'0' strings with one character per option; for example,
			// flags true, false, true give "101". Group 0 is skipped because it was already sent
			// as the ASPHALT fields.
			String[] tmp_sendItemArray = { "", "FLAT_ITEM","MARKLINE_ITEM", "PASS_ITEM", "CHECK_ITEM"};
			for(int i = 0 ; i < itemChoice.length ; i++){
				if(i != 0){
					String mixValue = "";
					for(int j = 0 ; j < itemChoice[i].length ; j++){
						if(itemChoice[i][j])mixValue += "1";
						else mixValue += "0";
					}
					conn.addTextParameter(tmp_sendItemArray[i], mixValue);
				}
			}

			resultString = conn.send();
			
			InputStream inputStream = 
					new ByteArrayInputStream(resultString.getBytes());
			jsonObject = JsonTool.toJsonObject(inputStream);
		} catch (Exception ex) {
			// Reached on any failure in building, sending or parsing, including failures inside
			// combinePhotoInfo or combineArea. The empty resultString makes afterRun offer a
			// retry.
			Log.e(TAG, "run-ex::" + ex.toString());
			resultString = "";
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the progress dialog, then branches on the reply. Result "1" is success. Any other
	 * result with a stopAt other than -1 means only part of the photos went through. Everything
	 * else, including an empty resultString, leads to reUploadDialog. Exceptions such as missing
	 * JSON keys are only logged.
	 */
	@Override
	public void afterRun() {
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}	
		try {
			if (!"".equals(resultString) && "1".equals(jsonObject.getString("result"))) {
				new AlertDialog.Builder(this)
				.setTitle("傳送成功")
				.setMessage("查驗紀錄已成功傳送")
				.setCancelable(false)
				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A sent report removes its entry from the shared list only when it
						// passed, so failed and unjudged entries stay in allList.
						if (checkBoxs[8].isChecked()) {
							allList.remove(getIntent().getIntExtra(
									"itemId", 0));
						}
						onBackPressed();
						overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
					}
				}).show();
			}
			
			else if(!"".equals(resultString) &&	!"1".equals(jsonObject.getString("result"))){
				// The reply names the photo category (30–34) and the index at which the upload
				// stopped.
				final int type = Integer.valueOf(jsonObject.getString("type").toString());
				final int stopAt = Integer.valueOf(jsonObject.getString("stopAt").toString());
				
				if(stopAt != -1){
					new AlertDialog.Builder(this) 
					.setTitle("資料傳送中斷")
					.setMessage("查驗照片數目過多，是否要重新傳送尚未送出的照片")
					.setCancelable(false)
					.setPositiveButton("是", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Drops what the server already has and sends again, and the
								// remaining photos are renumbered from 0 in the new request. 否
								// drops them without resending, leaving the form open.
								deleteSendedPhoto(type, stopAt);
								CompleteCheckActivity.this.dialog = ProgressDialog.show(CompleteCheckActivity.this, "資料傳送中", "請稍候...");
								new ThreadWork(CompleteCheckActivity.this).excute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteSendedPhoto(type, stopAt);
						}
					}).show();
				}
				else{
					reUploadDialog();
				}
			}
			else {
				reUploadDialog();
			}
		} catch (Exception ex) {
			Log.e("bg", "after-ex::" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Offers a retry, which reruns the whole upload with the same form, or saving for later.
	 * Saving stores the last request built by run through setBean, removes a passed entry from
	 * allList, then shows a final dialog that closes the screen.
	 */
	private void reUploadDialog() {
		String tittle = getResources().getString(R.string.upload_complite_tittle);
		String content_T = getResources().getString(R.string.upload_complite_content);
		
		new AlertDialog.Builder(CompleteCheckActivity.this)
		.setTitle(tittle)
		.setMessage(content_T)
		.setCancelable(false)
		.setPositiveButton("再試一次", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				CompleteCheckActivity.this.dialog = ProgressDialog.show(CompleteCheckActivity.this, "資料傳送中", "請稍候...");
				new ThreadWork(CompleteCheckActivity.this).excute();
			}
		}).setCancelable(false).setNegativeButton("稍後補傳",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setBean();
						if (checkBoxs[8].isChecked()) {
							allList.remove(getIntent().getIntExtra(
									"itemId", 0));
						}
						showCompliteDialog();
					}
				}).show();
	}

	/**
	 * Depends on conn still holding the request from the last run. The saved entry carries the
	 * admit number, the current time and the location text, and its file key is "reUpload_" plus
	 * the returned records_type and uploadTime.
	 */
	private void setBean(){
		saveBean.put("from_1", completeAddmitNumber.getText().toString());
		saveBean.put("from_2", TimeFormat.getTime());
		saveBean.put("from_3", completeDigLocation.getText().toString());
		
		HashMap<String, Object> uploadBean = GlobalVar.setBean(CompleteCheckActivity.this, conn, saveBean,
																GlobalVar.RECORDS_TYPE[1]);
		String key = "reUpload_" + uploadBean.get("records_type").toString() + 
									"_" + uploadBean.get("uploadTime").toString();
		GlobalVar.writeFiles(CompleteCheckActivity.this, key , uploadBean, "UPD");
	}
	
		
	/**
	 * Same title and text as reUploadDialog, but with a single button that leaves the screen.
	 */
	private void showCompliteDialog(){
		String tittle = getResources().getString(R.string.upload_complite_tittle);
		String content_T = getResources().getString(R.string.upload_complite_content);
		
		new AlertDialog.Builder(CompleteCheckActivity.this)
		.setTitle(tittle)
		.setMessage(content_T)
		.setCancelable(false)
		.setNegativeButton("確定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
						overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
					}
				}).show();
	}
	
	/**
	 * Removes the photos the server already accepted before a resend. Categories before type in
	 * combinePhotoInfo's order (30 Loc, 31 Flat, 32 Size, 33 Lack) are cleared whole, then the
	 * first stopAt photos of category type are dropped. For example, type 32 with stopAt 2 makes
	 * Loc and Flat null, removes the first two Size photos, and leaves Lack and Center as they
	 * were.
	 */
	private void deleteSendedPhoto(int type, int stopAt){
		
		if(type > 30) GlobalVar.getInstance().setCompleteLocList(null);
		if(type > 31) GlobalVar.getInstance().setCompleteFlatList(null);
		if(type > 32) GlobalVar.getInstance().setCompleteSizeList(null);
		if(type > 33) GlobalVar.getInstance().setCompleteLackList(null);
		
		List<HashMap<String,Object>> picInfo = null;
		
		switch(type){
		case 30: picInfo = GlobalVar.getInstance().getCompleteLocList(); break;
		case 31: picInfo = GlobalVar.getInstance().getCompleteFlatList(); break;
		case 32: picInfo = GlobalVar.getInstance().getCompleteSizeList(); break;
		case 33: picInfo = GlobalVar.getInstance().getCompleteLackList(); break;
		case 34: picInfo = GlobalVar.getInstance().getCompleteCenterList(); break;
		}
		
		// Removes from the front, because photos were sent in list order.
		for(int i = 0; i < stopAt; i++)
			picInfo.remove(0);
		// Stores the trimmed list back into the GlobalVar slot it came from.
		putListBack(picInfo ,type);
	}
	
	/**
	 * Writes picInfo to the GlobalVar list for type 30–34; any other type changes nothing.
	 */
	private void putListBack(List<HashMap<String, Object>> picInfo  , int type){
		
		switch(type){
		case 30: GlobalVar.getInstance().setCompleteLocList(picInfo); break;
		case 31: GlobalVar.getInstance().setCompleteFlatList(picInfo); break;
		case 32: GlobalVar.getInstance().setCompleteSizeList(picInfo); break;
		case 33: GlobalVar.getInstance().setCompleteLackList(picInfo); break;
		case 34: GlobalVar.getInstance().setCompleteCenterList(picInfo); break;
		}
		
		
	}

	// clears the dialog's internal mShowing flag so a button click does not close it
	private void dialogPreventDismiss(DialogInterface dialog){
		try {
	        // Looks up mShowing on the direct superclass of the dialog's class. If the field is
	        // not there, the exception is only printed and nothing changes.
	        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	        field.setAccessible(true);
	        field.set(dialog, false);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Counterpart of dialogPreventDismiss: it sets mShowing back to true so the next button click
	 * closes the dialog, then detaches alert_view from its parent.
	 */
	private void dialogDismiss(DialogInterface dialog){
		try {
	        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	        field.setAccessible(true);
	        field.set(dialog, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		((ViewGroup)alert_view.getParent()).removeView(alert_view);
	}
	
	/**
	 * Deletes path and everything beneath it, depth first, because a directory must be empty
	 * before its own delete succeeds. It returns only whether path itself was deleted, so a failed
	 * child deletion shows up as false. A missing path also returns false.
	 */
	static public boolean deleteDirectory(File path) {   
	    if(path.exists()) {   
	        File[] files = path.listFiles();
	        for(int i=0; i<files.length; i++) {
	            if(files[i].isDirectory()) {   
	                deleteDirectory(files[i]);
	            }   
	            else {   
	                files[i].delete();   
	            }   
	        }   
	    }   
	    return(path.delete());   
	}
	
	/**
	 * Clears all five GlobalVar photo lists, so photos gathered here are not counted or sent by a
	 * later screen. The image files on storage are left alone.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		GlobalVar.getInstance().setCompleteLocList(null);
		GlobalVar.getInstance().setCompleteFlatList(null);
		GlobalVar.getInstance().setCompleteSizeList(null);
		GlobalVar.getInstance().setCompleteLackList(null);
		GlobalVar.getInstance().setCompleteCenterList(null);
	}
	
	/**
	 * Besides clearing the lists, deletes the five photo folders for the current admit number
	 * under the app's data directory on external storage, such as
	 * .../Android/data/<package>/<admit number>/folderLoc/.
	 */
	private void backDeleteAll(){
		GlobalVar.getInstance().setCompleteLocList(null);
		GlobalVar.getInstance().setCompleteFlatList(null);
		GlobalVar.getInstance().setCompleteSizeList(null);
		GlobalVar.getInstance().setCompleteLackList(null);
		GlobalVar.getInstance().setCompleteCenterList(null);
		String dirStr[] = {"folderLoc", "folderFlat", "folderLack", "folderSize", "folderCenter"};
		
		for(int i = 0; i < dirStr.length; i++){
			deleteDirectory(new File(Environment.getExternalStorageDirectory(),
					"/Android/data/" + getPackageName() + File.separator +
					completeAddmitNumber.getText().toString() + File.separator+
					dirStr[i] + File.separator));
		}
	}
	
	
	/**
	 * On each touch-down outside the focused text field, hides the soft keyboard. The event is
	 * always passed on, so the touched view still receives it.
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

	/**
	 * True only when the focused view is an EditText and the touch lies outside its bounds in
	 * window coordinates. The strict comparisons count a touch exactly on an edge as outside.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing without a token; HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
	 */
	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Serialises raList, including edits made in the rows, as "APP_ID,LENGTH,WIDTH,DEEP,AREA"
	 * records joined by ";". For example, two areas give "A1,2,3,1,6;A2,4,1,1,4", and an empty
	 * raList gives "".
	 */
	private String combineArea(){
		String result = "";
		for(int i=0;i<raList.size();i++){
			if(i!=0)
				result +=";";
			result += raList.get(i).get("APP_ID").toString()+",";
			result += raList.get(i).get("LENGTH").toString()+",";
			result += raList.get(i).get("WIDTH").toString()+",";
			result += raList.get(i).get("DEEP").toString()+",";
			result += raList.get(i).get("AREA").toString();
		}
		return result;
	}
	
	/**
	 * Stores watcher as a tag on edt under key, a resource id as setTag(int, Object) requires, and
	 * returns it so getView can find and remove it when the row is rebound.
	 */
	private TextWatcher keepWatcher(EditText edt, int key, TextWatcher watcher){
		edt.setTag(key, watcher);
		return watcher;
	}
	
	/**
	 * Row adapter for the area list: super.getView binds the location text, then getView fills the
	 * four dimension fields and makes their edits write through to raList.
	 */
	class CustomUnitContentAdapter extends SimpleAdapter 
	{
		private CustomUnitContentAdapter _root;
		private List mData;
		private Context customContext;
		public CustomUnitContentAdapter(Context context, List<? extends Map<String, ?>> data,
										int resource, String[] from, int[] to) {
			super(context, data, resource,from, to);
			customContext = context;
			_root = this;
			this.mData = data;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater  inflater = (LayoutInflater) customContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final int index = position;
			convertView = super.getView(position, convertView, parent);

			// Rows read raList directly rather than mData; both hold the same map objects.
			final Map srcMap = raList.get(index);
			TextView supplyUnityDigLocTitle = (TextView) convertView.findViewById(R.id.supplyUnityDigLocTitle);
			TextView supplyUnityDigLoc = (TextView) convertView.findViewById(R.id.supplyUnityDigLoc);
			final ClearableEditText supplyUnityLongCEdt = (ClearableEditText) convertView.findViewById(R.id.supplyUnityLong);
			final EditText supplyUnityLong = supplyUnityLongCEdt.getEditText();
			final ClearableEditText supplyUnityWidthCEdt = (ClearableEditText) convertView.findViewById(R.id.supplyUnityWidth);
			final EditText supplyUnityWidth = supplyUnityWidthCEdt.getEditText();
			final ClearableEditText supplyUnityHeightCEdt = (ClearableEditText) convertView.findViewById(R.id.supplyUnityHeight);
			final EditText supplyUnityHeight = supplyUnityHeightCEdt.getEditText();
			final ClearableEditText supplyUnityAreaCEdt = (ClearableEditText) convertView.findViewById(R.id.supplyUnityArea);
			final EditText supplyUnityArea = supplyUnityAreaCEdt.getEditText();

			// The title shows only on the first row but keeps its
			// space on the others.
			if (index != 0)
				supplyUnityDigLocTitle.setVisibility(View.INVISIBLE);
			else
				supplyUnityDigLocTitle.setVisibility(View.VISIBLE);
			// Rows are numbered from 1, so row 0 with APP_LOCATION "X" shows "(1)X".
			supplyUnityDigLoc.setText("(" + (index + 1) + ")" + (String) srcMap.get("APP_LOCATION"));
			// Right padding is 15 at bind time, and beforeTextChanged widens it to 40 once the
			// text changes; the area field gets neither.
			supplyUnityLong.setPadding(0, 0, 15, 0);
			supplyUnityWidth.setPadding(0, 0, 15, 0);
			supplyUnityHeight.setPadding(0, 0, 15, 0);
	
			// The previous watcher must come off before setText. On a recycled row it still points
			// at its old index, and setText would make it copy this row's value into the other
			// area's map.
			supplyUnityLong.removeTextChangedListener((TextWatcher) supplyUnityLong.getTag(R.id.supplyUnityLong));
			supplyUnityLong.setText(ShareTool.object2String(srcMap.get("LENGTH")));
			supplyUnityLong.addTextChangedListener(keepWatcher(supplyUnityLong, R.id.supplyUnityLong, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					supplyUnityLong.setPadding(0, 0, 40, 0);
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit writes the whole text into this row's map, which combineArea
					// sends.
					raList.get(index).put("LENGTH", supplyUnityLong.getText().toString());
				}
			}));
			// The width, depth and area fields repeat the length pattern for WIDTH, DEEP and AREA.
			supplyUnityWidth.removeTextChangedListener((TextWatcher) supplyUnityWidth.getTag(R.id.supplyUnityWidth));
			supplyUnityWidth.setText(ShareTool.object2String(srcMap.get("WIDTH")));
			supplyUnityWidth.addTextChangedListener(keepWatcher(supplyUnityWidth, R.id.supplyUnityWidth, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
	
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					supplyUnityWidth.setPadding(0, 0, 40, 0);
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					raList.get(index).put("WIDTH", supplyUnityWidth.getText().toString());
				}
			}));
			supplyUnityHeight.removeTextChangedListener((TextWatcher) supplyUnityHeight.getTag(R.id.supplyUnityHeight));
			supplyUnityHeight.setText(ShareTool.object2String(srcMap.get("DEEP")));
			supplyUnityHeight.addTextChangedListener(keepWatcher(supplyUnityHeight, R.id.supplyUnityHeight, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					supplyUnityHeight.setPadding(0, 0, 40, 0);
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					raList.get(index).put("DEEP", supplyUnityHeight.getText().toString());
				}
			}));
			supplyUnityArea.removeTextChangedListener((TextWatcher) supplyUnityArea.getTag(R.id.supplyUnityArea));
			supplyUnityArea.setText(ShareTool.object2String(srcMap.get("AREA")));
			supplyUnityArea.addTextChangedListener(keepWatcher(supplyUnityArea, R.id.supplyUnityArea, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					raList.get(index).put("AREA", supplyUnityArea.getText().toString());
				}
			}));
			return convertView;
		}
	}
}
