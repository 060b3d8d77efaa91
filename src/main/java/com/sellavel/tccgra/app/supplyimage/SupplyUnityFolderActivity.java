/*
 * Shows eleven photo folders for one location and one photo kind, with a per-folder photo count,
 * and opens the detail screen for the tapped folder. onCreate reads the four indices from the
 * launching Intent and wires the views; onResume then calls initAuto, which reads the shared
 * nested record lists from GlobalVar, prepares the picture list if needed, sets the titles and
 * refreshes the counts. The picture list lives at
 * ulist[subItemId]["llist"][subLocItemId]["pickindPicList" + pickind], and this screen and
 * UnityFolderDetailActivity both reach it through the same indices.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageButtonTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SupplyUnityFolderActivity extends Activity implements View.OnClickListener {
	/**
	 * Values of pickind that choose the title and folder names; a pickind of 2 reads and writes
	 * the key "pickindPicList2".
	 */
	private final static int PIC_TYPE_ACWORK = 1;
	private final static int PIC_TYPE_REPAIR = 2;
	private int itemId;
	private int subItemId;
	private int subLocItemId;
	private int pickind;
	
	private List<HashMap<String, Object>> llist = null;
	private List<HashMap<String, Object>> ulist;
	
	private Button pictureBack;
	private TextView pictureTitle,pictureInfoTitle,pictureSubInfoTitle;
	private ImageView folder1, folder2, folder3, folder4, folder5,folder6, folder7,folder8,folder9,folder10,folder11 ;
	/**
	 * The array is built while the named fields are still null, so its slots start null; findView
	 * fills the array slots, and all later lookups go through the arrays.
	 */
	private ImageView[] picGroupFld = { folder1, folder2, folder3, folder4, folder5,folder6, folder7, folder8, folder9, folder10, folder11};
	/**
	 * Position i in each ID array must match folder i, since the same index links the image, count
	 * and name views to entry i of the picture list.
	 */
	private int[] picGroupFldID = { R.id.folder1, R.id.folder2, R.id.folder3, R.id.folder4, R.id.folder5,R.id.folder6, R.id.folder7,R.id.folder8,R.id.folder9,R.id.folder10,R.id.folder11 };

	private TextView folderNum1, folderNum2, folderNum3, folderNum4, folderNum5, folderNum6, folderNum7, folderNum8, folderNum9, folderNum10, folderNum11;
	private TextView[] picGroupNum = { folderNum1, folderNum2, folderNum4, folderNum3, folderNum5, folderNum6, folderNum7,folderNum8,folderNum9,folderNum10,folderNum11 };
	private int[] picGroupNumID = {R.id.folderNum1, R.id.folderNum2, R.id.folderNum3, R.id.folderNum4, R.id.folderNum5, R.id.folderNum6, R.id.folderNum7, R.id.folderNum8, R.id.folderNum9, R.id.folderNum10, R.id.folderNum11};

	private TextView folderName1, folderName2, folderName3, folderName4, folderName5, folderName6, folderName7, folderName8, folderName9, folderName10, folderName11;
	private TextView[] picGroupName = { folderName1, folderName2, folderName3, folderName4, folderName5, folderName6, folderName7,folderName8,folderName9,folderName10,folderName11 };
	private int[] picGroupNameID = {R.id.folderName1, R.id.folderName2, R.id.folderName3, R.id.folderName4, R.id.folderName5, R.id.folderName6, R.id.folderName7, R.id.folderName8, R.id.folderName9, R.id.folderName10, R.id.folderName11};

	/**
	 * Holds the photo count per folder, rebuilt on each refreshNum.
	 */
	private int[] numberOfFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_unity_folder);
		// 往內左推出
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	
		// An absent extra defaults to 0, which selects the first record and location.
		itemId = getIntent().getIntExtra("itemId", 0);
		subItemId = getIntent().getIntExtra("subItemId", 0);
		subLocItemId = getIntent().getIntExtra("subLocItemId", 0);
		pickind = getIntent().getIntExtra("pickind", 0);
		findView();
		setViewOnClick();
	}

	private void findView() {
		// The three view arrays and their ID arrays must all have picGroupFld.length entries, or
		// the shared index runs past one of them.
		for (int i = 0; i < picGroupFld.length; i++) {
			picGroupFld[i] = (ImageView) findViewById(picGroupFldID[i]);
			picGroupNum[i] = (TextView) findViewById(picGroupNumID[i]);
			picGroupName[i] = (TextView) findViewById(picGroupNameID[i]);
		}
		pictureBack = (Button) findViewById(R.id.pictureBack);
		pictureTitle = (TextView) findViewById(R.id.pictureTitle);
		pictureInfoTitle = (TextView) findViewById(R.id.pictureInfoTitle);
		pictureSubInfoTitle = (TextView) findViewById(R.id.pictureSubInfoTitle);
		ImageButtonTool.setButtonFocusChanged(pictureBack);
		for (int i = 0; i < picGroupFld.length; i++) {
			ImageButtonTool.setButtonFocusChanged(picGroupFld[i]);
		}
	}

	private void setViewOnClick() {
		pictureBack.setOnClickListener(this);
		for (int i = 0; i < picGroupFld.length; i++) {
			picGroupFld[i].setOnClickListener(this);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// initAuto runs on every resume, so counts changed in the detail screen show up when the
		// user returns.
		initAuto();
	}
	
	@SuppressWarnings("unchecked")
	private void initAuto() {
		ulist = GlobalVar.getInstance().getSupplyUList();
		
		try {
			// If the key for this pickind is missing, the size call below throws; the catch logs
			// it and nothing is written back to GlobalVar.
			llist = (List<HashMap<String, Object>>) ulist.get(subItemId).get("llist");
			// A picture list for this pickind with fewer than 10 entries is replaced by a new one
			// with one empty P1/P2 slot per folder (11), and any entries it held are dropped.
			if (llist.get(subLocItemId) != null
					&& ((List<HashMap<String, Object>>) llist.get(subLocItemId).get("pickindPicList"+pickind))
					.size() < 10) {
				List<HashMap<String, Object>> picList = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < picGroupFld.length; i++) {
					HashMap<String, Object> tmpP = new HashMap<String, Object>();
					tmpP.put("P1", null);
					tmpP.put("P2", null);
					picList.add(tmpP);
				}
				llist.get(subLocItemId).put("pickindPicList"+pickind, picList);
				// The new list is written back at every level, from the location to the record at
				// itemId, so other screens see the same slots.
				GlobalVar.getInstance().setSupplyLList(llist);
				ulist.get(subItemId).put("llist", llist);
				GlobalVar.getRecords().get(itemId).put("ulist", ulist);
			} else {
				GlobalVar.getInstance().setSupplyLList(llist);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("~err~", "   supplyUnityFold  ex: " + ex.toString());
		}

		// Any pickind other than 1 or 2 keeps the title and folder names from the layout.
		if(pickind == PIC_TYPE_ACWORK){
			pictureTitle.setText("AC管溝施工照片拍攝");
		}else if(pickind == PIC_TYPE_REPAIR){
			pictureTitle.setText("AC復舊施工照片拍攝");
			picGroupName[1].setText("AC銑刨");
			picGroupName[2].setText("厚度(AC 5cm)");
			picGroupName[3].setText("黏層噴塗(AC 5cm)");
		}
		
		pictureInfoTitle.setText(ulist.get(subItemId).get("APP_PRJNAME").toString());
		// These lookups sit outside the try, so they run whether or not the list setup above
		// succeeded.
		pictureSubInfoTitle.setText(llist.get(subLocItemId).get("ADDR").toString());
		refreshNum();
	}

	@SuppressWarnings("unchecked")
	private void refreshNum() {
		numberOfFolder = new int[picGroupFld.length];
		for (int i = 0; i < picGroupFld.length; i++) {
			int P1Num = 0, P2Num = 0;
			if (llist.get(subLocItemId).get("pickindPicList"+pickind) != null
					&& ((List<HashMap<String, Object>>) llist.get(subLocItemId).get("pickindPicList"+pickind))
							.get(i) != null) {
				// A folder's count is the size of its P1 list, and a null list counts as 0; with a
				// P1 list of 3 photos, "3" is shown.
				P1Num = folderImgNum((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) llist.get(subLocItemId).get("pickindPicList"+pickind)).get(i).get("P1"));
			}
			numberOfFolder[i] = (P1Num + P2Num);
			picGroupNum[i].setText(String.valueOf(numberOfFolder[i]));
		}
	}

	@Override
	public void onClick(View v) {
		if(v== pictureBack){
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}else{
			for(int i=0;i<picGroupFld.length;i++){
				// Views are matched by identity, and the matching index becomes the folderId for
				// the detail screen.
				if (v == picGroupFld[i]) {
					TurnToFolder(i);
					return;
				}
			}
		}
	}
	
	private void TurnToFolder(int ID) {
		// Passes the same four indices this screen received, plus the folder index, so the detail
		// screen can reach the same picture-list entry.
		Intent it = new Intent(this, UnityFolderDetailActivity.class);
		it.putExtra("folderId", ID);
		it.putExtra("itemId", itemId);
		it.putExtra("subItemId", subItemId);
		it.putExtra("subLocItemId", subLocItemId);
		it.putExtra("pickind", pickind);
		startActivity(it);
	}

	/* 資料夾裏面圖片的張數 */
	private int folderImgNum(List<HashMap<String, Object>> imgList) {
		return (imgList == null) ? 0 : imgList.size();
	}
}
