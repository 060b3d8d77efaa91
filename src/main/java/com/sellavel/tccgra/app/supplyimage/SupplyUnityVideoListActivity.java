/*
 * Shows one stored work record as groups of dig locations, lets the user edit each location's
 * length, width, depth and area, and uploads the record's pending photos to the web service one at
 * a time. onCreate reads the record at the itemId index of GlobalVar.getRecords() and builds one
 * list section per group from its "ulist", each section holding the group's "llist" rows. Every
 * text edit is written into the row maps and saved with GlobalVar.writeRecords. A send starts a
 * chain: hasNeedSend finds the next photo whose status is not "1" and stores its position in
 * fields, run posts it on a ThreadWork thread, and afterRun marks it sent and starts the next one.
 * When no photo is left, the record and its folder on external storage are deleted.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import ezek.ui.ClearableEditText;
import ezek.ui.SeparatedListVideoAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ThreadAdapter for ThreadWork, so run does the upload off the UI thread and afterRun
 * handles the reply after it.
 */
public class SupplyUnityVideoListActivity extends Activity implements ThreadAdapter,
		View.OnClickListener {
	private static final String PROBLEM_FOLDER_NAME = "folderPipeProblem";
	private static final String MAP_PICTURE_LIST_NAME = "map_picture_list";
	
	private static final int PIC_TYPE_ACWORK = 1; // 施工照片
	private static final int PIC_TYPE_REPAIR = 2; // 修復照片
	/**
	 * Passed unchanged to SeparatedListVideoAdapter each time refreshList builds a new adapter.
	 */
	private String tag = "";
	/**
	 * resultString holds the raw upload reply and is reset to "" when run fails, which sends
	 * afterRun to the retry dialog.
	 */
	private String resultString = "", dispatch_no;
	private String picType = ""; // 影像代碼
	private String addr, lnum;
	/**
	 * folderNum is the position of the photo to upload in pictureList; picCount is reset to 1 on
	 * each send click, grows by one per accepted photo, and is posted as "picCount".
	 */
	private int folderNum, picCount = 1;
	/**
	 * index1 to index5 form the upload cursor that hasNeedSendDetail sets and afterRun uses to
	 * write the sent status back into the right nested list.
	 */
	private int index1, index2, index3, index4, index5, workType;
	/**
	 * Position of the pending photo's row in clList; sendCheck and run read that row's
	 * measurements through it.
	 */
	private int llist_index;
	private JSONObject jsonObject;

	private int itemId;
	private TextView supplyUnityDisAddmitNumber, supplyUnityDisLocation;
	private Button supplyUnityBack, supplyUnitySend;
	private ListView supplyUnityDisDetailList;
	/**
	 * pictureList is the photo list of the current upload target and is shared by
	 * hasNeedSendDetail, run and afterRun, so none of them may be called out of that order.
	 */
	private List<HashMap<String, Object>> pictureList, problemList;
	private TextView supplyUnityTittle, supplyUnityDisDispathNumber,
			supplyUnityWorkdate, supplyUnityWorkType;
	private SeparatedListVideoAdapter adapter;
	private View alert_view;
	private EditText  itemLoc;
	private int action;
	private ProgressDialog prodig;
	/**
	 * Created on the UI thread in the field initializer.
	 */
	private Handler handler = new Handler();
	private ScrollView supplyUnityScroll;
	/**
	 * Static, so getParentList lets other classes reach the groups of the record this screen last
	 * loaded.
	 */
	private static List<HashMap<String, Object>> parentList = null;
	/**
	 * Overwritten by setSection, hasNeedSend and deleteFolder, so its value is whatever the last
	 * of them set; sendCheck and run rely on hasNeedSend having been the last.
	 */
	List<HashMap<String, Object>> clList = null;
	/**
	 * pipePno starts empty on each send and then holds the PIPE_PNO of the last reply, which goes
	 * out with the next problem photo.
	 */
	private String pipePno = "", appno, digno, u_digno_pre;

	public static SupplyUnityVideoListActivity instance = new SupplyUnityVideoListActivity();

	public static SupplyUnityVideoListActivity getInstance() {
		return instance;
	}

	/**
	 * Returns null until initRecordList has found a record at the current itemId.
	 */
	public static List<HashMap<String, Object>> getParentList(){
		return parentList;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_unity_detail);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		supplyUnityBack = (Button) findViewById(R.id.supplyUnityBack);
		supplyUnitySend = (Button) findViewById(R.id.supplyUnitySend);
		supplyUnityDisAddmitNumber = (TextView) findViewById(R.id.supplyUnityDisAddmitNumber);
		supplyUnityDisLocation = (TextView) findViewById(R.id.supplyUnityDisLocation);
		supplyUnityTittle = (TextView) findViewById(R.id.supplyUnityTittle);
		supplyUnityTittle.setText(getResources().getString(R.string.videoUpTittle));
		supplyUnityDisDetailList = (ListView) findViewById(R.id.supplyUnityDisDetailList);

		supplyUnityWorkdate = (TextView) findViewById(R.id.supplyUnityWorkdate);
		supplyUnityDisDispathNumber = (TextView) findViewById(R.id.supplyUnityDisDispathNumber);
		supplyUnityWorkType = (TextView) findViewById(R.id.supplyUnityWorkType);

		supplyUnityBack.setOnClickListener(this);
		supplyUnitySend.setOnClickListener(this);
		supplyUnitySend.setVisibility(View.GONE); //按鈕隱藏
		// Index into GlobalVar.getRecords(); it defaults to 0 when the intent carries no "itemId".
		itemId = getIntent().getIntExtra("itemId", 0);
		digno = getIntent().getStringExtra("digno");
		
		GlobalVar.getInstance().setGlobalItemId(itemId);
		// ----alert------//
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated once and handed to every dialog infoDialog opens, so itemLoc keeps its text
		// until clearItemLoc empties it.
		alert_view = factory.inflate(R.layout.unity_add_loc_dialog, null);
		itemLoc = (EditText) alert_view.findViewById(R.id.itemLoc);

		supplyUnityScroll = (ScrollView) findViewById(R.id.supplyUnityScroll);

		action = 1;
		initAuto();
		// Posted so the scroll runs after layout, once refreshList has set the list's fixed
		// height, and the screen opens at the top.
		supplyUnityScroll.post(new Runnable() {
			public void run() {
				supplyUnityScroll.scrollTo(0, 0);
			}
		});
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}
	}

	private void initAuto() {
		HashMap<String, Object> mainMap = null;
		// Each key read below must be present; a missing one throws NullPointerException from
		// toString and ends onCreate.
		mainMap = (HashMap<String, Object>) GlobalVar.getRecords().get(itemId);

		supplyUnityDisAddmitNumber.setText(mainMap.get("DIGNO").toString());
		supplyUnityDisLocation.setText(mainMap.get("ROUTE").toString());

		supplyUnityWorkdate.setText(TimeFormat.dateFormatToDay((String) mainMap.get(
				"DIGSDATE"))
				+ "~"
				+ TimeFormat.dateFormatToDay((String) mainMap.get("DIGEDATE")));
		dispatch_no = mainMap.get("DISPATCH_NO").toString();
		supplyUnityDisDispathNumber.setText(dispatch_no);

		u_digno_pre = mainMap.get("U_DIGNO_PRE").toString();

		// WORKTYPE 1 shows the trench-work label and any other number shows the road-milling
		// label; a non-numeric value throws NumberFormatException.
		workType = Integer.parseInt(mainMap.get("WORKTYPE").toString());
		supplyUnityWorkType.setText(workType == 1 ? "AC管溝施工" : "AC道路銑鋪復舊");
				
		initRecordList(); //欲先撈取未銷單資料
		refreshList();
	}

	private void initRecordList() {

		// A missing, empty or too-short record list leaves parentList null, and refreshList then
		// adds no sections.
		if (GlobalVar.getRecords() != null
				&& GlobalVar.getRecords().size() > 0
				&& GlobalVar.getRecords().size() > itemId) {

			parentList = (List<HashMap<String, Object>>) ((Map<String, Object>) GlobalVar
					.getRecords().get(itemId)).get("ulist");
			GlobalVar.getInstance().setSupplyUList(parentList);
		} else {
			parentList = null;
			GlobalVar.getInstance().setSupplyUList(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads "ulist" again after another screen such as SupplyUnityFolderActivity returns, then
		// refreshes the photo counts through setImageNum.
		initRecordList();
		setImageNum();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaving needs confirmation, since photos not yet sent stay in the stored records.
		case R.id.supplyUnityBack:
			new AlertDialog.Builder(this)
					.setTitle("紀錄單尚未傳送")
					.setMessage("填寫的紀錄單資料尚未傳送至後端伺服主機, 你確定不傳送直接離開?")
					.setCancelable(false)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface arg0, int arg1) {
									onBackPressed();
									overridePendingTransition(
											android.R.anim.slide_in_left,
											android.R.anim.slide_out_right);
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface arg0, int arg1) {
								}
							}).show();
			break;
		case R.id.supplyUnitySend:
			if (TransportFactory.getInstance().haveInternet(this)) { // internet
																		// check
				picCount = 1; // 記錄圖片張數
				pipePno = ""; // reset
				// Besides its "0", "1" or "2" answer, hasNeedSend fills appno, lnum, addr, clList
				// and the cursor fields that sendCheck and run read.
				String needSend = hasNeedSend();
				if (!needSend.equals("0")) {
					// Mode "1" needs the target row's four measurements filled; mode "2" always
					// passes.
					if (sendCheck(needSend)) {
						prodig = ProgressDialog.show(
								this,
								"資料傳送中",
								"請稍候...");
						// Starts the chain; afterRun calls ThreadWork again for each next photo.
						new ThreadWork(this).excute();
					}
				} else
					ShareTool.alertMessage(this, "欄位檢核", "無可傳送的資料");
			} else
				ShareTool.alertMessage(this, "網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應， 無法使用此功能");
			break;
		default:
			break;
		}
	}

	//佈list結構
	private void refreshList() {
		// totalCount adds up the rows of every section and is used only for the height.
		int totalCount=0,count=0;
		adapter = new SeparatedListVideoAdapter(this, supplyUnityDisDetailList, tag);
		try {
			if (parentList != null) {

				for (int i = 0; i < parentList.size(); i++) { // 工單最外層
					count = setSection(i); //階層
					totalCount=totalCount+count;
				}

				// 重新计算ListView的高度
				supplyUnityDisDetailList.setAdapter(adapter);
				int listViewSize=ShareTool.getSectionVideoListViewSize( supplyUnityDisDetailList );
				Log.e("~YYao~","listViewSize::" +listViewSize);
				ViewGroup.LayoutParams params;
				params = supplyUnityDisDetailList.getLayoutParams();
				// Sets an explicit height from the measured rows plus padding per row and per
				// group; with groups of 3 and 1 rows, totalCount is 4, so the extra is 4 ×
				// getConvertPixels(6) plus 2 × getConvertPixels(20).
				params.height = listViewSize +   ShareTool.getConvertPixels(this,6)*totalCount+ ShareTool.getConvertPixels(this,20)*parentList.size();
				Log.e("~YYao~","height::" +params.height +"    parentList.size()::" + parentList.size());
				supplyUnityDisDetailList.setLayoutParams(params);

			}
		} catch (Exception ex) {
			Log.e("~YYao~", "refreshList-ex::" + ex.toString());
		}
	}

	/**
	 * Adds section i, titled with the group's APP_NO, to the adapter and returns its row count, or
	 * 0 when "llist" is missing or is not a list.
	 */
	public int setSection(int i) {
		int m=0 ; 
		 
		String[] from = new String[] { "supplyUnityDigLoc" };
		int[] to = new int[] { R.id.supplyUnityDigLoc };
		HashMap<String, Object> groupHash = null; //階層
		groupHash = new HashMap<String, Object>();

		groupHash.put("APP_NO",
				parentList.get(i).get("APP_NO").toString()); // APP_NO
		groupHash.put("APP_PRJNAME", parentList.get(i)
				.get("APP_PRJNAME").toString()); // APP_PRJNAME
		groupHash.put("APPUNIT_NAME", parentList.get(i)
				.get("APPUNIT_NAME").toString()); // APPUNIT_NAME

		String title = groupHash.get("APP_NO").toString();
		
		// The row adapter is given this group's llist, or an empty list when it is missing.
		List notes =  new ArrayList();
		try {
			clList = (List<HashMap<String, Object>>) parentList.get(i).get("llist");
			// Throws when "llist" is null, which the empty catch turns into a section with no
			// rows.
			m = clList.size();
			notes = clList;
		}catch(Exception ex){}
		
		SimpleAdapter sAdapter = new CustomUnitContentAdapter(this, notes,
				R.layout.list_unit_detail_content_list, // 子层的资源ID
				from, to, i);
		adapter.addSection(title, groupHash, sAdapter);
		return m;
	}

	/**
	 * Row adapter for one group; mIndex is the group's position in parentList and ties every edit
	 * and click back to that group.
	 */
	public class CustomUnitContentAdapter extends SimpleAdapter {
		private Context customContext;
		private List mData;
		private final int mIndex;

		public CustomUnitContentAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, int index) {
			super(context, data, resource, from, to);
			customContext = context;
			mData = data;
			mIndex = index;
		}

		/**
		 * Plain SimpleAdapter view with none of the custom binding below.
		 */
		public View getNondisView(int position, View view, ViewGroup parent) {
			return super.getView(position, view, parent);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			LayoutInflater mInflater = (LayoutInflater) customContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = super.getView(index, convertView, parent);
			// 這個方法裡面做一些你想定制的事
			Map map = null;
			map = (HashMap<String, Object>) mData.get(index); // 子layout
			Map map2 = null;
			// Reads the same row through parentList, so edits and display both follow the current
			// group list.
			map2 = ((List<HashMap<String, Object>>) parentList
					.get(mIndex).get("llist")).get(index);

			final EditText supplyUnityLongInput, supplyUnityWidthInput, supplyUnityHeightInput, supplyUnityAreaInput;

			TextView supplyUnityDigLocTitle, supplyUnityDigLoc;			
			TextView supplyUnityPic;
			LinearLayout supplyUnityAdd;

			supplyUnityDigLocTitle = (TextView) convertView
					.findViewById(R.id.supplyUnityDigLocTitle);
			supplyUnityDigLoc = (TextView) convertView
					.findViewById(R.id.supplyUnityDigLoc);

			supplyUnityLongInput = ((ClearableEditText) convertView.findViewById(R.id.supplyUnityLong)).getEditText();
			supplyUnityWidthInput = ((ClearableEditText) convertView.findViewById(R.id.supplyUnityWidth)).getEditText();
			supplyUnityHeightInput = ((ClearableEditText) convertView.findViewById(R.id.supplyUnityHeight)).getEditText();
			supplyUnityAreaInput = ((ClearableEditText) convertView.findViewById(R.id.supplyUnityArea)).getEditText();
			

			supplyUnityPic = (TextView) convertView.findViewById(R.id.supplyUnityPic);
			supplyUnityAdd = (LinearLayout) convertView.findViewById(R.id.supplyUnityAdd);
			
			supplyUnityPic.setPaintFlags(supplyUnityPic.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
			
			// Counts the stored photos for this row and work type, so a row with 3 photos shows
			// "3張" and one with none shows "明細...".
			int imageNum = ShareTool.getImageNum(itemId, mIndex, index,workType);
			if ( imageNum > 0 ) 
				supplyUnityPic.setText( imageNum +"張");
			else 
				supplyUnityPic.setText("明細...");

			
			// Rows are numbered from 1, so the first row reads "(1)" followed by its ADDR.
			supplyUnityDigLoc.setText("(" + (index + 1) + ")"+ (String) map.get("ADDR"));

			// Only the first row of a group shows the title and add button; INVISIBLE keeps their
			// space so the rows line up.
			if ( index != 0 ) { // 只顯示第一筆title
				supplyUnityDigLocTitle.setVisibility(View.INVISIBLE);
				supplyUnityAdd.setVisibility(View.INVISIBLE);
			}
			else {
				supplyUnityDigLocTitle.setVisibility(View.VISIBLE);
				supplyUnityAdd.setVisibility(View.VISIBLE);
			}

			supplyUnityLongInput.setPadding(0, 0, 15, 0);
			supplyUnityWidthInput.setPadding(0, 0, 15, 0);
			supplyUnityHeightInput.setPadding(0, 0, 15, 0);

			// Recycled rows still carry the watcher of the row they last showed; removing it first
			// stops setText below from writing this value into that other row.
			removeOldWatcher(supplyUnityLongInput);
			supplyUnityLongInput.setText(ShareTool.object2String(map2.get("LENGTH")));
			// The new watcher is attached after setText, so filling the field does not count as an
			// edit; keepWatcher stores it in the view tag for the next recycle.
			supplyUnityLongInput.addTextChangedListener(keepWatcher(supplyUnityLongInput, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
	
				}
	
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
					supplyUnityLongInput.setPadding(0, 0, 40, 0);
				}
	
				// Each change is written into parentList and into the record map, then the whole
				// record set is saved, so every keystroke is persisted.
				@Override
				public void afterTextChanged(Editable arg0) {
					((List<HashMap<String, Object>>) parentList.get(mIndex)
							.get("llist")).get(index)
							.put("LENGTH",supplyUnityLongInput.getText().toString());
	
					((List<HashMap<String, Object>>) ((List<Map<String, Object>>) ((Map<String, Object>) GlobalVar
							.getRecords().get(itemId)).get("ulist"))
							.get(mIndex).get("llist")).get(index).put("LENGTH",
							supplyUnityLongInput.getText().toString());
					GlobalVar.writeRecords(SupplyUnityVideoListActivity.this);
				}
	
			}));

			removeOldWatcher(supplyUnityWidthInput);
			supplyUnityWidthInput.setText(ShareTool.object2String(map2.get("WIDTH")));
			supplyUnityWidthInput.addTextChangedListener(keepWatcher(supplyUnityWidthInput, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
	
				}
	
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
					supplyUnityWidthInput.setPadding(0, 0, 40, 0);
				}
	
				@Override
				public void afterTextChanged(Editable arg0) {
					((List<HashMap<String, Object>>) parentList.get(mIndex)
							.get("llist")).get(index)
							.put("WIDTH",supplyUnityWidthInput.getText().toString());
	
					((List<HashMap<String, Object>>) ((List<Map<String, Object>>) ((Map<String, Object>) GlobalVar
							.getRecords().get(itemId)).get("ulist"))
							.get(mIndex).get("llist")).get(index).put("WIDTH",supplyUnityWidthInput.getText().toString());
					GlobalVar.writeRecords(SupplyUnityVideoListActivity.this);
				}
	
			}));

			removeOldWatcher(supplyUnityHeightInput);
			supplyUnityHeightInput.setText(ShareTool.object2String(map2.get("DEEP")));
			supplyUnityHeightInput.addTextChangedListener(keepWatcher(supplyUnityHeightInput, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
	
				}
	
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
					supplyUnityHeightInput.setPadding(0, 0, 40, 0);
				}
	
				@Override
				public void afterTextChanged(Editable arg0) {
					((List<HashMap<String, Object>>) parentList.get(mIndex)
							.get("llist")).get(index)
							.put("DEEP",supplyUnityHeightInput.getText().toString());
	
					((List<HashMap<String, Object>>) ((List<Map<String, Object>>) ((Map<String, Object>) GlobalVar
							.getRecords().get(itemId)).get("ulist"))
							.get(mIndex).get("llist")).get(index).put("DEEP",supplyUnityHeightInput.getText().toString());
					GlobalVar.writeRecords(SupplyUnityVideoListActivity.this);
				}
	
			}));

			removeOldWatcher(supplyUnityAreaInput);
			supplyUnityAreaInput.setText(ShareTool.object2String(map2.get("AREA")));
			supplyUnityAreaInput.addTextChangedListener(keepWatcher(supplyUnityAreaInput, new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
	
				}
	
				// Only the area field keeps its padding while typing.
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
				}
	
				@Override
				public void afterTextChanged(Editable arg0) {
					((List<HashMap<String, Object>>) parentList.get(mIndex)
							.get("llist")).get(index)
							.put("AREA",supplyUnityAreaInput.getText().toString());
	
					((List<HashMap<String, Object>>) ((List<Map<String, Object>>) ((Map<String, Object>) GlobalVar
							.getRecords().get(itemId)).get("ulist"))
							.get(mIndex).get("llist")).get(index).put("AREA",supplyUnityAreaInput.getText().toString());
					GlobalVar.writeRecords(SupplyUnityVideoListActivity.this);
				}
	
			}));

			
			
			// ----------------設定監聽-------------------
			supplyUnityPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opens the photo folder screen for this record, group and row, with workType
					// as the photo kind.
					Intent it = new Intent(customContext,
							SupplyUnityFolderActivity.class);

					it.putExtra("itemId", itemId);
					it.putExtra("subItemId", mIndex);
					it.putExtra("subLocItemId", index);
					it.putExtra("pickind", workType);

					// Marks that photos may change, so setImageNum refreshes the counts when this
					// screen resumes.
					GlobalVar.getInstance().setPicOption("UPICRE");
					customContext.startActivity(it);
				}
			});

			supplyUnityAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Adds a new location to this row's group, keyed by its APP_NO.
					infoDialog(parentList.get(mIndex).get("APP_NO").toString(), mIndex);

				}
			});

			return convertView;
		}

	}

	/**
	 * Scans groups in order; within a group, site photos of every row come before the group's
	 * problem photos, so the first pending photo found decides the mode.
	 */
	private String hasNeedSend() { // 是否有需要上傳的夾
		// 0:無需上傳 1:挖掘地點照片待傳 2:問題管線照片待傳
		String hasNeed = "0";
		try {
			for (int hc = 0; hc < parentList.size(); hc++) { // 工單最外層
				HashMap<String, Object> groupHash = parentList.get(hc); // 階層
				appno = groupHash.get("APP_NO").toString();

				// lnum and addr are kept from the row last read; in mode "2" they hold the group's
				// last row, which run then posts with the problem photo.
				clList = (List<HashMap<String, Object>>) groupHash.get("llist");

				for (int cl = 0; cl < clList.size(); cl++) { // llist
					lnum = clList.get(cl).get("LNUM").toString();
					addr = clList.get(cl).get("ADDR").toString();
					List<HashMap<String, Object>> pickindPicList = GlobalVar
							.getInstance().getUnityPicTypelist1();
					if (hasNeedSendDetail(pickindPicList, hc, cl)) {
						hasNeed = "1";
						return hasNeed;
					}
				}

				if (hasNeedSendDetail(hc)) {
					hasNeed = "2";
					return hasNeed;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("~~QQ~~", "SupplyUnityDetailActivity  hasNeedSend  ex"
					+ ex.toString());
		}

		return hasNeed;
	}

	/**
	 * Looks through every photo type of getUnityPicTypelist1 for row cl of group hc and stops at
	 * the first photo not yet sent, leaving its position in the cursor fields and its list in
	 * pictureList.
	 */
	private boolean hasNeedSendDetail(
			List<HashMap<String, Object>> pickindPicList, int hc, int cl) {
		// 該區間有未上傳的照片則回傳true,否則false
		boolean hasNeed = false;
		int hl, hd, m;
		try {
			for (hl = 0, m = pickindPicList.size(); hl < m; hl++) { // key1 key2
				// hd only takes 0, so one slot per photo type is checked.
				for (hd = 0; hd < 1; hd++) {

					pictureList = ShareTool.getUnityPhotoList(itemId, hc, cl,
							workType, hl, hd);

					if (pictureList != null) {

						for (int cpl = 0; cpl < pictureList.size(); cpl++) {
							// A photo counts as sent only when its status is the string "1"; null
							// or any other value means it is still pending.
							if (pictureList.get(cpl).get("status") == null || !pictureList.get(cpl).get("status").equals("1")) {
								// 若status=null或status!=1則為未上傳
								index1 = hc;
								index2 = cl;
								llist_index = cl;
								index3 = workType;
								index4 = hl;
								index5 = hd;
								folderNum = cpl;
								hasNeed = true;
								return hasNeed;
							}
						}
					}

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("~~QQ~~", "SupplyUnityDetailActivity  hasNeedSend  ex");
		}

		return hasNeed;
	}

	/**
	 * Same search over the group's problem folders; index2 becomes the problem index and folderNum
	 * the photo inside its picture list.
	 */
	private boolean hasNeedSendDetail(int hc) {
		// 該區間有未上傳的照片則回傳true,否則false
		boolean hasNeed = false;
		int p, m;
		problemList = (List<HashMap<String, Object>>) parentList.get(hc).get(PROBLEM_FOLDER_NAME);

		if (problemList != null) {

			for (p = 0, m = problemList.size(); p < m; p++) { // key1 key2

				// The picture list is read from the record map at
				// GlobalVar.getRecords().get(itemId), not through problemList.
				pictureList = (List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) ((Map<String, Object>) GlobalVar
						.getRecords().get(itemId)).get("ulist")).get(hc).get(PROBLEM_FOLDER_NAME)).get(p).get(MAP_PICTURE_LIST_NAME);
				// MAP_PICTURE_LIST_NAME是每個problemFolderList子集合裡的值

				if (pictureList != null) {
					for (int cpl = 0; cpl < pictureList.size(); cpl++) {
						if (pictureList.get(cpl).get("status") == null || !pictureList.get(cpl).get("status").equals("1")) {
							// 若status=null或status!=1則為未上傳
							index1 = hc;
							index2 = p;
							folderNum = cpl;
							hasNeed = true;
							return hasNeed;
						}
					}
				}

			}
		}
		return hasNeed;
	}

	/**
	 * Runs on the ThreadWork thread and sends the photo at folderNum of pictureList, so
	 * hasNeedSend must have set the cursor just before.
	 */
	@Override
	public void run() {
		String IP = getResources().getString(R.string.IPgis);
		String urlStr, account, geoPath, picPath;
		String time, time1;
		String[] latlon;
		byte[] byteArray;
		HttpPostUtil u;
		InputStream in;
		urlStr = "/tccgraAppWebServices/uploadPicture2.aspx";
		urlStr = IP + urlStr;
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		account = settings.getString("userId_preference", "");
		try {
			u = new HttpPostUtil(urlStr);
			time = (String) pictureList.get(folderNum).get("imgTime");
			geoPath = (String) pictureList.get(folderNum).get("imgLatLng"); // LatLon字段
			// imgLatLng is split on a comma; for "a,b" the second part goes to LOCATION_X and the
			// first to LOCATION_Y.
			latlon = geoPath.split(",");

			picType = (String) pictureList.get(folderNum).get("imgType");
			picPath = (String) pictureList.get(folderNum).get("imgImg"); // Img字段

			// Re-encodes the file as JPEG at quality 100 before posting; a file that cannot be
			// decoded gives a null bitmap, and the exception lands in the catch.
			Bitmap bm = BitmapFactory.decodeFile(picPath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byteArray = baos.toByteArray();
			u.addFileParameter("BYTES", byteArray); // 加入檔案資訊
			// Removes the slashes from imgTime and keeps the first seven characters; a shorter
			// string throws and ends the upload as failed.
			time1 = time.replace("/", "").substring(0, 7);
			u.addTextParameter("date",  ( new Date() ).getTime() +"");
			u.addTextParameter("DIGNO", digno);
			u.addTextParameter("APPNO", appno);
			u.addTextParameter("PHOTOTYPE", picType);
			u.addTextParameter("CAPTURETIME", time1);
			// 以下為web server會使用到的字眼名稱parm
			u.addTextParameter("USER_ACCOUNT", account);
			u.addTextParameter("LOCATION_X", latlon[1].trim());
			u.addTextParameter("LOCATION_Y", latlon[0].trim());
			// Sequence number of this photo within the current send chain.
			u.addTextParameter("picCount", String.valueOf(picCount));
			u.addTextParameter("LNUM", lnum);
			u.addTextParameter("DISPATCH_NO", dispatch_no);
			u.addTextParameter("APP_LOCATION", addr);
			u.addTextParameter("WORKTYPE", String.valueOf(workType));

			if (clList.get(llist_index).get("LENGTH") != null)
				u.addTextParameter("LENGTH", clList.get(llist_index).get("LENGTH").toString());
			if (clList.get(llist_index).get("WIDTH") != null)
				u.addTextParameter("WIDTH", clList.get(llist_index).get("WIDTH").toString());
			if (clList.get(llist_index).get("DEEP") != null)
				u.addTextParameter("DEEP", clList.get(llist_index).get("DEEP").toString());
			if (clList.get(llist_index).get("AREA") != null)
				u.addTextParameter("AREA", clList.get(llist_index).get("AREA").toString());
			if (clList.get(llist_index).get("APP_ID") != null)
				u.addTextParameter("APP_ID", clList.get(llist_index).get("APP_ID").toString());


			// Problem photos have type "35" and also carry that problem's pipe details, read at
			// index2 of problemList.
			if (picType.equals("35") && problemList != null) { // problem folder才需要影像資料
				String unitid = ShareTool.object2String(problemList.get(index2).get("objectid"));
				// The "(不明)" marker is sent as "NA".
				if (unitid.equals("(不明)"))
					unitid = "NA";
				u.addTextParameter("UNITID", unitid);
				u.addTextParameter("UNKIND", ShareTool.object2String(problemList.get(index2).get("layerName")));
				u.addTextParameter("MATAL", ShareTool.object2String(problemList.get(index2).get("material")));
				u.addTextParameter("MAXDEP", ShareTool.object2String(problemList.get(index2).get("maxDp")));
				u.addTextParameter("MINDEP", ShareTool.object2String(problemList.get(index2).get("minDp")));
				u.addTextParameter("ACTMINDEP", ShareTool.object2String(problemList.get(index2).get("realMinDp")));
				u.addTextParameter("ACTMAXDEP", ShareTool.object2String(problemList.get(index2).get("realMaxDp")));
				u.addTextParameter("odiameter", ShareTool.object2String(problemList.get(index2).get("odiameter")));
				u.addTextParameter("selfDepth", ShareTool.object2String(problemList.get(index2).get("selfDepth")));
				u.addTextParameter("address", ShareTool.object2String(problemList.get(index2).get("address")));
				u.addTextParameter("parallel", ShareTool.object2String(problemList.get(index2).get("parallel")));
				u.addTextParameter("vertical", ShareTool.object2String(problemList.get(index2).get("vertical")));
				u.addTextParameter("facility", ShareTool.object2String(problemList.get(index2).get("facility")));
				u.addTextParameter("measureTypeNo", ShareTool.object2String(problemList.get(index2).get("measureTypeNo")));
				u.addTextParameter("pipeMeasure", ShareTool.object2String(problemList.get(index2).get("pipeMeasure")));
				// Carries the PIPE_PNO from the previous reply in this chain, or "" for the first
				// photo.
				u.addTextParameter("PIPE_PNO_PARM", pipePno);
			}

			// The reply is parsed as JSON so afterRun can read "result" and "PIPE_PNO".
			resultString = u.send();
			in = new ByteArrayInputStream( resultString.getBytes() );  
			jsonObject = JsonTool.toJsonObject(in);  
 

		} catch (Exception ex) {
			resultString = "";
			Log.e("bg", "run-ex::" + ex.toString());
		}

	}

	/**
	 * Runs after run; a "result" of "1" counts as success, and anything else opens the retry
	 * dialog.
	 */
	@Override
	public void afterRun() {
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}
		try {
			// resultString is checked first, so a failed run never reads jsonObject.
			if (!resultString.equals("") && jsonObject.getString("result").equals("1")) { // 回傳result為1表示上傳成功
				pictureList.get(folderNum).put("status", "1");
				// The sent status is written into the shared list and saved; for a site photo with
				// index3 = 1, index4 = 0 and index5 = 0, the list goes to element 0 of the row's
				// "pickindPicList1" under "P1".
				if (picType.equals("35")) {
					((List<HashMap<String, Object>>) (parentList
							.get(index1).get(PROBLEM_FOLDER_NAME))).get(index2)
							.put(MAP_PICTURE_LIST_NAME, pictureList);

					ShareTool.writeUnityProblemPhotoList(itemId, index1,
							index2, pictureList);
				} else {
					((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) (parentList
							.get(index1).get("llist"))).get(index2)
							.get("pickindPicList" + index3)).get(index4).put(
							"P" + (index5 + 1), pictureList);

					ShareTool.writeUnityPhotoList(itemId, index1, index2, index3,
							index4, index5, pictureList);
				}
				// If the reply lacks PIPE_PNO, the JSONException ends the chain here with this
				// photo already marked as sent.
				picCount++;
				pipePno = jsonObject.getString("PIPE_PNO");
				// Looks for the next pending photo and repeats the upload until none is left.
				String needSend = hasNeedSend();
				if (!needSend.equals("0")) {
					if (sendCheck(needSend)) {
						prodig = ProgressDialog
								.show(this,
										"資料傳送中",
										"請稍候...");
						new ThreadWork(this).excute();
					} else {
						ShareTool.alertMessage(this, "欄位檢查問題", "請填入所有欄位值");
					}
				} else {

					// With every photo sent, the whole record and its folder are removed, then the
					// records are saved.
					deleteFolder("ALL");

					GlobalVar.writeRecords(this);
					new AlertDialog.Builder(this)
							.setTitle("傳送成功")
							.setMessage("所有施工照片已成功傳送")
							.setCancelable(false)
							.setPositiveButton("知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											onBackPressed();
											overridePendingTransition(
													android.R.anim.slide_in_left,
													android.R.anim.slide_out_right);
										}
									}).show();

				}

			} else {
				// "是" sends the same photo again with the current cursor, without another search;
				// "否" drops only the photos already sent.
				new AlertDialog.Builder(this)
						.setTitle("照片傳送中斷")
						.setMessage("照片傳送中斷，是否要重新傳送尚未送出的照片")
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										prodig = ProgressDialog
												.show(SupplyUnityVideoListActivity.this,
														"資料傳送中",
														"請稍候...");
										new ThreadWork(SupplyUnityVideoListActivity.this)
												.excute(); // 上傳照片
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface paramDialogInterface,
											int paramInt) {
										deleteFolder("REM"); // 將已傳送成功移除
										GlobalVar
												.writeRecords(SupplyUnityVideoListActivity.this);
									}
								}).show();

			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("QQ", "after run-ex::" + e.toString());
		}
	}

	/**
	 * Works on the row hasNeedSend last selected through clList and llist_index, and shows the
	 * field alert itself whenever it returns false.
	 */
	public boolean sendCheck(String hasMode) { // hasMode->1挖掘地點照片,2問題管線照片
		boolean result = false;
		if (hasMode.equals("2"))
			result = true;
		else if (hasMode.equals("1") && !isNull(clList.get(llist_index).get("LENGTH"))
				&& !isNull( clList.get(llist_index).get("WIDTH"))
				&& !isNull( clList.get(llist_index).get("DEEP"))
				&& !isNull( clList.get(llist_index).get("AREA"))) {
			result = true;
		}

		if (!result) // 施工照片時,填入相關資料
			ShareTool.alertMessage(this, "欄位檢核", "有現場照片的資料欄位皆需填值");
		return result;
	}

	/**
	 * A value whose text is non-empty counts as filled, so a single space passes.
	 */
	public boolean isNull(Object ch) {
		boolean result = false;

		if (ch == null || ch.toString().isEmpty())
			result = true;

		return result;
	}

	/**
	 * "REM" walks every group and row and removes the sent photos; "ALL" deletes the record itself
	 * and the folder under digno.
	 */
	public void deleteFolder(String pattern) {
		if (pattern.equals("REM")) { // 只刪除照片夾中status為1的資料
			for (int hc = 0; hc < parentList.size(); hc++) { // 工單最外層
				HashMap<String, Object> groupHash = parentList.get(hc); // 階層
				appno = groupHash.get("APP_NO").toString();

				clList = (List<HashMap<String, Object>>) groupHash.get("llist");

				for (int cl = 0; cl < clList.size(); cl++) { // llist
					lnum = clList.get(cl).get("LNUM").toString();
					addr = clList.get(cl).get("ADDR").toString();
					List<HashMap<String, Object>> pickindPicList = GlobalVar
							.getInstance().getUnityPicTypelist1();
					deleteFolderDetail(pickindPicList, hc, cl);
				}

				deleteFolderDetail(hc);

			}
		} else if (pattern.equals("ALL")) {
			// The entry is removed at the itemId position.
			GlobalVar.getRecords().remove(itemId);
			// 刪除目錄以及檔案
			ShareTool.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/Android/data/" + this.getPackageName() + File.separator + digno + File.separator));
		}
	}

	/**
	 * For each photo type and slot p of 0 and 1, removes photos with status "1", deletes the
	 * folder when the list ends up empty, and saves the list; appno and lnum must have been set by
	 * deleteFolder for the folder path.
	 */
	private void deleteFolderDetail(
			List<HashMap<String, Object>> pickindPicList, int hc, int cl) {
		int hd, hl, cpl;

		for (hd = 0, hl = pickindPicList.size(); hd < hl; hd++) { // key1 key2
			for (int p = 0; p < 2; p++) {
				List<HashMap<String, Object>> pictureList2 = ShareTool
						.getUnityPhotoList(itemId, hc, cl, p + 1, hd, p);

				pictureList = pictureList2;

				if (pictureList != null) {

					// Goes backwards so each removal leaves the indexes still to visit unchanged.
					for (cpl = pictureList.size() - 1; cpl >= 0; cpl--) {
						// 由於刪除後 size會跳動,所以由後面開始刪起,才會正確.
						if (pictureList.get(cpl).get("status") != null
								&& pictureList.get(cpl).get("status").equals("1")) {
							pictureList.remove(cpl);
						}
					}

					if (pictureList.size() == 0) { // folder已刪除完
						// The folder path ends in the type's "key1" or "key2" value, for p = 0 or
						// 1, below digno/appno/lnum in the app's external data folder.
						ShareTool.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/Android/data/" + this.getPackageName() + File.separator + digno + File.separator + appno + File.separator + lnum + File.separator +  pickindPicList.get(hd).get("key" + (p + 1)).toString()));
					}
					ShareTool.writeUnityPhotoList(itemId, hc, cl, hd + 1, hd, p, pictureList);
				}
			}
		}
	}

	private void deleteFolderDetail(int hc) {
		int p, m, cpl;
		problemList = (List<HashMap<String, Object>>) parentList.get(hc).get(PROBLEM_FOLDER_NAME);

		if (problemList != null) {

			for (p = 0, m = problemList.size(); p < m; p++) { // key1 key2

				pictureList = (List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) ((Map<String, Object>) GlobalVar
						.getRecords().get(itemId)).get("ulist"))
						.get(hc).get(PROBLEM_FOLDER_NAME)).get(p)
						.get(MAP_PICTURE_LIST_NAME);

				if (pictureList != null) {

					for (cpl = pictureList.size() - 1; cpl >= 0; cpl--) {
						// 由於刪除後 size會跳動,所以由後面開始刪起,才會正確.

						if (pictureList.get(cpl).get("status") != null
								&& pictureList.get(cpl).get("status").equals("1")) {
							pictureList.remove(cpl);
						}
					}

					if (pictureList.size() == 0) { // folder已刪除完
						// An empty problem list deletes the group's whole problem folder under
						// digno/appno.
						ShareTool.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/Android/data/" + this.getPackageName() + File.separator + digno + File.separator + appno + File.separator  + PROBLEM_FOLDER_NAME));
					}
					ShareTool.writeUnityProblemPhotoList(itemId, hc, p, pictureList);

				}
			}
		}
	}

	/**
	 * Appends a location whose address is typed into the shared alert_view to group position, then
	 * rebuilds the list; key is the group's APP_NO and must match the section title.
	 */
	private void infoDialog(final String key, final int position) {
		// alert dialog setting
		new AlertDialog.Builder(this)
				.setTitle("挖掘地點")
				.setView(alert_view)
				.setCancelable(false)
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {

						String[] from = new String[] { "supplyUnityDigLoc" };
						int[] to = new int[] { R.id.supplyUnityDigLoc };

						// The new row starts with an empty LNUM and no measurements, so a send
						// stops at sendCheck for it once it has photos and until all four are
						// filled.
						Map lmap = new HashMap();
						lmap.put("LNUM", "");
						lmap.put("ADDR", itemLoc.getText().toString());

						((List<HashMap<String, Object>>) parentList.get(position).get("llist")).add((HashMap<String, Object>) lmap);

						SimpleAdapter sAdapter = new CustomUnitContentAdapter(
								SupplyUnityVideoListActivity.this,
								(List<HashMap<String, Object>>) parentList.get(
										position).get("llist"),
								R.layout.list_unit_detail_content_list,
								from,
								to,
								position
								);
						// Replaces the section's adapter so the added row appears before the full
						// rebuild below.
						adapter.sections.put(key, sAdapter);

						((BaseAdapter) supplyUnityDisDetailList.getAdapter()).notifyDataSetChanged();
						clearItemLoc();
						ShareTool.dialogDismiss(dialog, alert_view);
						// Reads the records again and rebuilds the adapter so the list height fits
						// the added row.
						initRecordList();
						refreshList();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which) {

						clearItemLoc();
						ShareTool.dialogDismiss(dialog, alert_view);
					}
				}).show();
	}

	private void clearItemLoc() {
		itemLoc.setText("");
	}

	/**
	 * Removes only a watcher that keepWatcher saved in the tag.
	 */
	private void removeOldWatcher(EditText input) {
		if (input.getTag() instanceof TextWatcher)
			input.removeTextChangedListener((TextWatcher) input.getTag());
	}

	/**
	 * Saves the watcher in the view tag so removeOldWatcher can find it when the row is reused.
	 */
	private TextWatcher keepWatcher(EditText input, TextWatcher watcher) {
		input.setTag(watcher);
		return watcher;
	}

	/**
	 * Refreshes the rows only when the folder screen was opened, then clears the flag so later
	 * resumes skip the refresh.
	 */
	private void setImageNum() {
		if (!GlobalVar.getInstance().getPicOption().isEmpty() ) 
		     adapter.notifyDataSetChanged(); //無選擇明細只新增照片,需要重排好修改版面
		GlobalVar.getInstance().setPicOption("");//reset
	}

}
