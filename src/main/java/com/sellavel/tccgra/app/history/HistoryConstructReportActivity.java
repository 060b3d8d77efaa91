/*
 * Shows one road-dig permit application and its status history. When the intent's "fromlist" extra
 * is 0, the entry comes from the application list held in GlobalVar. Otherwise the scanned QR
 * value is sent to a web service by ThreadWork, and afterRun fills the header from the reply. The
 * ThreadAdapter pair shares fields: run() stores a response (jsonObject or qrJsonObject) that
 * afterRun() reads, and wantSend picks the branch in both. refreshList flattens the status groups
 * into row maps that DataListAdapter draws, choosing stage icons through setListImg and
 * getAllGroupCount.
 */
package com.sellavel.tccgra.app.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryConstructReportActivity extends Activity implements View.OnClickListener, ThreadAdapter {


	private Button constructReportBack,						// 回上頁
			constructReportSend;							// 送出資料		

	private Dialog constructRecoverDialog,					// 復工日期Dialog
					constructPauseDialog;					// 停工日期Dialog

	private Calendar c;										// 暫存用的Calendar
	private ScrollView constructReportScrollView;			// 頁面ScrollView

	/**
	 * Set to true only by the send button. afterRun resets it after the upload branch, so every
	 * other ThreadWork run takes the QR query branch.
	 */
	private boolean  wantSend;								// 要傳送資料ture; 要讀資料false
	private String resultString;							// 後端取得的字器串
	private JSONObject jsonObject, qrJsonObject ;			// 後端取得的物件			

	private ProgressDialog dialog;

	/**
	 * result holds the "ScanResult" intent extra and is sent as the qrdigno query parameter. digno
	 * is filled only on the list path.
	 */
	private String result, digno;							// result - 掃描QRcode的資訊， digno - 准字號

	/************** 以下為 列表相關的資料 *****************/
	private ListView historyStatusList;
	private ImageAdapter imgAdapter;
	private DataListAdapter adapter;
	private List<HashMap<String, Object>> list = null,		// 申請列表
			statusList = null,								// 申請狀態列表
			groupList = null;								// 工作狀態列表


	private TextView constructApplyAgent,					// 申請廠商
			constructAddmitNumber,							// 許可證號
			constructApplyNumber,							// 申請編號
			constructWorkName,								// 工程名稱
			constructDigDay,								// 施工期限
			constructDigTime,								// 限制時間
			constructDigLocation,							// 挖掘地點
			constructBlockOpenDesc,							// 封開交描述
			constructPauseDate,								// 停工日期
			constructResumeDate;							// 復工日期

	/**
	 * fromlist defaults to 999 when the extra is absent, so a launch without it takes the QR path.
	 * itemId keeps the int default 0 unless the list path sets it.
	 */
	private int itemId, fromlist;							// itemId-點選的item, fromlist-為0時從列表進入
	private JSONArray statusArray = null,					// 申請狀態的json array
			groupArray = null;								// 工作狀態的json array

	/**
	 * Looks up the views and builds both date pickers with today's date. It then takes one of two
	 * data paths. The list path fills the screen at once; the QR path shows a progress dialog and
	 * starts the background query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_construct_report);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);


		constructReportBack = (Button) findViewById(R.id.constructReportBack);
		constructReportSend = (Button) findViewById(R.id.constructReportSend);

		constructApplyAgent = (TextView)findViewById(R.id.constructApplyAgent);
		constructAddmitNumber = (TextView)findViewById(R.id.constructAddmitNumber);
		constructApplyNumber = (TextView)findViewById(R.id.constructApplyNumber);
		constructWorkName = (TextView)findViewById(R.id.constructWorkName);
		constructDigDay = (TextView )findViewById(R.id.constructDigDay);
		constructDigTime = (TextView )findViewById(R.id.constructDigTime);
		constructDigLocation = (TextView )findViewById(R.id.constructDigLocation);
		constructBlockOpenDesc = (TextView )findViewById(R.id.constructBlockOpenDesc);
		constructReportScrollView = (ScrollView) findViewById(R.id.constructReportScrollView);
		historyStatusList = (ListView) findViewById(R.id.historyStatusList);		// 申請的狀態列表


		 /******************** 取得日期時間 ****************************************/
		c = Calendar.getInstance(); // 取得現在的時間, 作為日期選擇的預設值

		// Converts the picked Gregorian year to the year counted from 1911 and turns the
		// zero-based month into 1 to 12. Example: 5 March 2024 arrives as 2024, 2, 5 and gives
		// "113/" followed by checkDigit(3), "/" and checkDigit(5).
		constructRecoverDialog = new DatePickerDialog( this, new DatePickerDialog.OnDateSetListener() { // year, monthOfYear, dayOfMonth 是選好的日期
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				constructResumeDate.setText( (year-1911)+"/"+ TimeFormat.checkDigit(monthOfYear+1)+"/"+TimeFormat.checkDigit(dayOfMonth));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		constructPauseDialog = new DatePickerDialog( this, new DatePickerDialog.OnDateSetListener() { // year, monthOfYear, dayOfMonth 是選好的日期
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				constructPauseDate.setText( (year-1911)+"/"+TimeFormat.checkDigit(monthOfYear+1)+"/"+TimeFormat.checkDigit(dayOfMonth));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));



		/******************** 設定監聽 ****************************************/
		constructReportBack.setOnClickListener(this);
		constructReportSend.setOnClickListener(this);

		// Hidden from the start, so the upload path in run() is not reachable from this screen as
		// laid out.
		constructReportSend.setVisibility(View.GONE);			// 先關閉送出


		/******************** 取得資料 ****************************************/
		result = getIntent().getStringExtra("ScanResult");		// QRcode掃描取得的資料
		fromlist = getIntent().getIntExtra("fromlist", 999);


		// List path: the data is already in memory, so it is read on the UI thread with no dialog.
		if(fromlist==0){
			list = GlobalVar.getInstance().getHistoryApplyList();			// 一開始的申請列表
			itemId=getIntent().getIntExtra("itemId", 0);					// 點選的是listView的第幾項
			initAuto();
		}else{
			/**************  從QR Code進來 *******************/
			dialog = ProgressDialog.show(this, "資料讀取中", "請稍候...");
			new ThreadWork(this).excute();
		}

		// Queued with post so that it runs after onCreate returns and the content is attached,
		// which keeps the page at the top once the list is filled.
		constructReportScrollView.post(new Runnable() {
			public void run() {
					// 將ScrollView滾動到頂端
					constructReportScrollView.scrollTo(0, 0);
			}
		});
	}


	/**
	 * Fills the header from the map at list[itemId]. It builds the coloured location text, then
	 * converts that entry's "status_list" JSONArray into statusList before refreshList uses it.
	 */
	private void initAuto() {
		digno = (String) list.get(itemId).get("DIGNO");

		constructApplyAgent.setText( (String) list.get(itemId).get("APPUNIT_NAME"));
		constructAddmitNumber.setText(digno);
		constructApplyNumber.setText((String) list.get(itemId).get("APP_NO"));
		constructWorkName.setText( (String) list.get(itemId).get("APP_PRJNAME"));
		constructDigDay.setText( TimeFormat.dateFormatToDay((String) list.get(itemId).get("PRJ_S_DATE")) + " ~ "	+
								 TimeFormat.dateFormatToDay((String) list.get(itemId).get("PRJ_E_DATE")));

		// An empty APP_TIME1 leaves the time view as the layout sets it; otherwise it shows
		// "APP_TIME1 ~ APP_TIME2".
		if(!((String)list.get(itemId).get("APP_TIME1")).equals(""))
			constructDigTime.setText( (String) list.get(itemId).get("APP_TIME1") + " ~ " + (String) list.get(itemId).get("APP_TIME2"));

		if(!((String)list.get(itemId).get("address")).equals("")){
			// Addresses are ";"-separated, one per dig site. The size fields below are matched to
			// them by position.
			String[] address =((String)list.get(itemId).get("address")).split(";");
			// The limit stops each size field from splitting into more pieces than there are
			// addresses, so extra pieces stay joined in the last entry. For two addresses, "3;4;5"
			// becomes "3" and "4;5". A field with fewer pieces than address leaves the missing
			// entries empty.
			String[] lenth =((String)list.get(itemId).get("A_LONG")).split(";", address.length);
			String[] wide =((String)list.get(itemId).get("A_WIDE")).split(";", address.length);
			String[] depth =((String)list.get(itemId).get("A_DEPTH")).split(";", address.length);
			String[] area =((String)list.get(itemId).get("AREA")).split(";", address.length);

			// The columns per site are address, length, width, depth and area, the indexes 0 to 4
			// that combineData reads.
			String[][] addressAndSize = new String[address.length][5];
			for(int i=0; i < address.length; i++){
				addressAndSize[i][0] = address[i];
				addressAndSize[i][1] = i < lenth.length ? lenth[i] : "";
				addressAndSize[i][2] = i < wide.length ? wide[i] : "";
				addressAndSize[i][3] = i < depth.length ? depth[i] : "";
				addressAndSize[i][4] = i < area.length ? area[i] : "";
			}

			constructDigLocation.setText( combineData(addressAndSize));
		}else{
			// "無" (none) is shown when the entry has no address at all.
			constructDigLocation.setText("無");
		}

		/************ 取得所有的申請狀態列表 ************/
		try {
			// Any failure here is printed and swallowed. statusList then keeps its earlier value,
			// which is null on first entry, and refreshList builds no rows.
			statusArray = (JSONArray)list.get(itemId).get("status_list");
			statusList = JsonTool.convertJSONArrayToList(statusArray, 0);
			GlobalVar.getInstance().setHistoryStatusList(statusList);
		} catch (Exception e) {
			e.printStackTrace();
		}


		/*********** 以下是列表內的方塊 ********************/
		refreshList(); // 刷新列表
	}

	/**
	 * Turns statusList into one flat row list. A group with work entries gives one row per entry
	 * plus a trailing row. A group with GROUP_CNT "0" gives two blank rows. Example: groups with
	 * counts 2 and 0 give rows with groupIndex 0, 1 and 2 for the first group and 0, 1 for the
	 * second, five rows in all.
	 */
	private void refreshList() {

		String[] from = {"historyBarTitle" , "historyBarDetail1", "historyBarDetail2",
				"groupId", "groupCnt", "groupIndex", "workActionColor", "workType", "attCnt", "attType"};			// 需要綁定的欄位
		// Only three view ids are given, so SimpleAdapter binds just the first three keys. The
		// other seven keys ride along in each map for DataListAdapter.getView to read.
		int[] to = { R.id.historyBarTitle, R.id.historyBarDetail1, R.id.historyBarDetail2};

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		if(statusList!=null){
			int statusSize = statusList.size();
			for(int i=0; i<statusSize; i++){
				/************ 取得某組的工作狀態列表 ************/

				String groupId = statusList.get(i).get("GROUP_ID").toString();
				String groupCnt = statusList.get(i).get("GROUP_CNT").toString();

				// GROUP_CNT is compared as text, so only the exact string "0" counts as an empty
				// group.
				if(!groupCnt.equals("0")){				// 有工作狀態時
					try {
						// Each non-empty group's list goes to GlobalVar in turn, so after the loop
						// GlobalVar holds the list of the last group converted.
						groupArray = (JSONArray)statusList.get(i).get("group_list");
						groupList = JsonTool.convertJSONArrayToList(groupArray, 0);
						GlobalVar.getInstance().setHistoryGroupList(groupList);
					} catch (Exception e) {
						e.printStackTrace();
					}


					/************  以下是工作狀態內的方塊-組裡的原因  ********************/
					int groupSize = groupList.size();
					for(int j=0; j < groupSize; j++){
						String historyBarDetail1 = "", historyBarDetail2 = "";
						String workDate = "";

						// Slashes are stripped so that the length test below can tell the date
						// style apart.
						if(groupList.get(j).get("WORK_DATE")!=null)
							workDate = groupList.get(j).get("WORK_DATE").toString().replace("/", "").trim();					// 日期

						// An 8-digit value is read as a Gregorian date and converted first; 6 or 7
						// digits are formatted as they stand. Example: "2024/03/05" becomes
						// "20240305" (8 digits) and goes through westToMing; "113/03/05" becomes
						// "1130305" (7 digits). Non-numeric text is shown unchanged.
						if(ShareTool.isNumeric(workDate)){

							if(workDate.trim().length()==8)
								workDate =  TimeFormat.dateFormatToDay(TimeFormat.westToMing(workDate));						// 西元日期轉為民國日期
							else if(workDate.trim().length()>=6)
								workDate =  TimeFormat.dateFormatToDay(workDate);
						}

						historyBarDetail1 = workDate;

						// historyBarDetail2 stays "" unless WORK_RESULT is present and non-empty.
						if(groupList.get(j).get("WORK_RESULT")!=null&&!groupList.get(j).get("WORK_RESULT").toString().isEmpty())
							historyBarDetail2 = groupList.get(j).get("WORK_RESULT").toString();

							// The row keeps WORK_COLOR, WORK_TYPE, ATT_CNT and attachment_type so
							// the adapter can colour the row and show the attachment icons.
							HashMap<String, Object> item = getPutData(from, groupList.get(j).get("TASKS_NAME").toString(), // historyBarTitle
																			historyBarDetail1,	// historyBarDetail1
																			historyBarDetail2,  // historyBarDetail2
																			groupId,			// groupId
																			groupCnt,			// groupCnt
																			String.valueOf(j),	// groupIndex
																			groupList.get(j).get("WORK_COLOR").toString(),			// WORK_COLOR
																			groupList.get(j).get("WORK_TYPE").toString(),
																			groupList.get(j).get("ATT_CNT").toString(),
																			groupList.get(j).get("attachment_type").toString());

							data.add(item);

					}

					//HashMap載入資料
					HashMap<String, Object> item = getPutData(from, "" , // historyBarTitle
																	"",	// historyBarDetail1
																	"",  // historyBarDetail2
																	groupId,			// groupId
																	groupCnt,			// groupCnt
																	String.valueOf(groupList.size()), // groupIndex
																	"",			// WORK_COLOR
																	"2", "", "");		// 每組最後增加一行empty

						//HashMap載入資料
						data.add(item);


				}else{
					// 狀態為0時，加入兩行空白
					String workType = "1";
					for(int k=0; k < 2; k++){
						//HashMap載入資料
						HashMap<String, Object> item = getPutData(from, "",  // historyBarTitle
																			"",  // historyBarDetail1
																			"",  // historyBarDetail2
																			groupId,			// groupId
																			groupCnt,			// groupCnt
																			String.valueOf(k), // groupIndex
																			"",			// WORK_COLOR
																			workType, "", "");

						data.add(item);
					}
				}




			}
			//建立Adapter
			adapter = new DataListAdapter(this, data, R.layout.list_history_status_list,
					from, to);
			historyStatusList.setAdapter(adapter);

			ShareTool.getListViewSize(historyStatusList);

		}

	}


	/**
	 * Puts the ten values under from[0] to from[9] in argument order, so from needs at least ten
	 * keys arranged as refreshList declares them.
	 */
	public HashMap<String, Object> getPutData(String[] from, String taskName, String detail1, String detail2,
	String groupId, String groupCnt, String groupIndex, String workColor, String workType, String attCnt, String attType) {

		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(from[0], taskName);
		item.put(from[1], detail1);
		item.put(from[2], detail2);
		item.put(from[3], groupId);
		item.put(from[4], groupCnt);
		item.put(from[5], groupIndex);
		item.put(from[6], workColor);
		item.put(from[7], workType);
		item.put(from[8], attCnt);
		item.put(from[9], attType);

		return item;
	}





	/**
	 * Back leaves with the same slide animation used on entry. Send sets wantSend before the check
	 * so that run and afterRun take the upload branch.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.constructReportBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.constructReportSend:

			wantSend=true;
			constructReportCheck();

			break;
		case R.id.constructResumeDate:
			constructRecoverDialog.show();
			break;
		case R.id.constructPauseDate:
			constructPauseDialog.show();
			break;


		}
	}

	private boolean textViewIsEmpty(TextView etText) {
		return etText.getText().toString().trim().length() == 0;
	}

	/**
	 * sendOrNot is a fixed local, and the connectivity check and upload thread sit behind it.
	 */
	private void constructReportCheck(){
		// 目前停用送出
		boolean sendOrNot = false;

		if (sendOrNot) {
			// 確認是否有網路
			if (TransportFactory.getInstance().haveInternet(this)) {

				dialog = ProgressDialog.show(this, "資料傳送中", "請稍候...");
				new ThreadWork(this).excute();

			} else {
				// 無網路
				ShareTool
						.alertMessage(
								this,
								"網路驗證錯誤",
								"無法連接網路或後端數據庫沒有回應， 目前無法傳送");

			}

		}
	}




	@Override
	protected void onResume() {
		super.onResume();

	}


	/**
	 * Upload branch: posts the permit number, application number, current time and the two dates
	 * with their slashes removed, so "113/03/05" is sent as "1130305". Query branch: asks for the
	 * entry whose QR value matches result within the user's unit. Any exception in the upload
	 * branch sets resultString to "", which afterRun treats as failure.
	 */
	@Override
	public void run() {
		if (wantSend) {
		    String  ip = getResources().getString(R.string.IPgis);
			String url = ip + "/tccgraAppWebServices/uploadConstructReport.aspx";
			try {
				SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
				HttpPostUtil conn = new HttpPostUtil(url);

				// The millisecond timestamp is a text parameter, and PSN_NO falls back to "" when
				// no user id is stored in the "Preference" file.
				conn.addTextParameter("date", "" + new Date().getTime());
				conn.addTextParameter("PSN_NO", settings.getString("userId_preference", ""));
				conn.addTextParameter("DIGNO", constructAddmitNumber.getText().toString());
				conn.addTextParameter("APPNO", constructApplyNumber.getText().toString());
				conn.addTextParameter("NOWTIME", TimeFormat.getTimeToDay());
				conn.addTextParameter("SUSPEND_TIME", constructPauseDate.getText().toString().replace("/", ""));
				conn.addTextParameter("RECOVER_TIME", constructResumeDate.getText().toString().replace("/", ""));

				resultString = conn.send();
				jsonObject = JsonTool.toJsonObject(new ByteArrayInputStream(resultString.getBytes()));

			} catch (Exception e) {
				resultString = "";
				e.printStackTrace();
			}

		}else{
		    String  ip = getResources().getString(R.string.IPgis);
			String url = ip + "/tccgraAppWebServices/getApplyDataList.aspx?";
			try {
				// choice=3 with only unitId and qrdigno set; the other filters are sent blank.
				url += "choice=3";
				url += "&unitId="+GlobalVar.getInstance().getUnitId();
				url += "&digno=";
				url += "&address=";
				url += "&sdate=";
				url += "&edate=";
				url += "&lat=";
				url += "&lon=";
				url += "&qrdigno="+result;
				// If this throws, qrJsonObject keeps its earlier value (null on first use). The
				// count lookup in afterRun then fails and ends in its catch.
				qrJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
			} catch (Exception e) {
				resultString = "";
			}
		}
	}


	/**
	 * Runs after run() and updates the views from what it stored. It dismisses the progress dialog
	 * first in both branches.
	 */
	@Override
	public void afterRun() {
		if(wantSend){
			try {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// The empty check comes first, so jsonObject is never read after a failed request.
				// Success needs the reply field "result" to equal "1".
				if (!resultString.equals("")&&jsonObject.getString("result").equals("1")) {
					new AlertDialog.Builder(this).setTitle("傳送成功")
							.setMessage("施工通報紀錄表已成功傳送")
							.setCancelable(false)
							.setPositiveButton("知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											onBackPressed();
											overridePendingTransition(
													android.R.anim.slide_in_left,
													android.R.anim.slide_out_right);
										}
									}).show();


				} else {
					ShareTool.alertMessage(this, "傳送失敗", "無法連接網路或後端數據庫沒有回應， 目前無法傳送");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Placed after the try, so it is reset even when the reply cannot be parsed.
			wantSend=false;
		}else{
			if(dialog!=null) {
				dialog.dismiss();
				dialog = null;
			}
			try {

				// A count of 0 means the scanned code is not one of this unit's permits; the else
				// branch then closes the screen.
				int qrcodeCount = Integer.parseInt(qrJsonObject.get("count").toString());

				if (qrcodeCount!=0){
					// list is replaced by the reply. Each reply entry's address and size fields
					// are copied whole as one location row, not split on ";" as initAuto does.
					list = JsonTool.convertJSONArrayToList(qrJsonObject.getJSONArray("list"), 0);
					String[][] addressAndSize = new String[list.size()][5];
					for(int i=0; i<list.size(); i++){

						addressAndSize[i][0] = list.get(i).get("address").toString();
						addressAndSize[i][1] = list.get(i).get("A_LONG").toString();
						addressAndSize[i][2] = list.get(i).get("A_WIDE").toString();
						addressAndSize[i][3] = list.get(i).get("A_DEPTH").toString();
						addressAndSize[i][4] = list.get(i).get("AREA").toString();
					}


					// The agent name comes from the logged-in unit in GlobalVar, not from the
					// reply. The other header fields come from the first entry.
					constructApplyAgent.setText(GlobalVar.getInstance().getUnitName());
					constructAddmitNumber.setText( (String) list.get(0).get("DIGNO"));					// 准字號
					constructWorkName.setText((String) list.get(0).get("APP_PRJNAME"));					// 工程名稱
					constructDigDay.setText( TimeFormat.dateFormatToDay((String) list.get(0).get("PRJ_S_DATE")) +
											 " ~ " + TimeFormat.dateFormatToDay((String) list.get(0).get("PRJ_E_DATE")));

					constructApplyNumber.setText((String) list.get(0).get("APP_NO"));

					if(!((String)list.get(itemId).get("APP_TIME1")).equals(""))
						constructDigTime.setText( (String) list.get(itemId).get("APP_TIME1") + " ~ " + (String) list.get(itemId).get("APP_TIME2"));

					if(!((String)list.get(0).get("address")).equals(""))
						constructDigLocation.setText( combineData(addressAndSize));
					else
						constructDigLocation.setText("無");


				}else{//沒有使用貴單位的QRcode

					// Not cancellable, so the only way out is the button, which leaves this
					// screen.
					new AlertDialog.Builder(this).setTitle("QRcode驗證")
							.setMessage("你拍攝的QRcode並非貴單位所使用， 請使用貴單位擁有的挖掘道路許可證書")
							.setCancelable(false)
							.setPositiveButton("知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											onBackPressed();
											overridePendingTransition(
													android.R.anim.slide_in_left,
													android.R.anim.slide_out_right);
										}
									}).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}





	/**
	 * Builds two lines per site, joined by "\n" with none after the last. The first line holds the
	 * number and address; the second, coloured gray, holds length, width, area and depth in that
	 * order, reading columns 1, 2, 4 and 3. An empty value shows as "無".
	 */
	private SpannableStringBuilder combineData(String[][] address){
		String showAdd = "";
		int[] sizeOfg = new int[address.length];
		int[] sizeOfb = new int[address.length];

		for(int i=0; i<address.length; i++){
			String blackText = "", grayText = "";

			blackText = (i+1)+"."+address[i][0];
			grayText = "   長 : "+(address[i][1].equals("")?"無":address[i][1])+
					"; 寬 : "+(address[i][2].equals("")?"無":address[i][2])+
					"; 面積 : "+(address[i][4].equals("")?"無":address[i][4])+
					"; 深 : "+(address[i][3].equals("")?"無":address[i][3]);

			sizeOfb[i] = blackText.length();
			sizeOfg[i] = grayText.length();

			showAdd+= blackText+"\n"+grayText;
			if(i!=(address.length-1)) showAdd+= "\n";
		}

		SpannableStringBuilder style2=new SpannableStringBuilder(showAdd);

		// Each span starts at the newline before a gray line and ends after its last character; j
		// adds the newlines already passed. Example: black lengths 5 and 6 and a gray length of 20
		// for the first site give a first span of 5 to 26. spanPos then becomes 26 + 6 = 32, and
		// the second span starts at 33.
		int spanPos=0;
		for(int j=0; j < address.length; j++){																// 將每個地點的尺寸說明設為灰色
			spanPos += sizeOfb[j];
			int b = sizeOfg[j];
			style2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.graytext)),
					(spanPos+j), (spanPos+b+j+1), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			spanPos += b+1;
		}

		return style2;
	}


	// 點選空白處會把鍵盤收起來
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Acts only on ACTION_DOWN and always passes the event on, so taps still reach their views
		// after the keyboard hides.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// 判斷點擊位置是否在輸入框之外
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			// The field's window position is compared with the touch point using strict bounds, so
			// a touch exactly on an edge counts as outside.
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			} else {
				return true;
			}
		}
		// 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditText上，和用户用轨迹球选择其他的焦点
		return false;
	}

	// 隐藏软键盘
	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}


	/**
	 * Picks the row icon by groupId "1" to "6"; any other id leaves the image unchanged.
	 * nextGroupCnt tells whether any later group has entries, which chooses between the "on" and
	 * "pass" image. statusListSize is passed as 0 in every call.
	 */
	private void setListImg(String groupId, String groupCnt, String groupIndex , ImageView img){
		int statusListSize=0, nextGroupCnt=0;

		nextGroupCnt = getAllGroupCount(groupId);							// 此组之后的状态数量

		if(groupId.equals("1")){

			if(groupIndex.equals("0"))
				setImgSrc(groupId, img, statusListSize, nextGroupCnt, R.drawable.stage1_on, R.drawable.stage1_pass);
			else
				setImgSrc(groupId, img, statusListSize, nextGroupCnt, R.drawable.line_on, R.drawable.line_pass);

		}else if(groupId.equals("2")){

			setImgGroup(groupId, groupCnt, groupIndex, img, statusListSize, nextGroupCnt, R.drawable.stage2_off, R.drawable.stage2_on, R.drawable.stage2_pass);

		}else if(groupId.equals("3")){

			setImgGroup(groupId, groupCnt, groupIndex, img, statusListSize, nextGroupCnt, R.drawable.stage3_off, R.drawable.stage3_on, R.drawable.stage3_pass);

		}else if(groupId.equals("4")){

			setImgGroup(groupId, groupCnt, groupIndex, img, statusListSize, nextGroupCnt, R.drawable.stage4_off, R.drawable.stage4_on, R.drawable.stage4_pass);

		}else if(groupId.equals("5")){

			setImgGroup(groupId, groupCnt, groupIndex, img, statusListSize, nextGroupCnt, R.drawable.stage5_off, R.drawable.stage5_on, R.drawable.stage5_pass);

		}else if(groupId.equals("6")){
			// Group 6 ignores later groups: index 0 shows the off or on circle depending on its
			// own count, and any other index shows line_null.
			if(groupCnt.equals("0")){			// 此组没有工作状态时
				if(groupIndex.equals("0")){

					img.setImageResource(R.drawable.stage6_off);								// 状态圈
				}else
					img.setImageResource(R.drawable.line_null);
			}else{
				if(groupIndex.equals("0"))
				img.setImageResource(R.drawable.stage6_on);


				else img.setImageResource(R.drawable.line_null);
			}
		}
	}


	/**
	 * An empty group with no entries after it shows the off circle at index 0 and line_on on its
	 * second blank row. Otherwise setImgSrc chooses between on and pass, for the circle or the
	 * line.
	 */
	public void setImgGroup(String groupId, String groupCnt, String groupIndex , ImageView img, int statusListSize, int nextGroupCnt, int draw1, int draw2, int draw3){
		if(groupCnt.equals("0")&&(nextGroupCnt==0)){			// 此组及之后都没有工作状态时
			if(groupIndex.equals("0"))
				img.setImageResource(draw1);

			else
				img.setImageResource(R.drawable.line_on);
		}else{
			if(groupIndex.equals("0"))
				setImgSrc(groupId, img, statusListSize, nextGroupCnt, draw2, draw3);
			else
				setImgSrc(groupId, img, statusListSize, nextGroupCnt, R.drawable.line_on, R.drawable.line_pass);
		}
	}

	/**
	 * draw1 is used when no later group has entries (the current stage); draw2 is used when later
	 * groups have entries (a passed stage).
	 */
	public void setImgSrc(String groupId, ImageView img, int statusListSize, int nextGroupCnt, int draw1, int draw2){
		if(nextGroupCnt==0){	// 在全部的状态无更大的 groupId 时
				img.setImageResource(draw1);
		}else{							// 其他的圈圈
			img.setImageResource(draw2);
		}
	}

	/**
	 * Sums GROUP_CNT from list index int(groupId) to the end. When entry i is group i+1, this is
	 * the total of all later groups. Example: groupId "2" with counts [3,0,1,0,0,0] adds indexes 2
	 * to 5 and gives 1, so group 2 draws as passed.
	 */
	private int getAllGroupCount(String groupId){
		int result = 0;

		if(statusList!=null)
			for(int i=Integer.parseInt(groupId); i<statusList.size();i++){
				result+=Integer.parseInt(statusList.get(i).get("GROUP_CNT").toString());
		}
		return result;
	}


	public class ImageAdapter extends SimpleAdapter{
		private ArrayList<HashMap<String, Object>> mData;

		public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			final View rowView = super.getView(position, convertView, parent);	// 取得此行Item.

			ImageView img = (ImageView) rowView.findViewById(R.id.statusImg);


			if(Integer.parseInt(mData.get(pos).get("groupIndex").toString())%3==0																	// 第一个
			 || mData.get(pos).get("groupIndex").toString().equals("-1") || mData.get(pos).get("groupIndex").toString().equals("0") ){ // -1 值没有状态的状况. 0 有工作内容时
				setListImg(mData.get(pos).get("groupId").toString(),
						   mData.get(pos).get("groupCnt").toString(),
						   mData.get(pos).get("groupIndex").toString(), img);
			}else{
				img.setVisibility(View.GONE);
			}


			return rowView;
		}


	  }

	/**
	 * Lets SimpleAdapter bind the three text views, then uses the extra keys on each row map.
	 * These set the colour, the visible detail line, the stage icon and the attachment or detail
	 * icon.
	 */
	public class DataListAdapter extends SimpleAdapter{
		private ArrayList<HashMap<String, Object>> mData;

		public DataListAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			final View rowView = super.getView(position, convertView, parent);	// 取得此行Item.


			ImageView statusImg1 = (ImageView) rowView.findViewById(R.id.statusImg1);
			ImageView statusImg2 = (ImageView) rowView.findViewById(R.id.statusImg2);
			ImageView historyAtt= (ImageView) rowView.findViewById(R.id.historyAtt);			// 附加檔案圖示
			ImageView historyDetail= (ImageView) rowView.findViewById(R.id.historyDetail);		// 詳細資料圖示

			TextView historyBarTitle = (TextView) rowView.findViewById(R.id.historyBarTitle);
			TextView historyBarDetail1 = (TextView) rowView.findViewById(R.id.historyBarDetail1);
			TextView historyBarDetail2 = (TextView) rowView.findViewById(R.id.historyBarDetail2);

			LinearLayout historyBarDetail1Layout = (LinearLayout) rowView.findViewById(R.id.historyBarDetail1Layout);
			LinearLayout historyBarDetail2Layout = (LinearLayout) rowView.findViewById(R.id.historyBarDetail2Layout);

			historyBarTitle.setText(mData.get(pos).get("historyBarTitle").toString());

			// Only the value "red" changes the colours; other values keep the layout's colours.
			String statusColor = mData.get(pos).get("workActionColor").toString();
			if(statusColor!=null&&statusColor.equals("red")){
				historyBarTitle.setTextColor(getResources().getColor(R.color.red));
				historyBarDetail1.setTextColor(getResources().getColor(R.color.red));
				historyBarDetail2.setTextColor(getResources().getColor(R.color.red));
			}

			// 第一行显示工作日期
			historyBarDetail1.setText( mData.get(pos).get("historyBarDetail1").toString().isEmpty()?"":" "+mData.get(pos).get("historyBarDetail1").toString());

			// workType "2" rows, meaning trailing rows and entries whose WORK_TYPE is "2", show
			// the result line with the icon in statusImg2. Every other row shows the date line
			// with the icon in statusImg1.
			if(mData.get(pos).get("workType").toString().equals("2")){		// 第二行显示工作内容

				historyBarDetail1Layout.setVisibility(View.GONE);
				historyBarDetail2.setText(mData.get(pos).get("historyBarDetail2").toString());
				setListImg(mData.get(pos).get("groupId").toString(),
						   mData.get(pos).get("groupCnt").toString(),
						   mData.get(pos).get("groupIndex").toString(), statusImg2);
			}else{

				setListImg(mData.get(pos).get("groupId").toString(),
						   mData.get(pos).get("groupCnt").toString(), mData.get(pos).get("groupIndex").toString(), statusImg1);

				historyBarDetail2Layout.setVisibility(View.GONE);
			}

			ImageView imgView = null;
			// With a non-zero ATT_CNT, "ATT" shows the attachment icon and "PIC" shows the detail
			// icon. Any other type shows neither and adds no click handler.
			if(!mData.get(pos).get("attCnt").toString().equals("0")){		// 附件数不为0时

				if(mData.get(pos).get("attType").toString().equals("ATT")){	// 有附加檔案

					historyAtt.setVisibility(View.VISIBLE);
					historyDetail.setVisibility(View.GONE);
					imgView = historyAtt;

				}else if(mData.get(pos).get("attType").toString().equals("PIC")){	// 填寫的詳細資料

					historyAtt.setVisibility(View.GONE);
					historyDetail.setVisibility(View.VISIBLE);
					imgView = historyDetail;
				}

			}

			if(imgView!=null)
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!mData.get(pos).get("attCnt").toString().equals("0")){

						// Passes the row position and group keys together with itemId and the
						// header texts, so that the detail screen can find the row it came from.
						Intent intent = new Intent(HistoryConstructReportActivity.this, HistoryConstructReportDetailActivity.class);

						intent.putExtra("itemId", itemId);
						intent.putExtra("listPos", pos);	// 在listView中的第几项
						intent.putExtra("applyStatus", mData.get(pos).get("historyBarTitle").toString());
						intent.putExtra("groupId", mData.get(pos).get("groupId").toString());
						intent.putExtra("groupIndex", mData.get(pos).get("groupIndex").toString());

						intent.putExtra("applyNumber", constructApplyNumber.getText().toString());
						intent.putExtra("workName",  constructWorkName.getText().toString());
						startActivity(intent);
					}
				}
			});
			return rowView;
		}

	}


}
