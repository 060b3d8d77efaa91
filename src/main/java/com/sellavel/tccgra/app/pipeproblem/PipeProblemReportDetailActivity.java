/*
 * Shows the detail of one problem report picked on the previous screen. onCreate binds the views,
 * then initAuto takes the report at index listPos from the GlobalVar list, turns its picture_list
 * array into problemPictureList and gives that list back to GlobalVar for the picture screen.
 * refreshList fills the text fields from the report's map and builds one ListView row per picture
 * through ImageAdapter. A tapped row opens PipeProblemReportDetailPictureActivity with its row
 * index, which matches the published picture list because rows are built in that list's order.
 */
package com.sellavel.tccgra.app.pipeproblem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageLoader;
import ezek.io.JsonTool;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/***********************************************
 * 報修回報單明細
 ***********************************************/
public class PipeProblemReportDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * listPos indexes the shared report list; it comes from the launching intent and falls back to
	 * 0 when the extra is absent.
	 */
	private int listPos, id;

	private TextView folderName, supplyListPipeID, supplyListPipeLayerName, supplyListPipeMaterial, supplyListMinDP, supplyListMaxDP,
			supplyListRealMinDP, supplyListRealDPUnit, supplyListOdiameter, supplyListSelfDepth, supplyListAddress,
			supplyListParallel, supplyListVertical, supplyListFacility, supplyListPipeMeasure, supplyListMeasureType;

	private Button folderBack;// 操作區 Button
	private ListView folderList;
	private ScrollView folderListDetailScroll;

	private ProgressDialog dialog;
	
	/**
	 * parentList is the report list taken from GlobalVar; problemPictureList holds the selected
	 * report's pictures, and ImageAdapter reads it by row position, so its order must match the
	 * row data.
	 */
	private List<HashMap<String, Object>> parentList = null, problemPictureList = null;
	private JSONArray problemArray = null;
	private ImageAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pipeproblem_report_list_detail);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		// 查詢結果填入 TextView
		folderName = (TextView) findViewById(R.id.folderName);
		supplyListPipeID = (TextView) findViewById(R.id.supplyListPipeID);
		supplyListPipeLayerName = (TextView) findViewById(R.id.supplyListPipeLayerName);
		supplyListPipeMaterial = (TextView) findViewById(R.id.supplyListPipeMaterial);
		supplyListMinDP = (TextView) findViewById(R.id.supplyListMinDP);
		supplyListMaxDP = (TextView) findViewById(R.id.supplyListMaxDP);
		supplyListRealMinDP = (TextView) findViewById(R.id.supplyListRealMinDP);
		supplyListRealDPUnit = (TextView) findViewById(R.id.supplyListRealDPUnit);
		supplyListOdiameter = (TextView) findViewById(R.id.supplyListOdiameter);
		supplyListSelfDepth = (TextView) findViewById(R.id.supplyListSelfDepth);
		supplyListAddress = (TextView) findViewById(R.id.supplyListAddress);
		supplyListParallel = (TextView) findViewById(R.id.supplyListParallel);
		supplyListVertical = (TextView) findViewById(R.id.supplyListVertical);
		supplyListFacility = (TextView) findViewById(R.id.supplyListFacility);
		supplyListPipeMeasure = (TextView) findViewById(R.id.supplyListPipeMeasure);
		supplyListMeasureType = (TextView) findViewById(R.id.supplyListMeasureType);
		
		// 操作區按鈕
		folderBack = (Button) findViewById(R.id.folderBack);
		
		// 頁面結果 ListView(動態)
		folderList = (ListView) findViewById(R.id.folderList);

		// 頁面結果 ScrollView
		folderListDetailScroll = (ScrollView) findViewById(R.id.folderListDetailScroll);

		// 設置按鈕觸碰監聽事件
		folderBack.setOnClickListener(this);

		// 設置 folderListDetailScroll 斷點 為頂端
		ShareTool.scrollToStart(folderListDetailScroll);

		// 執行自動查詢
		initAuto();
	}

	/**************************** 執行自動查詢 *******************************/
	private void initAuto() {
		// 抬頭 TextView
		folderName.setText("管線障礙資訊");
		// 取得上頁 的 position
		listPos = getIntent().getIntExtra("listPos", 0);
		id = getIntent().getIntExtra("itemId", 0);
		
		
		// 初始化 問題回報單 查詢清單
		parentList = GlobalVar.getInstance().getProblemPictureList();
		// Any failure here, such as a missing or non-array picture_list, is only printed;
		// problemPictureList then stays null and refreshList adds no picture rows.
		try {
			problemArray = (JSONArray) parentList.get(listPos).get("picture_list");

			// 初始化 回報單圖 查詢清單
			problemPictureList = JsonTool.convertJSONArrayToList(problemArray, 0);

			// 初始化 問題回報單 圖片清單 供 PictureDetailActivity 使用
			GlobalVar.getInstance().setProblemPictureDetailList(problemPictureList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 加入 清單填充
		refreshList();
	}

	/**************************** 清單填充 *******************************/
	private void refreshList() {
		// 填入明細
		if (parentList != null) {
			// A null entry leaves every detail field with its layout text.
			if(parentList.get(listPos) != null){
				supplyListPipeID.setText(ShareTool.object2String(parentList.get(listPos).get("UNITID")));
				supplyListPipeLayerName.setText(ShareTool.object2String(parentList.get(listPos).get("UNKIND")));
				supplyListPipeMaterial.setText(ShareTool.object2String(parentList.get(listPos).get("MATAL")));
				supplyListMinDP.setText(ShareTool.object2String(parentList.get(listPos).get("MINDEP")));
				supplyListMaxDP.setText(ShareTool.object2String(parentList.get(listPos).get("MAXDEP")));
				supplyListRealMinDP.setText(ShareTool.object2String(parentList.get(listPos).get("ACTMINDEP")));
				supplyListOdiameter.setText(ShareTool.object2String(parentList.get(listPos).get("ODIAMETER")));
				supplyListSelfDepth.setText(ShareTool.object2String(parentList.get(listPos).get("SELF_DEPTH")));
				supplyListAddress.setText(ShareTool.object2String(parentList.get(listPos).get("ADDRESS")));
				supplyListParallel.setText(ShareTool.object2String(parentList.get(listPos).get("PARALLEL")));
				supplyListVertical.setText(ShareTool.object2String(parentList.get(listPos).get("VERTICAL")));
				supplyListFacility.setText(ShareTool.object2String(parentList.get(listPos).get("FACILITY")));
				
				// MEASURE_TYPE is not shown as stored but passed through findValueByKey with the
				// GlobalVar type list and the KEY and VAL column names.
				supplyListMeasureType.setText(ShareTool.findValueByKey(GlobalVar.getInstance().getProblemMesureTypeList(), "KEY", "VAL", ShareTool.object2String(parentList.get(listPos).get("MEASURE_TYPE"))));
				supplyListPipeMeasure.setText(ShareTool.object2String(parentList.get(listPos).get("PIPE_MEASURE")));
			}
			
		}
		// HashMap 快速掃描，取得圖片敘述及位置
		String[] key = { "Img", "Time", "LatLng" };
		// SimpleAdapter binds each name in key to the view id at the same index, so Img goes to
		// the image view, Time to the time text and LatLng to the coordinate text.
		int[] imgTag = { R.id.pictureListImg, R.id.pictureListTime, R.id.pictureListLatLng };

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		if(problemPictureList != null){
			int picSize = problemPictureList.size();
			
			for (int i = 0; i < picSize; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				// Img carries the CAPTION string, which getView later gives to ImageLoader as the
				// picture source.
				item.put(key[0], problemPictureList.get(i).get("CAPTION").toString());
				item.put(key[1], problemPictureList.get(i).get("CAPTURETIME").toString());
				// LatLng is LOCATION_Y then LOCATION_X joined by a comma; getView splits it in
				// that same order for the address lookup.
				item.put(key[2], problemPictureList.get(i).get("LOCATION_Y").toString() + "," + problemPictureList.get(i).get("LOCATION_X").toString());
				data.add(item);
			}

			adapter = new ImageAdapter(this, data, R.layout.list_pipeproblem_query_picturelist, key, imgTag);
			folderList.setAdapter(adapter);
			
			// 取得文本大小
			int totalHeight = ShareTool.getListViewSize(folderList);

			// 依項目數量計算清單高度
			ViewGroup.LayoutParams params = folderList.getLayoutParams();
			// The height is set by hand: totalHeight plus, per row, what getConvertPixels returns
			// for 40, so 3 rows give totalHeight plus three times that value.
			params.height = adapter.getCount() * ShareTool.getConvertPixels(this, 40) + totalHeight;
			folderList.setLayoutParams(params);
		}

	}

	/**************************** 自訂抓取圖片 Adapter *******************************/
	public class ImageAdapter extends SimpleAdapter {

		/**
		 * mData is the row list also given to SimpleAdapter, kept so getView can read the raw Time
		 * and LatLng strings by position.
		 */
		private ArrayList<HashMap<String, Object>> mData;

		public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] key, int[] imgTag) {
			super(context, data, resource, key, imgTag);
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int pos = position;
			// The superclass inflates or reuses the row and binds the keyed views first; the lines
			// below then overwrite the time text and the image.
			View row = super.getView(position, convertView, parent);
			ImageView img = (ImageView) row.findViewById(R.id.pictureListImg);

			TextView time = (TextView) row.findViewById(R.id.pictureListTime);
			TextView latlng = (TextView) row.findViewById(R.id.pictureListLatLng);
			TextView pictureListAddr = (TextView) row.findViewById(R.id.pictureListAddr);

			String imgTime = mData.get(pos).get("Time").toString();

			// Times shorter than 6 characters are shown blank instead of going through
			// dateFormatToDay.
			imgTime = (imgTime != null && imgTime.length() >= 6) ? TimeFormat.dateFormatToDay(imgTime) : "";
			time.setText(imgTime);
			latlng.setText((mData.get(pos).get("LatLng") != null) ? mData.get(pos).get("LatLng").toString() : "");
			// Clearing first removes any address left on a reused row, and it also makes the
			// isEmpty check below pass.
			pictureListAddr.setText("");
			/* 經緯度轉換為地址 */
			if (mData.get(pos).get("LatLng") != null) {
				// The dialog is shown and dismissed within this same call, around the
				// getAddressFrom lookup.
				dialog = ProgressDialog.show(PipeProblemReportDetailActivity.this, "資料取得中", "請稍候...");
				String latLng = mData.get(pos).get("LatLng").toString();
				String[] latLngList = latLng.split(",");
				// Only a value that splits into at least two parts is looked up, with the
				// LOCATION_Y part first and the LOCATION_X part second.
				if (latLngList != null && latLngList.length > 1) {
					if (pictureListAddr.getText().toString().isEmpty()) {
						String strAddr = ShareTool.getAddressFrom(latLngList[0], latLngList[1]);

						// A result of "0" leaves the address blank.
						if (!strAddr.equals("0")) {
							pictureListAddr.setText(strAddr);
						}
					}
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}

			// initializing our ImageLoader object
			ImageLoader imgLoader = new ImageLoader(getApplicationContext());

			// An empty CAPTION gets the nophoto drawable; otherwise ImageLoader loads the CAPTION
			// source with photoloading as the placeholder.
			if (!problemPictureList.get(pos).get("CAPTION").toString().equals(""))
				// Simple call to our ImageLoader class to show image
				imgLoader.DisplayImage(problemPictureList.get(pos).get("CAPTION").toString(), R.drawable.photoloading, img);
			else
				img.setImageResource(R.drawable.nophoto);

			// The image view is reset to wrap its content, with a border, on every call, which
			// also replaces any size left on a reused row.
			ViewGroup.LayoutParams params = img.getLayoutParams();

			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

			img.setLayoutParams(params);
			img.setBackgroundResource(R.drawable.imageborder);

			// The listener captures pos, so the picture screen gets this row's index in
			// problemPictureList.
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(PipeProblemReportDetailActivity.this, PipeProblemReportDetailPictureActivity.class);
					intent.putExtra("picPos", pos);
					startActivity(intent);
				}
			});
			return row;
		}
	}

	/**************************** 監聽區 *******************************/

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; it leaves the screen with the same slide
		// animation used on entry.
		switch (v.getId()) {
		case R.id.folderBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		}
	}
}
