/*
 * Collects search criteria for pipe problems and returns them to the screen that started it rather
 * than querying itself. Two date dialogs fill the read-only start and end fields. The confirm
 * button checks date order, that at least one criterion is set and that the network is reachable.
 * It then sets GlobalVar's search mode and returns the criteria as an activity result. A touch
 * outside the focused text field hides the keyboard.
 */
package com.sellavel.tccgra.app.pipeproblem;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageButtonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;
import ezek.ui.ClearableEditText;

import java.util.Calendar;

public class PipeProblemSearchActivity extends Activity implements View.OnClickListener {

	private Button searchBack;// 操作區 Button
	private ImageView searchConfirm;
	private LinearLayout pipeProblemSearchTop, pipeProblemSearchBottom;

	private EditText constructSearchDigno, constructSearchLocation;
	private TextView constructSearchSdate, constructSearchEdate;

	private Dialog constructSearchSdateDialog, constructSearchEdateDialog;

	/**
	 * hasError is set by the date check and read by the later checks in the same click; it is
	 * cleared at the end of every confirm click so an earlier error does not block the next try.
	 */
	private boolean hasError;
	private Calendar calendar;// new 一個日曆物件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_pipeproblem_construct);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		// Both dialogs open on the date this screen was created.
		calendar = Calendar.getInstance();
		// 設置起始日期
		constructSearchSdateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			// The picked date is written as year minus 1911, month shifted from 0-based and day,
			// each through checkDigit and joined by slashes: year 2024, month index 2, day 5 give
			// 113, checkDigit(3) and checkDigit(5).
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// 日期選擇結果回填
				constructSearchSdate.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/"
						+ TimeFormat.checkDigit(dayOfMonth));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		// 設置截止日期
		constructSearchEdateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			// Same format as the start date, written to the end date field.
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// 日期選擇結果回填
				constructSearchEdate.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1) + "/"
						+ TimeFormat.checkDigit(dayOfMonth));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		searchBack = (Button) findViewById(R.id.searchBack); 
		searchConfirm = (ImageView) findViewById(R.id.searchConfirm);
		
		// 查詢條件 EditText
		constructSearchDigno = ((ClearableEditText) findViewById(R.id.constructSearchDigno)).getEditText();
		constructSearchLocation = ((ClearableEditText) findViewById(R.id.constructSearchLocation)).getEditText();

		// 查詢條件 Date EditText
		constructSearchSdate = (TextView) findViewById(R.id.constructSearchSdate);
		constructSearchEdate = (TextView) findViewById(R.id.constructSearchEdate);

		pipeProblemSearchTop = (LinearLayout) findViewById(R.id.pipeProblemSearchTop);
		pipeProblemSearchBottom = (LinearLayout) findViewById(R.id.pipeProblemSearchBottom);

		// 設置按鈕觸碰監聽事件
		ImageButtonTool.setButtonFocusChanged(searchBack);
		ImageButtonTool.setButtonFocusChanged(searchConfirm);

		searchBack.setOnClickListener(this);
		searchConfirm.setOnClickListener(this);

		// 設置開始日期觸碰監聽事件
		constructSearchSdate.setOnClickListener(this);
		// 設置截止日期觸碰監聽事件
		constructSearchEdate.setOnClickListener(this);

		// 不允許手動輸入日期
		constructSearchSdate.setInputType(InputType.TYPE_NULL);
		constructSearchEdate.setInputType(InputType.TYPE_NULL);
	}

	/**************************** 監聽區 *******************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		case R.id.searchConfirm:

			// 驗證查詢日期起迄正確性
			if (!constructSearchEdate.getText().toString().equals("") && !constructSearchSdate.getText().toString().equals("")) {
				// Dates are compared as numbers with slashes removed: 113/03/01 to 113/03/05 gives
				// 1130305 - 1130301 = 4, which passes, while a negative result flags an end date
				// before the start.
				int dateSdate = Integer.valueOf(constructSearchEdate.getText().toString().replace("/", ""))
						- Integer.valueOf(constructSearchSdate.getText().toString().replace("/", ""));
				if (dateSdate < 0) {
					ShareTool.alertMessage(this, "日期驗證錯誤", "起始日期應該小於迄止日期");
					hasError = true;
				}
			}

			// 驗證查詢條件至少填寫任一項
			if (!hasError && editTextIsEmpty(constructSearchDigno) && editTextIsEmpty(constructSearchLocation)
					&& constructSearchSdate.getText().toString().equals("") && constructSearchEdate.getText().toString().equals("")) {
				// Reached when all four criteria are blank; whitespace-only text counts as blank.
				// After a date error the else branch is taken, but both checks there skip on
				// hasError, so only the date alert shows.
				ShareTool.alertMessage(this, "資料驗證錯誤", "查詢條件必須擇一輸入");
			} else {
				// 驗證網路
				if (!hasError && !TransportFactory.getInstance().haveInternet(this))
					ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
				else if (!hasError) {
					// The search mode is set to 2 before returning; the caller gets result code
					// 1111 and the launching intent with the four strings, dates without slashes
					// such as 1130305 and empty strings for blank fields.
					GlobalVar.getInstance().setSearchOrGps(2);
					
					Intent intent = this.getIntent();
					Bundle bundle = new Bundle();
					bundle.putString("constructDigno", constructSearchDigno.getText().toString());
					bundle.putString("constructLocation", constructSearchLocation.getText().toString());
					bundle.putString("constructSdate", constructSearchSdate.getText().toString().replace("/", ""));
					bundle.putString("constructEdate", constructSearchEdate.getText().toString().replace("/", ""));

					intent.putExtras(bundle);
					this.setResult(1111, intent); // 設置回傳值
					this.finish(); // 回到原畫面

					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
			hasError = false;
			break;
		case R.id.constructSearchSdate:
			constructSearchSdateDialog.show();
			break;
		case R.id.constructSearchEdate:
			constructSearchEdateDialog.show();
			break;
		}
	}

	/**
	 * 必填驗證
	 */
	private boolean editTextIsEmpty(EditText etText) {
		// Text is trimmed first, so a field of only spaces counts as empty.
		if (etText.getText().toString().trim().length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 關閉輸入鍵盤
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, and the event always goes on to super, so the tapped view
		// still receives the touch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * rectangle; the bounds are strict, so a touch exactly on an edge counts as outside, and any
	 * other focused view, or none, leaves the keyboard alone.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// 點擊輸入框保留游標，不隱藏
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void hideSoftInput(IBinder token) {
		// A null token skips the call.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// With HIDE_NOT_ALWAYS the keyboard stays up if the user opened it explicitly.
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
