/*
 * Collects search criteria for history records and passes them either to HistoryProjectActivity or
 * back to the activity that launched this one. onCreate builds the date pickers and wires the
 * click handlers. Picking a year and month writes formatted text into constructSearchYear.
 * Pressing confirm validates that text and three free-text fields, checks connectivity, and packs
 * the values into a Bundle. The from_project extra read at startup decides whether the criteria
 * start a new activity or are returned as a result. A touch outside a focused text field hides the
 * soft keyboard.
 */
package com.sellavel.tccgra.app.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageButtonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;
import ezek.ui.ClearableEditText;
import ezek.ui.CustomDatePickerDialog;

import java.util.Calendar;

public class HistorySearchActivity extends Activity implements View.OnClickListener {

    private Button searchBack;
    private ImageView searchConfirm;
    private Calendar calendar;

    private EditText constructSearchAppUnit;
    private EditText constructSearchDigno;
    private EditText constructSearchLocation;

    private TextView constructSearchYear;
    private TextView constructSearchSdate;
    private TextView constructSearchEdate;

    private Dialog constructSearchSdateDialog;
    private Dialog constructSearchEdateDialog;
    private DatePickerDialog yearPickerDialog;

    /**
     * Taken from the from_project extra. The value 1111 makes confirm return a result to the
     * caller; any other value, including the default 0, makes confirm start
     * HistoryProjectActivity.
     */
    private int action = 0;
    /**
     * Checked before validation when confirm is pressed, and cleared after every confirm click.
     */
    private boolean hasError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_search_construct);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);

        calendar = Calendar.getInstance();

        // Both date dialogs open on today's date. Their listeners write the year minus 1911, then
        // month and day through TimeFormat.checkDigit, joined by slashes. DatePicker months are
        // zero-based, hence the +1: picking 5 March 2023 gives a text starting with 112 and a
        // month value of 3.
        constructSearchSdateDialog = new DatePickerDialog(HistorySearchActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        constructSearchSdate.setText(String.valueOf(year - 1911) + "/"
                                + TimeFormat.checkDigit(monthOfYear + 1) + "/"
                                + TimeFormat.checkDigit(dayOfMonth));
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        constructSearchEdateDialog = new DatePickerDialog(HistorySearchActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        constructSearchEdate.setText(String.valueOf(year - 1911) + "/"
                                + TimeFormat.checkDigit(monthOfYear + 1) + "/"
                                + TimeFormat.checkDigit(dayOfMonth));
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        searchBack = findViewById(R.id.searchBack);
        searchConfirm = findViewById(R.id.searchConfirm);

        constructSearchAppUnit = ((ClearableEditText) findViewById(R.id.constructSearchAppUnit)).getEditText();
        constructSearchDigno = ((ClearableEditText) findViewById(R.id.constructSearchDigno)).getEditText();
        constructSearchLocation = ((ClearableEditText) findViewById(R.id.constructSearchLocation)).getEditText();

        constructSearchYear = findViewById(R.id.constructSearchYear);
        // CustomDatePickerDialog gets three boolean flags and today's date. Its listener writes
        // only the year minus 1911 and the month, so March 2023 gives 112, a slash, then
        // checkDigit(3). Confirm strips the slash before sending.
        yearPickerDialog = new CustomDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                constructSearchYear.setText((year - 1911) + "/" + TimeFormat.checkDigit(monthOfYear + 1));
            }
        }, true, true, false, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        ImageButtonTool.setButtonFocusChanged(searchBack);
        ImageButtonTool.setButtonFocusChanged(searchConfirm);

        constructSearchYear.setOnClickListener(this);
        searchBack.setOnClickListener(this);
        searchConfirm.setOnClickListener(this);

        action = getIntent().getIntExtra("from_project", 0);
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view id; in onCreate only the year field, back button and confirm
        // button register this listener.
        switch (v.getId()) {
            case R.id.constructSearchYear:
                yearPickerDialog.show();
                break;
            case R.id.constructSearchSdate:
                constructSearchSdateDialog.show();
                break;
            case R.id.constructSearchEdate:
                constructSearchEdateDialog.show();
                break;
            case R.id.searchBack:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                break;
            case R.id.searchConfirm:
                if (!hasError) {
                    String searchYear = constructSearchYear.getText().toString();

                    // Validation has two steps that share one message. First, the year/month text
                    // must be present. Then at least one of the three text fields must hold
                    // non-whitespace text.
                    if (searchYear.isEmpty()) {
                        ShareTool.alertMessage(this, "資料驗證錯誤", "申請年月欄位必填，其他查詢條件必須擇一輸入");
                    } else {
                        if (editTextIsEmpty(constructSearchAppUnit) && editTextIsEmpty(constructSearchDigno) && editTextIsEmpty(constructSearchLocation)) {
                            ShareTool.alertMessage(this, "資料驗證錯誤", "申請年月欄位必填，其他查詢條件必須擇一輸入");
                        } else {
                            // Connectivity is checked before leaving. Without a connection the
                            // form stays open with an alert and nothing is sent.
                            if (TransportFactory.getInstance().haveInternet(HistorySearchActivity.this)) {
                                // Stores 2 through setSearchOrGps on the shared GlobalVar
                                // singleton before either navigation path.
                                GlobalVar.getInstance().setSearchOrGps(2);
                                Intent intent = null;
                                // In result mode the launching Intent itself carries the reply.
                                // putExtras merges into it, so its existing extras travel back
                                // along with the new criteria.
                                if (action == 1111) {
                                    intent = this.getIntent();
                                } else {
                                    intent = new Intent(HistorySearchActivity.this, HistoryProjectActivity.class);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("constructSearchAppUnit", constructSearchAppUnit.getText().toString());
                                bundle.putString("constructDigno", constructSearchDigno.getText().toString());
                                bundle.putString("constructLocation", constructSearchLocation.getText().toString());
                                // Slashes are removed, so a year/month text such as 112/03 is sent
                                // as 11203. The four bundle keys must match what the receiving
                                // side reads.
                                bundle.putString("constructSearchYear", constructSearchYear.getText().toString().replace("/", ""));
                                intent.putExtras(bundle);

                                // The result code 1111 matches the mode flag. finish() then closes
                                // this form in both paths, so backing out of
                                // HistoryProjectActivity does not return here.
                                if (action == 1111) {
                                    setResult(1111, intent);
                                } else {
                                    startActivity(intent);
                                }
                                finish();
                                overridePendingTransition(android.R.anim.slide_in_left,
                                        android.R.anim.slide_out_right);

                            } else {
                                ShareTool.alertMessage(HistorySearchActivity.this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");

                            }
                        }
                    }
                }
                // Reset after every confirm attempt: when the search was sent, when validation
                // failed, and when the network check stopped it.
                hasError = false;
                break;
        }
    }

    /**
     * Blank means empty after trimming, so a field holding only spaces does not count as the one
     * required criterion.
     */
    private boolean editTextIsEmpty(EditText searchEditText) {
        return searchEditText.getText().toString().trim().length() == 0;
    }

    //	判斷是否有觸碰事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected. The event is always passed to super afterwards, so hiding
        // the keyboard never consumes the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //	判斷點擊位置
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch point against the field's bounds in window coordinates; a touch
        // exactly on an edge counts as outside. Returns false when nothing is focused or the focus
        // is not an EditText, which also keeps v non-null for the caller's getWindowToken call.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //獲取輸入框當前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 點擊EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦點不是EditText則忽略
        return false;
    }

    //	隱藏鍵盤
    private void hideSoftInput(IBinder token) {
        // A null token, from a view not attached to a window, skips the call. HIDE_NOT_ALWAYS asks
        // the input method to hide only if the keyboard was not shown explicitly.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
