/*
 * Shows the details of one construction case picked from a list held in the GlobalVar singleton.
 * onCreate binds the views and wires both back controls, then takes the shared list. If the list
 * is null the screen closes at once; otherwise initAuto reads the index passed in the launching
 * intent and copies that map's fields into the text views. The list must be filled, and the index
 * within its range, before this screen starts.
 */
package com.sellavel.tccgra.app.constructinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.tool.ImageButtonTool;
import ezek.tool.TimeFormat;

import java.util.HashMap;
import java.util.List;

public class ConstructDetailActivity extends Activity implements View.OnClickListener{

	private LinearLayout constructBack;				//回到主頁前一頁
    private Button constructReportBack;				//開工報備的回首頁
    private TextView constructName;                 //工程名稱
    private TextView constructDist;                 //行政區
    private TextView constructRoad;                 //道路
    private TextView constructTime;                 //核准時段
    private TextView constructAdmitNum;             //核准字號
    private TextView constructAdmitUnit;            //核准單位
    private TextView constructDate;                 //拘束起迄日期
    private TextView constructStatus;               //案件類型
    private TextView constructWorkUnit;             //施工單位
    private TextView constructContact;              //聯絡人
    private TextView constructContactTel;           //聯絡電話
    private TextView constructContent;              //內容
    private TextView constructArea;                 //面積
    private TextView constructDay;                  //日期
    
    /**
     * The list the previous screen stored in GlobalVar; this class only reads it.
     */
    private List<HashMap<String, Object>> constructList = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_construct_detail);
		// Slide animation on entry; onClick plays the same pair when leaving.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		constructBack = (LinearLayout)findViewById(R.id.constructBack);
		constructReportBack = (Button)findViewById(R.id.constructReportBack);
		constructName = (TextView)findViewById(R.id.constructName);
		constructDist = (TextView)findViewById(R.id.constructDist);
		constructRoad = (TextView)findViewById(R.id.constructRoad);
		constructTime = (TextView)findViewById(R.id.constructTime);
		constructAdmitNum = (TextView)findViewById(R.id.constructAdmitNum);
		constructAdmitUnit = (TextView)findViewById(R.id.constructAdmitUnit);
		constructDate = (TextView)findViewById(R.id.constructDate);
		constructStatus = (TextView)findViewById(R.id.constructStatus);
		constructWorkUnit = (TextView)findViewById(R.id.constructWorkUnit);
		constructContact = (TextView)findViewById(R.id.constructContact);
		constructContactTel = (TextView)findViewById(R.id.constructContactTel);
		
		ImageButtonTool.setButtonFocusChanged(constructBack);
		
		constructBack.setOnClickListener(this);
		constructReportBack.setOnClickListener(this);
		
		if(GlobalVar.getInstance().getConstructList() != null) {
			constructList = GlobalVar.getInstance().getConstructList();
		} else {
			// Recreated after the app process was killed: the list is gone, so back to the list screen.
			finish();
			return;
		}
		
		// Reached only when the list exists, since initAuto indexes straight into it.
		initAuto();
	}
    
    private void initAuto() {
		// List position sent by the caller; a missing extra falls back to 0, the first entry.
		int id = getIntent().getIntExtra("constructId", 0);;

		constructName.setText(constructList.get(id).get("CONST_NAME").toString());//CONST_NAME
		constructRoad.setText(constructList.get(id).get("LOCATION").toString());
		constructDist.setText(constructList.get(id).get("TOWN_NAME").toString());//TOWN_NAME
		constructTime.setText(constructList.get(id).get("DACO_TI").toString());//DACO_TI
		constructAdmitNum.setText(constructList.get(id).get("AC_NO").toString());//AC_NO
		constructAdmitUnit.setText(constructList.get(id).get("A_UN").toString());//A_UN
		// Start (ABE_DA) and end (AEN_DA) dates each go through westToMing and then
		// dateFormatToDay, and are shown joined by "~".
		constructDate.setText(TimeFormat.dateFormatToDay(TimeFormat.westToMing(constructList.get(id).get("ABE_DA").toString())) + "~" + TimeFormat.dateFormatToDay(TimeFormat.westToMing(constructList.get(id).get("AEN_DA").toString())));//ABE_DA~AEN_DA

		// SOURCETYPE "1" and "2" pick the case-type label; any other value leaves the view with
		// whatever text the layout gave it.
		if (constructList.get(id).get("SOURCETYPE").toString().equals("1"))
			constructStatus.setText("道挖工程");
		else if (constructList.get(id).get("SOURCETYPE").toString().equals("2"))
			constructStatus.setText("養護工程");
		constructWorkUnit.setText(constructList.get(id).get("UN_NA").toString());//UN_NA
		constructContact.setText(constructList.get(id).get("UR_NA").toString());//UR_NA
		constructContactTel.setText(constructList.get(id).get("UR_T").toString());//UR_T

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.constructBack:
		case R.id.constructReportBack:
			// The header back area and the button both leave the same way, with the slide
			// animation set right after onBackPressed.
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}
}
