/*
 * Shows the photos recorded under one photo category for a chosen record, sub-item and location,
 * and lets the user add photos with the camera. onCreate reads the list indexes from the intent,
 * resolves the path identifiers and the category map from GlobalVar, and initTitle creates the
 * storage folder and fills the swipe list through ImageAdapter. A camera tap works only once a
 * coordinate is known from the GPS or network listeners. After capture, onActivityResult stamps
 * and rewrites the photo, run looks up an address, and afterRun calls addPicture, which appends
 * the entry, persists GlobalVar records and redraws.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.swipelistview.SettingsManager;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.image.ImageLoader;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * run does the address lookup and afterRun uses its result; onActivityResult starts both through
 * ThreadWork.
 */
public class UnityFolderDetailActivity extends Activity implements OnClickListener, ThreadAdapter{
	//region View...
	private TextView folderName;
	private Button folderBack;
	private ProgressDialog dialog;

	private ImageView folderCamera1;
	private SwipeListView folderList1;

	//照片類別 1.施工照片 2.維修照片
	private	static final int PIC_TYPE_ACWORK = 1;
	private	static final int PIC_TYPE_REPAIR = 2;
	//endregion

	private int folderId,pickind;
	/**
	 * Index into the parallel per-folder arrays for the list being drawn or photographed;
	 * addPicture builds "key"+(cIndex+1) and "P"+(cIndex+1) from it, so 0 gives key1 and P1.
	 */
	private int cIndex;
	private ImageAdapter adapter;
	/**
	 * Path of the photo being captured; it is kept across recreation through onSaveInstanceState
	 * and onCreate, so onActivityResult can still find the file after the camera returns.
	 */
	private File tmpFile = null;
	//螢幕寬
	private static int deviceWidth;
	private Uri outputFileUri;
	private int num =0;
	private int itemId,subItemId,subLocItemId;
	/**
	 * One directory per category key; an entry stays null when its key is empty.
	 */
	private File[] folderRoot = null;
	private String nameOfFolder[];
	/**
	 * Path segments under the app's external data directory, read from GlobalVar in onCreate.
	 */
	private String digno ="", appno = "", lnum="";
	private HashMap  dataMap;

	//region VIEW 陣列
	private SwipeListView folderList[] = {folderList1};
	private int folderListID[] = { R.id.folderList };
	private ImageView folderCamera[] = { folderCamera1 };
	private int folderCameraID[] = { R.id.folderCamera };
	//endregion

	//region 各類別照片
	//目前類別照片
	private List<HashMap<String,Object>>	cPictureList = null;
	/**
	 * Loaded in initTitle from the location's "pickindPicList"+pickind entry; delete and
	 * addPicture store it back under "P1" in the records tree.
	 */
	private List<HashMap<String,Object>>	pictureList1 = null;
	//endregion

	//region GPS
	private LocationManager lm;
	private LocationListener locationWifiListener, locationGpsListener ;
	/**
	 * Latitude and longitude as six-decimal strings; empty strings mean no fix and make onClick
	 * refuse to open the camera.
	 */
	private String[] latlng = new String[2];
	/**
	 * Set by run on the worker and read by addPicture.
	 */
	private String addressFromLocation = "";
	//endregion

	final String TAG = "~~Dev~~";
	private boolean crossPhoto = false;

	//----------------------------LIFE_CYCLE---------------------------------//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_detail);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		//GPS 定位管理員
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//設定 GPS、Wifi 監聽
		locationGpsListener = new GpsInfo();
		locationWifiListener = new NetInfo();
		//開始定位
		requestLocationUpdates();

		//搜尋當前位置
		if(GlobalVar.getInstance().getLatNow()!=null && !"".equals(GlobalVar.getInstance().getLatNow())){
			latlng[0] = GlobalVar.getInstance().getLatNow();
			latlng[1] = GlobalVar.getInstance().getLngNow();
		}else{
			latlng[0] = "";
			latlng[1] = "";
		}
		folderId = getIntent().getIntExtra("folderId",0);
		if(folderId==2){
			crossPhoto = true;
		}
		itemId = getIntent().getIntExtra("itemId",0);
		subItemId = getIntent().getIntExtra("subItemId",0);
		subLocItemId = getIntent().getIntExtra("subLocItemId",0);
		pickind = getIntent().getIntExtra("pickind",0);
		// Restores the capture path if the activity was recreated while the camera was open.
		if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
			tmpFile = new File(savedInstanceState.getString("tmpFile"));
		}

		dataMap = (HashMap) GlobalVar.getInstance().getUnityPicTypelist1().get(folderId);
		digno = GlobalVar.getRecords().get(itemId).get("DIGNO").toString();
		appno =  ((HashMap)GlobalVar.getInstance().getSupplyUList().get(subItemId)).get("APP_NO").toString();
		lnum = ((HashMap)GlobalVar.getInstance().getSupplyLList().get(subLocItemId)).get("LNUM").toString();

		// findView must run first, since setViewOnClick and initTitle both use the views it fills.
		findView();

		setViewOnClick();

		initTitle();
	}

	//region MISC..
	private void findView() {
		this.folderName = (TextView) findViewById(R.id.folderName);
		this.folderBack = (Button) findViewById(R.id.folderBack);
		for (int i = 0; i < this.folderCamera.length; i++) {
			this.folderList[i] = (SwipeListView) findViewById(this.folderListID[i]);
			this.folderCamera[i] = (ImageView) findViewById(this.folderCameraID[i]);
		}
		ImageButtonTool.setButtonFocusChanged(folderBack);
	}
	private void setViewOnClick() {
		this.folderBack.setOnClickListener(this);
		for (int i = 0; i < this.folderCamera.length; i++) {
			this.folderCamera[i].setOnClickListener(this);
		}
	}
	//endregion

	//----------------------------------------------------------------------//

	@Override
	protected void onResume() {
		super.onResume();

		// mkdirs creates any missing parents of the external-storage path
		// Android/data/<package>/digno/appno/lnum.
		File approot = new File(Environment.getExternalStorageDirectory(),
				"/Android/data/" + getPackageName() + "/"+digno+"/"+appno+"/"+lnum);
		if (!approot.exists()) {
			approot.mkdirs();
		}
		requestLocationUpdates();
	}

	private void requestLocationUpdates(){
		// Without fine or coarse location permission, nothing is registered and latlng keeps its
		// seeded value.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// A minimum time and distance of 0 asks for every update the provider delivers; the
		// network provider is added only if the device lists it.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0, 0, locationGpsListener);
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				0, 0, locationWifiListener);
	}
	/**
	 * For each non-null fix, formats the coordinates with US symbols so the separator is always a
	 * dot, then stores them both in latlng and in GlobalVar. The pattern has no integer digit, so
	 * 0.5 becomes ".500000" and 25.0339639 becomes "25.033964".
	 */
	private class GpsInfo implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (location.getTime() > Calendar.getInstance().getTimeInMillis() - 1000) {
					DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
					latlng[0] = "" + decimalFormat.format(LocationFormat.getLatitude(location));
					latlng[1] = "" + decimalFormat.format(LocationFormat.getLongitude(location));
					//紀錄當前位置
					GlobalVar.getInstance().setLatNow(latlng[0]);
					GlobalVar.getInstance().setLngNow(latlng[1]);
				} else {
					DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
					latlng[0] = "" + decimalFormat.format(LocationFormat.getLatitude(location));
					latlng[1] = "" + decimalFormat.format(LocationFormat.getLongitude(location));
					//紀錄當前位置
					GlobalVar.getInstance().setLatNow(latlng[0]);
					GlobalVar.getInstance().setLngNow(latlng[1]);
				}

			}

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Handles network-provider fixes the same way GpsInfo handles GPS fixes.
	 */
	private class NetInfo implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (location.getTime() > Calendar.getInstance().getTimeInMillis() - 1000) {
					DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
					latlng[0] = "" + decimalFormat.format(LocationFormat.getLatitude(location));
					latlng[1] = "" + decimalFormat.format(LocationFormat.getLongitude(location));
					//紀錄當前位置
					GlobalVar.getInstance().setLatNow(latlng[0]);
					GlobalVar.getInstance().setLngNow(latlng[1]);
				} else {
					DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
					latlng[0] = "" + decimalFormat.format(LocationFormat.getLatitude(location));
					latlng[1] = "" + decimalFormat.format(LocationFormat.getLongitude(location));
					//紀錄當前位置
					GlobalVar.getInstance().setLatNow(latlng[0]);
					GlobalVar.getInstance().setLngNow(latlng[1]);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}
	/**
	 * Sets the title, creates each category folder, loads the stored picture list and renders it;
	 * with one folder, the loop runs once with i equal to 0.
	 */
	private void initTitle() {
		folderName.setText(dataMap.get("title").toString());

		//建立資料夾
		folderRoot = new File[folderCamera.length];
		nameOfFolder = new String[folderCamera.length];
		//撈所有照片
		if(((List)((HashMap)GlobalVar.getInstance().getSupplyLList().get(subLocItemId)).get("pickindPicList"+pickind)).get(folderId)!=null)
			pictureList1 = (List)((HashMap)((List)((HashMap)GlobalVar.getInstance().getSupplyLList().get(subLocItemId)).get("pickindPicList"+pickind)).get(folderId)).get("P1");
	
		for(int i=0; i< folderList.length; i++){
			//為目前作業
			if(i==0){
				cPictureList = pictureList1;
				cIndex = i;
			}else{
				cIndex = i;
			}
			try {
				// A folder is created only for a non-empty key; an exception while building it is
				// logged and the loop goes on.
				if(!dataMap.get("key"+(i+1)).toString().isEmpty()){
					folderRoot[i] = new File(Environment.getExternalStorageDirectory(),
							"/Android/data/" + getPackageName() + "/"+digno+"/"+appno+"/"+lnum+"/"+dataMap.get("key"+(i+1)).toString());
					if(!folderRoot[i].exists()) {
						folderRoot[i].mkdirs();
					}
				}

			}catch (Exception er){
				er.printStackTrace();
				Log.e("~Dev",er.toString());
			}
			nameOfFolder[i] = dataMap.get("key"+(i+1)).toString();
			refreshList();
		}
	}

	/**
	 * Re-renders the first list after a photo is added or deleted.
	 */
	private void refreshAll(){
		cPictureList = pictureList1;
		cIndex = 0;
		refreshList();
	}
	//----------------------------------------------------------------------//

	private void refreshList() {
		String[] from = new String[] { "imgImg" };
		int[] to = new int[] { R.id.pictureListImg };
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		if (cPictureList != null) {
			int count = cPictureList.size();
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put(from[0], cPictureList.get(i).get("imgImg").toString());
				data.add(temp);
			}
			adapter = new ImageAdapter(this, data, R.layout.list_unity_picturelist, from, to, cIndex);
			folderList[cIndex].setAdapter(adapter);
			reload();
		}
	}
	/**
	 * Applies swipe settings from SettingsManager. On a 1080-pixel screen, the left offset is
	 * 1080*1.8/5 = 388.8 and the right is 1080*2/5 = 432; the right one is integer division, so
	 * 1081 gives 2162/5 = 432.
	 */
	private void reload() {
		deviceWidth = getDeviceWidth();
		SettingsManager settings = SettingsManager.getInstance();
		folderList[cIndex].setSwipeMode(settings.getSwipeMode());
		folderList[cIndex].setSwipeActionLeft(settings.getSwipeActionLeft());
		folderList[cIndex].setSwipeActionRight(settings.getSwipeActionRight());
		folderList[cIndex].setOffsetLeft(deviceWidth * 1.8f / 5);
		folderList[cIndex].setOffsetRight(deviceWidth * 2 / 5);
		folderList[cIndex].setAnimationTime(settings.getSwipeAnimationTime());
		folderList[cIndex].setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}
	private int getDeviceWidth() {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		return metrics.widthPixels;

	}
	//----------------------------------------------------------------------//

	//onClick
	@Override
	public void onClick(View v) {
		// The back button closes the screen; any other registered click is a camera tap.
		if(v== this.folderBack){
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}else{
			if (!latlng[0].equals("")) {//有gps 座標 --> 可拍照
				for (int i = 0; i < this.folderCamera.length; i++) {

					cPictureList = pictureList1;


					// The file number continues from the last entry's index: if the last index is
					// "4", the photo goes to 5.jpg in folderRoot[i].
					num = folderImgIndex(cPictureList);
					tmpFile = new File(folderRoot[i].getPath()+"/"+num+".jpg");

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//region Format path. change java.io.File's URL to URI's URL.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
						outputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", tmpFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}else{
						outputFileUri = Uri.fromFile(tmpFile);
					}
					//endregion

					intent.putExtra("android.intent.extra.screenOrientation", false);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

					intent.putExtra("tmpFile", tmpFile.getPath());

					// Request code 0 is the one onActivityResult handles.
					this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
					cIndex = i;
					// only the first folder's camera is launched
					break;
				}
			}else {
				ShareTool.alertMessage(UnityFolderDetailActivity.this, "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
			}}

	}
	//----------------------------------------------------------------------//
	private int  folderImgIndex (List<HashMap<String,Object>> folderPicList) { //取得每個物件最後的index編號
		int index = 0;
		if (folderPicList == null)
			index = 0; //第一筆沒紀錄 設為0
		else {
			if (folderPicList.size() == 0) { //已刪除全部照片
				index = 0;
			}
			else { //至少1張以上照片  取當前最後一筆的index+1

				String sIndex = (String) folderPicList.get(folderPicList.size()-1).get("index");
				int  iindex = Integer.valueOf(sIndex).intValue();
				index = iindex +1;
			}
		}
		return index;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop while the screen is hidden; onResume registers both listeners again.
		if(locationWifiListener!=null)
			lm.removeUpdates(locationWifiListener);
		if(locationGpsListener!=null)
			lm.removeUpdates(locationGpsListener);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpFile != null) {
			outState.putString("tmpFile", tmpFile.getPath());
		}
	}
	//----------------------------------------------------------------------//
	public class ImageAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String, Object>> mData;
		private int mIndex;
		public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to, int index) {
			super(context, data, resource, from, to);
			mData = data;
			mIndex = index;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Captured as final so the delete listener removes the row it was built for.
			final int pos = position;
			View rowView = super.getView(position, convertView, parent);
			ImageView img = (ImageView) rowView.findViewById(R.id.pictureListImg);
			ImageView delete = (ImageView) rowView.findViewById(R.id.pictureListDelete);
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only list 0 is handled: the row at pos is removed from pictureList1 and the
					// list is stored back under "P1" at
					// records[itemId].ulist[subItemId].llist[subLocItemId]["pickindPicList"+pickind][folderId].
					// Only the list entry is removed here; the image file itself is not deleted.
					if(mIndex==0) {
						pictureList1.remove(pos);
						((HashMap)((List)((HashMap)((List)((HashMap)((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get("llist")).get(subLocItemId)).get("pickindPicList"+pickind)).get(folderId)).put("P"+(mIndex+1), pictureList1);
					}

					GlobalVar.writeRecords(UnityFolderDetailActivity.this);
					refreshAll();
				}

			});
			ImageLoader imgLoader = new ImageLoader(getApplicationContext());
			// An empty path shows the nophoto image; otherwise the image loads with photoloading
			// as its placeholder.
			if (!mData.get(pos).get("imgImg").toString().equals("")) {
				Log.e("~~Dev~"," ImageAdapter :: imgLoader = "+mData.get(pos).get("imgImg").toString());
				imgLoader.DisplayImage(mData.get(pos).get("imgImg").toString(), R.drawable.photoloading, img);
			}else {
				img.setImageResource(R.drawable.nophoto);
			}

			LayoutParams params = img.getLayoutParams();
			params.height = LayoutParams.WRAP_CONTENT;
			params.width = LayoutParams.WRAP_CONTENT;
			img.setLayoutParams(params);
			img.setBackgroundResource(R.drawable.imageborder);
			return rowView;
		}

	}
	//----------------------------------------------------------------------//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on request 0 with RESULT_OK, so a cancelled capture adds no entry. The bitmap
		// is decoded downsampled toward 600x600, rotated by the orientation ImageFormat reads from
		// the file, stamped with the current time and written back as a quality-100 JPEG. Any
		// exception skips the address lookup and addPicture.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(
							this.tmpFile.toString(), 600, 600);
					bmp = ImageFormat.applyOrientation(bmp, ImageFormat.resolveBitmapOrientation(tmpFile));
					bmp = ImageFormat.setTextToBmp(bmp,
							TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));

					OutputStream fout = new FileOutputStream(tmpFile.getPath()
							.toString());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
					fout.write(baos.toByteArray());
					fout.flush();
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// The dialog stays up until afterRun dismisses it.
				dialog = ProgressDialog.show(UnityFolderDetailActivity.this, "座標轉換中",
						"請稍候...");
				new ThreadWork(UnityFolderDetailActivity.this).excute();
			}
		}
	}
	//----------------------------------------------------------------------//
	private void addPicture() {
		//項目照片
		List<HashMap<String,Object>> tempList = new ArrayList<HashMap<String,Object>>();
		// The cast needs pictureList1 to be null or an ArrayList.
		ArrayList<HashMap<String,Object>> oldList = (ArrayList<HashMap<String, Object>>) pictureList1;

		HashMap<String,Object> temp = new HashMap<String,Object>();
		// Continues the numbering the same way folderImgIndex does, so the entry index matches the
		// file name: after a last index of "2", the entry gets "3" and the file is 3.jpg.
		if(oldList == null||oldList.size()==0) //原本沒照片
			temp.put("index", "0");                   //從0開始
		else{
			int num =  Integer.valueOf((String) oldList.get(oldList.size()-1).get("index")).intValue() +1;
			temp.put("index", String.valueOf(num));
		}
		//填入照片訊息
		temp.put("imgImg", tmpFile.getPath());
		temp.put("imgTime", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
		temp.put("imgLatLng", latlng[0]+","+latlng[1]);
		temp.put("imgLocation", addressFromLocation);

		//照片分類名稱
		temp.put("imgType", dataMap.get("key"+(cIndex+1)));
		tempList.add(temp);


		// A null list is replaced by the new one-entry list; otherwise the entry is appended in
		// place. In both cases the list is stored under "P"+(cIndex+1) before writeRecords
		// persists everything.
		if(oldList==null){
			pictureList1 = tempList;
			((HashMap)((List)((HashMap)((List)((HashMap)((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get("llist")).get(subLocItemId)).get("pickindPicList"+pickind)).get(folderId)).put("P"+(cIndex+1), tempList);
		}else{
			oldList.addAll(tempList);
			((HashMap)((List)((HashMap)((List)((HashMap)((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get("llist")).get(subLocItemId)).get("pickindPicList"+pickind)).get(folderId)).put("P"+(cIndex+1), oldList);
		}
		//紀錄所有資訊
		GlobalVar.writeRecords(UnityFolderDetailActivity.this);

		refreshAll();
	}
	//----------------------------------------------------------------------//
	@Override
	public void run() {
		addressFromLocation = ShareTool.getAddressFrom(latlng[0], latlng[1]);
	}

	@Override
	public void afterRun() {
		// A result of "0" is swapped for a message saying the coordinate could not be turned into
		// an address, so that message is what gets stored.
		if(addressFromLocation.equals("0"))
			addressFromLocation = "(座標無法轉換為地址)";
		if(dialog!=null){
			dialog.dismiss();
		}
		// Adds the entry only after the dialog is dismissed, using the current tmpFile and latlng.
		addPicture();
	}

}
