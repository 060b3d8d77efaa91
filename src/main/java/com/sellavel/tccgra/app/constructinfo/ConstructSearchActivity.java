/*
 * Collects search filters for construction cases (district, road, start and end dates, permit
 * number) and stores them in the GlobalVar singleton for the calling screen. onCreate builds the
 * district popup and two date pickers and binds the fields; initInfo then refills them from the
 * filters saved last time. Taps on the district and date fields open the popup or a picker instead
 * of the keyboard. On Done, sendCheck validates the input, writes every filter back into GlobalVar
 * and finishes with result code 1111, so the caller reads the filters from GlobalVar rather than
 * from the intent.
 */
package com.sellavel.tccgra.app.constructinfo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.tool.ImageButtonTool;
import ezek.tool.KeyboardDismiss;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;
import ezek.tool.ZoomScale;
import ezek.ui.ClearableEditText;

import java.util.Calendar;

public class ConstructSearchActivity extends Activity implements View.OnClickListener, QuickAction.OnActionItemClickListener{
	
	/**
	 * Index into area of the chosen district, or -1 when none. sendCheck turns this index into the
	 * district code, so the index decides what is saved, not the field text.
	 */
	private int posOfDist = -1;								//紀錄行政區選擇的是那一筆
	private String[] area;
	
	private QuickAction areaAction;
	private Calendar c;

	private Dialog constructSearchStartDialog;				//查詢 施工日期的開始
	private Dialog constructSearchEndDialog;				//查詢 施工日期的結束
	
	private EditText constructSearchDist;					//行政區
	private EditText constructSearchRoad;
	private TextView constructSearchSDate;					//查詢 施工日期的開始
	private TextView constructSearchEDate;					//查詢 施工日期的結束
	private EditText constructSearchAdmitNum;				//許可證號碼
	
	private LinearLayout constructSearchBack;				//回到主頁前一頁
	private Button searchBack;								//回到主頁
	private LinearLayout constructSearchDone;				//完成
	private Button searchDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_construct_search);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		ZoomScale.getInstance(this);
		
		c = Calendar.getInstance();
		
		area = getResources().getStringArray(R.array.area);
		areaAction = new QuickAction(this, 1, 200, 200, "請挑選行政區");
		addActionItem(areaAction, area);

		// Both pickers open on today's date from c, read once when the screen is created.
		constructSearchStartDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				
				// Shows the picked date with the year reduced by 1911 and the 0-based month raised
				// by one. For example, year 2024, month index 2 and day 5 give a year part of 113
				// and a month value of 3.
				constructSearchSDate.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/" + TimeFormat.checkDigit(dayOfMonth));
			}

		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		constructSearchEndDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				
				constructSearchEDate.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/" + TimeFormat.checkDigit(dayOfMonth));
			}

		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		constructSearchBack = (LinearLayout)findViewById(R.id.constructSearchBack);
		searchBack = (Button)findViewById(R.id.searchBack);
		constructSearchDone = (LinearLayout)findViewById(R.id.constructSearchDone);
		searchDone = (Button)findViewById(R.id.searchDone);
		
		constructSearchDist = ((ClearableEditText)findViewById(R.id.constructSearchDist)).getEditText();
		constructSearchRoad = ((ClearableEditText)findViewById(R.id.constructSearchRoad)).getEditText();
		constructSearchSDate = ((ClearableEditText)findViewById(R.id.constructSearchSDate)).getEditText();
		constructSearchEDate = ((ClearableEditText)findViewById(R.id.constructSearchEDate)).getEditText();
		constructSearchAdmitNum = ((ClearableEditText)findViewById(R.id.constructSearchAdmitNum)).getEditText();
		
		ImageButtonTool.setButtonFocusChanged(constructSearchBack);
		ImageButtonTool.setButtonFocusChanged(constructSearchDone);
		
		areaAction.setOnActionItemClickListener(this);
		
		constructSearchBack.setOnClickListener(this);
		searchBack.setOnClickListener(this);
		constructSearchDone.setOnClickListener(this);
		searchDone.setOnClickListener(this);
		constructSearchSDate.setOnClickListener(this);
		constructSearchEDate.setOnClickListener(this);
		constructSearchDist.setOnClickListener(this);
		
		initInfo();
	}

	private void initInfo() {
		// 已經選了的其他項目，再進來要帶進來~初始值
		constructSearchRoad.setText(GlobalVar.getInstance().getFilter_address());
		// Saved dates are stored after mingToWest in sendCheck; here they go back through
		// westToMing and dateFormatToDay for display, and an empty saved date leaves the field
		// blank.
		if(!GlobalVar.getInstance().getFilter_sdate().equals("")) {
			constructSearchSDate.setText(TimeFormat.dateFormatToDay(
					TimeFormat.westToMing(GlobalVar.getInstance().getFilter_sdate())));
		}

		if(!GlobalVar.getInstance().getFilter_edate().equals("")) {
			constructSearchEDate.setText(
					TimeFormat.dateFormatToDay(TimeFormat.westToMing(GlobalVar.getInstance().getFilter_edate())));
		}
		constructSearchAdmitNum.setText(GlobalVar.getInstance().getFilter_acno());

		// Finds the district whose code, built the same way sendCheck builds it (checkDigit(i + 1)
		// + "00"), matches the saved one. On a match the popup highlight, posOfDist and the field
		// text are restored together; with no match nothing is preselected.
		int keepLocation = -1;
		for(int i = 0; i < area.length; i++) {
			if(GlobalVar.getInstance().getFilter_twonId().equals(TimeFormat.checkDigit(i + 1) + "00")) {
				keepLocation = i;
				break;
			}
		}
		
		if(keepLocation > -1) {
			posOfDist = keepLocation;
			areaAction.setActionItemSelected(keepLocation);
			constructSearchDist.setText(area[keepLocation]);
		}
	}

	@Override
	public void onClick(View v) {
		// No switch case matches the district or date fields, so for them the switch ends in
		// default and the checks below handle the tap.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch (v.getId()) {
		case R.id.constructSearchBack:
		case R.id.searchBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
			
		case R.id.constructSearchDone:
		case R.id.searchDone:
			sendCheck();
			break;

		default:
			break;
		}
		
		if(v == constructSearchDist) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// TYPE_NULL keeps the keyboard from reopening, so this field is filled only through
			// the popup.
			constructSearchDist.setInputType(InputType.TYPE_NULL);
			areaAction.show(constructSearchDist);
			
		} else if(v == constructSearchSDate) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// As with the district field, the keyboard is kept away and the date comes only from
			// the picker.
			constructSearchSDate.setInputType(InputType.TYPE_NULL);
			constructSearchStartDialog.show();
			
		} else if(v == constructSearchEDate) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			constructSearchEDate.setInputType(InputType.TYPE_NULL);
			constructSearchEndDialog.show();
		}
	}

	private boolean editTextIsEmpty(EditText etText) {
		// Text made only of whitespace counts as empty.
		if (etText.getText().toString().trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	// 檢查不可為空的訊息
	private void sendCheck() {
		boolean canReturn = true;
		// 驗證提醒: 未輸入許可證號時，必須挑選行政區，且須輸入道路名稱或完整的施工日期
		if(editTextIsEmpty(constructSearchAdmitNum) && 
				(editTextIsEmpty(constructSearchDist) || (
						editTextIsEmpty(constructSearchRoad) && 
						(constructSearchEDate.getText().toString().equals("") || constructSearchSDate.getText().toString().equals(""))))) {

				// Example: permit empty, district chosen, road empty and only a start date; the
				// date pair is incomplete, so this alert shows and nothing is saved. The date
				// fields are compared to "" untrimmed, unlike the other fields.
				ShareTool.alertMessage(this, "資料輸入檢核錯誤", "[道路名稱]，[施工日期]與[許可證號]必須擇一輸入，" +
						" 選擇輸入[道路名稱]，[施工日期]時，" +
						" [行政區]亦必須挑選");
				canReturn = false;
		}
		
		// Only input that passed the check reaches here. Every filter is overwritten, so a field
		// left empty also clears its saved filter.
		if(canReturn) {
			String dist;
			// Same code format that initInfo matches on; with no district chosen an empty string
			// is saved.
			if(posOfDist > -1)
				dist = TimeFormat.checkDigit(posOfDist + 1) + "00";
			else
				dist = "";
			
			GlobalVar.getInstance().setFilter_twonId(dist);
			GlobalVar.getInstance().setFilter_address(constructSearchRoad.getText().toString());
			GlobalVar.getInstance().setFilter_sdate(
					TimeFormat.mingToWest(constructSearchSDate.getText().toString().replace("/", "")));
			GlobalVar.getInstance().setFilter_edate(
					TimeFormat.mingToWest(constructSearchEDate.getText().toString().replace("/", "")));
			GlobalVar.getInstance().setFilter_acno(constructSearchAdmitNum.getText().toString());
			GlobalVar.getInstance().setFilter_type(2);
			GlobalVar.getInstance().setFilter_case(0);

			// 設定一個處理成功的回傳值
			Intent intent = getIntent();
			// Result code 1111, sent with the original intent, tells the caller the filters were
			// saved; the back controls in this class leave without setting it.
			setResult(1111, intent);
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		}
	}
	
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if(source == areaAction) {
			// pos can index area directly because addActionItem adds the items in array order,
			// each with its array index as its id.
			areaAction.setActionItemSelected(pos);
			constructSearchDist.setText(area[pos]);
			posOfDist = pos;
		}
	}
	
	public void addActionItem(QuickAction quickAction, String[] array) {
		for(int i = 0; i < array.length; i++) {
			ActionItem tempAction = new ActionItem(i, array[i]);
			quickAction.addActionItem(tempAction);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// The activity is registered with the event bus only while in the foreground; onResume and
		// onPause keep the register and unregister calls paired.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each press, hides the keyboard when KeyboardDismiss reports it should for the focused
		// view and touch point. The event is then always passed on, so normal touch handling still
		// runs.
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if(KeyboardDismiss.isShouldHideInput(v, ev)) {
				KeyboardDismiss.hideSoftInput(v.getWindowToken(), this);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
