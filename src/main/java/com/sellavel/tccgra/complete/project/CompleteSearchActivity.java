/*
 * Collects search criteria for completion cases and returns them to the activity that started this
 * one as a result. When confirm is tapped, the screen reads four text fields, a district picked
 * from a popup built from GlobalVar's district list, and a status checkbox. At least one criterion
 * and a network connection are required. The criteria go as strings into a bundle on the launching
 * intent, which is returned with result code 2222 after GlobalVar's search-or-GPS flag is set to
 * 2. A touch outside a focused text field hides the soft keyboard.
 */
package com.sellavel.tccgra.complete.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.image.ImageButtonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ZoomScale;
import ezek.ui.ClearableEditText;

import java.util.HashMap;
import java.util.List;

public class CompleteSearchActivity extends Activity implements View.OnClickListener,
        QuickAction.OnActionItemClickListener {
    private Button completeSearchBack;
    private ImageView completeSearchConfirm;

    private TextView completeSearchDist;
    private EditText completeSearchLocation;
    private EditText completeSearchApplyNum;
    private EditText completeSearchAdmitNum;
    private EditText completeSearchUnit;
    private CheckBox completeSearchProStatus;

    private QuickAction distAction;

    /**
     * distList and distName share one order, so an index into one selects the same district in the
     * other.
     */
    private List<HashMap<String, Object>> distList = null;
    private String[] distName = null;
    private String status[] = {"已派工未查驗", "全部"};

    /**
     * Stays "" until a district is picked in the popup, and is sent as it stands, so a search with
     * no district sends "".
     */
    private String distId = "";//上傳行政區號碼
    /**
     * Recomputed at each confirm: 1 when the checkbox is unchecked, 0 when it is checked.
     */
    private int proStatus = 1;
    /**
     * The caller must match this exact result code, which is not RESULT_OK.
     */
    private static int goBackCompleteSearch = 2222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_complete);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        ZoomScale.getInstance(this);

        completeSearchBack = (Button) findViewById(R.id.completeSearchBack);
        completeSearchConfirm = (ImageView) findViewById(R.id.completeSearchConfirm);

        completeSearchDist = (TextView) findViewById(R.id.completeSearchDist);

        ClearableEditText completeSearchLocationET = (ClearableEditText) findViewById(R.id.completeSearchLocation);
        // Each field keeps the EditText inside its ClearableEditText, so its text can be read
        // directly.
        completeSearchLocation = completeSearchLocationET.getEditText();

        ClearableEditText completeSearchApplyNumET = (ClearableEditText) findViewById(R.id.completeSearchApplyNum);
        completeSearchApplyNum = completeSearchApplyNumET.getEditText();

        ClearableEditText completeSearchAdmitNumET = (ClearableEditText) findViewById(R.id.completeSearchAdmitNum);
        completeSearchAdmitNum = completeSearchAdmitNumET.getEditText();

        ClearableEditText completeSearchUnitET = (ClearableEditText) findViewById(R.id.completeSearchUnit);
        completeSearchUnit = completeSearchUnitET.getEditText();

        completeSearchProStatus = (CheckBox) findViewById(R.id.completeSearchProStatus);

        distAction = new QuickAction(this, 1, 250, 200, "請挑選\n行政區域");

        ImageButtonTool.setButtonFocusChanged(completeSearchBack);
        ImageButtonTool.setButtonFocusChanged(completeSearchConfirm);

        completeSearchBack.setOnClickListener(this);
        completeSearchConfirm.setOnClickListener(this);
        completeSearchDist.setOnClickListener(this);

        distAction.setOnActionItemClickListener(this);

        //取得動態資料
        distList = GlobalVar.getInstance().getDistList();

        // initAuto calls distList.size(), so it depends on distList having been loaded on the line
        // above.
        initAuto();

    }

    private void initAuto() {
        // Entry i holds the DISTNAME of record i, and addActionItem gives it action id i. As a
        // result, popup position 2 shows distName[2], which belongs to distList.get(2).
        distName = new String[distList.size()];

        for (int i = 0; i < distList.size(); i++) {
            distName[i] = distList.get(i).get("DISTNAME").toString();
        }

        addActionItem(distAction, distName);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.completeSearchBack:
                // Leaving by back sets no result, so the caller receives the default canceled
                // result with no criteria.
                this.onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                break;
            case R.id.completeSearchConfirm:
                // Confirm is refused only when every criterion is blank: all four text fields are
                // empty after trimming, the district text is empty, and the checkbox is unchecked.
                // A checked box alone is enough to search.
                if (editTextIsEmpty(completeSearchUnit) && editTextIsEmpty(completeSearchAdmitNum)
                        && editTextIsEmpty(completeSearchApplyNum) && editTextIsEmpty(completeSearchLocation)
                        && completeSearchDist.getText().toString().equals("") && completeSearchProStatus.isChecked()!=true ) {
                    ShareTool.alertMessage(this, "資料驗證錯誤", "查詢條件必須擇一輸入");
                } else {
                    if (TransportFactory.getInstance().haveInternet(this)) {


                        GlobalVar.getInstance().setSearchOrGps(2);
                        // The bundle is added to the intent that started this activity, and that
                        // same intent is returned, so the caller gets its own intent back carrying
                        // the criteria.
                        Intent intent = getIntent();
                        Bundle bundle = new Bundle();
                        bundle.putString("completeSearchDist", distId);
                        // Texts are sent untrimmed. A field holding only spaces counts as empty in
                        // the check above but is still sent as spaces.
                        bundle.putString("completeSearchLocation", completeSearchLocation.getText().toString());
                        bundle.putString("completeSearchApplyNum", completeSearchApplyNum.getText().toString());
                        bundle.putString("completeSearchAdmitNum", completeSearchAdmitNum.getText().toString());
                        bundle.putString("completeSearchUnit", completeSearchUnit.getText().toString());

                        if (completeSearchProStatus.isChecked() == false) {
                            proStatus = 1;
                        } else {
                            proStatus = 0;
                        }

                        bundle.putString("completeSearchProStatus", String.valueOf(proStatus));
                        intent.putExtras(bundle);
                        // onBackPressed then finishes the activity, which delivers this result
                        // code and intent to the caller.
                        setResult(goBackCompleteSearch, intent);

                        this.onBackPressed();
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                    } else {
                        ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
                    }
                }

                break;
            case R.id.completeSearchDist:
                InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager. HIDE_NOT_ALWAYS);
                // Marks the district label as taking no typed input, so a district can be chosen
                // only through the popup shown next.
                completeSearchDist.setInputType(InputType.TYPE_NULL);
                distAction.show(completeSearchDist);
                break;
        }
    }

    /**
     * The text is trimmed first, so "  " counts as empty and " a " does not.
     */
    private boolean editTextIsEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        if (source == distAction) {
            // pos indexes both arrays in the same order. For example, pos 0 shows distName[0] and
            // stores the DISTNO of distList.get(0) as the district to upload.
            distAction.setActionItemSelected(pos);
            completeSearchDist.setText(distName[pos]);
            distId = distList.get(pos).get("DISTNO").toString();
        }

    }

    /**
     * Action ids are the array positions 0 to n-1, which onItemClick receives as pos.
     */
    public void addActionItem(QuickAction partAction, String[] id) {
        for (int i = 0; i < id.length; i++) {
            ActionItem Item = new ActionItem(i, id[i]);
            partAction.addActionItem(Item);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only down events are examined, and every event is still passed on to super, so the touch
        // still reaches its target view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * bounds in the window. The bounds are strict: for a field at left 100 with width 200, right
     * is 300, so x = 300 counts as outside and hides the keyboard.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 點選區域為INPUT，不啟動隱藏程序
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A null token means the view is not attached to a window, so there is no keyboard to hide
        // for it.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
