/*
 * Lists the photos stored for one photo category of a record and lets the user add geotagged
 * photos or delete them. onResume reads the intent extras, initTitle picks the category's folder
 * and its list from the GlobalVar singleton, and refreshList turns that list into adapter rows. A
 * camera tap needs a coordinate from GpsInfo or NetInfo. The captured file is resized, rotated,
 * time-stamped and rewritten in place, then a memo dialog leads to addPicture, which appends an
 * entry, writes the list back through saveToLocal and refreshes. Location updates are requested in
 * onResume and removed in onPause.
 */
package com.sellavel.tccgra.app.complete;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import ezek.tool.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CompleteFolderDetailActivity extends Activity implements OnClickListener{
	private Button completeFolderDetailBack;
	private ImageView completeFolderDetailCamera;
	private TextView completeFolderDetailName;
	private SwipeListView completeFolderDetailList;
	private ImageAdapter adapter;
	
	//Layout
	private LayoutInflater inflater;
	/**
	 * Inflated once in onCreate and reused by every memo dialog, so dialogDismiss must detach it
	 * from its old parent before the next dialog can take it.
	 */
	private View alert_view;	
	private EditText itemMemo;
	
	/**
	 * Record number read from the intent; it names the per-record directory under which each
	 * category folder is created.
	 */
	private String digno;
	private String nameOfFolder=""; 			//資料夾名稱
	/**
	 * Category selector from the intent; initTitle and saveToLocal handle the values 1 to 5.
	 */
	private int folderId;

	//Camera
	private int num = 0;  						//相片檔案索引
	/**
	 * Target file for the camera app. It is kept across recreation through onSaveInstanceState,
	 * because onActivityResult reads it after the camera returns.
	 */
	private File tmpFile = null; 				//取得拍照檔案
	private Uri outputFileUri;					//拍照檔案路徑，拍完立刻存本機
	/**
	 * Category directory chosen by initTitle; new photos are written here as "<index>.jpg".
	 */
	private File folderRoot=null;				//拍照物理路徑
	/**
	 * Entries of the current category as held by GlobalVar, or null when none are stored; adapter
	 * rows follow this list's order position for position.
	 */
	private List<HashMap<String, Object>> pictureList=null;
	
	private static int deviceWidth;				//螢幕size
	/**
	 * Latest formatted latitude and longitude; both start as "" and stay "" until a listener
	 * accepts a fix, which is what the camera button checks.
	 */
	private String[] latlng = new String[2];	//GPS
	private LocationManager lm;					//定位管理
	private LocationListener locationGpsListener;            //GPS
	private LocationListener locationWifiListener;           //基地台
	
	/**
	 * Route number and name from the intent, copied into each new entry as ADD_NUM and ADD_NUM_NM.
	 */
	private String routeNum="";					//路線系統單號
	private String routeNumNM="";				//路線系統單號(名稱)
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_folder_detail);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		completeFolderDetailBack=(Button) findViewById(R.id.completeFolderDetailBack);
		completeFolderDetailCamera=(ImageView) findViewById(R.id.completeFolderDetailCamera);
		completeFolderDetailName=(TextView) findViewById(R.id.completeFolderDetailName);
		completeFolderDetailList=(SwipeListView) findViewById(R.id.completeFolderDetailList);
		inflater = LayoutInflater.from(CompleteFolderDetailActivity.this);
		alert_view = inflater.inflate(R.layout.add_folder_detail_dialog, null);
		itemMemo = (EditText) alert_view.findViewById(R.id.itemMemo);
		
		//Effect
		ImageButtonTool.setButtonFocusChanged(completeFolderDetailBack);
		
		//OnClickListener
		completeFolderDetailBack.setOnClickListener(this);
		completeFolderDetailCamera.setOnClickListener(this);
		
		lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationGpsListener = new GpsInfo();
		locationWifiListener = new NetInfo();
		latlng[0]="";
		latlng[1]="";
		// Restores the pending capture path, so a result delivered after the activity was
		// recreated still finds its file.
		if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
			tmpFile = new File(savedInstanceState.getString("tmpFile"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpFile != null) {
			outState.putString("tmpFile", tmpFile.getPath());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent upstreamIntent = this.getIntent();
		// Extras are reread on every resume, and folderId defaults to 0 when absent.
		folderId = upstreamIntent.getIntExtra("folderId", 0);
		digno = upstreamIntent.getStringExtra("digno");
		routeNum = upstreamIntent.getStringExtra("ADD_NUM");
		routeNumNM = upstreamIntent.getStringExtra("ADD_NUM_NM");
		
		// Makes sure the record directory exists before initTitle creates the category folder
		// beneath it.
		File path=new File(Environment.getExternalStorageDirectory(), "/Android/data/"+this.getPackageName() + "/" + digno);  
		if(!path.exists()) {
			path.mkdirs();  
		}  
		initTitle(folderId);
		// refreshList calls initTitle again itself, so the category list is reloaded from
		// GlobalVar on each resume.
		refreshList(folderId);

		// Returns without registering listeners only when both fine and coarse location are
		// denied; with either one granted, updates are requested.
		if (ActivityCompat.checkSelfPermission(CompleteFolderDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(CompleteFolderDetailActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


			return;

		}else{

			// A zero time and zero distance interval ask for every update; onPause removes both
			// listeners, so they are only active while the screen is in front.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);//GPS更新
			// The network provider is registered only when the device reports it, while GPS is
			// always requested.
			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener); //WIFI更新

		}

	}
	
	/**
	 * Copies Img, Time and Memo of each entry into display rows, using "" when ADD_NUM_NM is
	 * absent. When pictureList is null, the adapter already set on the list is left unchanged.
	 */
	private void refreshList(int folderId){
		//table key
		String[] from = new String[]{"Img", "Time", "Memo","ADD_NUM_NM"};
		int[] to = new int[] { R.id.completeFolderDetailListImg,R.id.completeFolderDetailListTime,R.id.completeFolderDetailListMemo,R.id.completeFolderDetailListRoute};

		//load table data
		ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

		initTitle(folderId);	//Show local Img to ListView
		if(pictureList!=null){
			for(int i=0;i<pictureList.size();i++){
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(from[0],  pictureList.get(i).get("Img").toString());
				item.put(from[1],  pictureList.get(i).get("Time").toString());
				item.put(from[2],  pictureList.get(i).get("Memo").toString());

				if(pictureList.get(i).get("ADD_NUM_NM")!=null){
					item.put(from[3], pictureList.get(i).get("ADD_NUM_NM").toString());

				}else{
					item.put(from[3], "");
				}
				mData.add(item);
			}

			// A new adapter is built on each refresh, so deletions and additions show without
			// notifying the old one.
			adapter = new ImageAdapter(CompleteFolderDetailActivity.this, mData, R.layout.list_complete_folder_detail_list, from, to);
			completeFolderDetailList.setAdapter(adapter);
			
			reload();
		}

	}
	
	// Call Back method  to call the Activity Setting for List Item Defination as swiped right or left
	private void reload() {
		deviceWidth = getDeviceWidth();
		SettingsManager settings = SettingsManager.getInstance();
		completeFolderDetailList.setSwipeMode(settings.getSwipeMode());
		completeFolderDetailList.setSwipeActionLeft(settings.getSwipeActionLeft());
		completeFolderDetailList.setSwipeActionRight(settings.getSwipeActionRight());
		// The swipe offset is four fifths of the screen width; for example, a 1080-pixel-wide
		// screen gives 864 pixels on each side.
		completeFolderDetailList.setOffsetLeft(deviceWidth * 4/5);
		completeFolderDetailList.setOffsetRight(deviceWidth * 4/5);
		completeFolderDetailList.setAnimationTime(settings.getSwipeAnimationTime());
		completeFolderDetailList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.completeFolderDetailBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;

		case R.id.completeFolderDetailCamera:
			// Capture is allowed once any fix has been recorded since onCreate; the coordinate is
			// not cleared afterwards.
			if(!latlng[0].equals("")){
				// The file name uses the same next index that addPicture will store: one more than
				// the last entry's index, or 0 for an empty list. For example, a last index "4"
				// gives "5.jpg".
				num= folderImgIndex(pictureList);
				tmpFile = new File(folderRoot.getPath().toString() + "/"+ num +".jpg");
				
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					outputFileUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", tmpFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}else {
					outputFileUri = Uri.fromFile(tmpFile);
				}
				intent.putExtra("android.intent.extra.screenOrientation", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
			}else{
				ShareTool.alertMessage(this, "位置座標取得失敗", "無法取得目前GPS座標，請確認網路定位或GPS定位已開啟");
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture leaves the list unchanged.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			try {
				// The image is decoded with sampling bounded by 600×600, turned upright from its
				// EXIF orientation, stamped with the current time without seconds, and then
				// written back over the same file as JPEG at quality 100.
				Bitmap bmp = ShareTool.decodeSampledBitmapFromFile( tmpFile.toString(), 600, 600);
				bmp = ImageFormat.applyOrientation(bmp,ImageFormat.resolveBitmapOrientation(tmpFile));   								// 修正旋轉問題
				bmp = ImageFormat.setTextToBmp(bmp, TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));		// 時間戳記
				OutputStream outStream = new FileOutputStream(tmpFile.getPath().toString());
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bmp.compress(CompressFormat.JPEG, 100, outStream);
					outStream.write(bytes.toByteArray());
					outStream.flush();
				} finally {
					outStream.close();
				}
				// The memo dialog opens only after the file has been rewritten; any exception is
				// printed and no entry is added.
				infoDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**********************  填寫備註Dialog *********************/
	private void infoDialog() {
		// Not cancelable, so the only way out is the confirm button, which always adds the picture
		// before dismissing.
		new AlertDialog.Builder(CompleteFolderDetailActivity.this).setTitle("照片備註").setView(alert_view).setCancelable(false).setPositiveButton("確定", 
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                	addPicture();
                	dialogDismiss(dialog);
            }
        }).show();
	}
	
	/**********************  Dialog隱藏 *********************/
	private void dialogDismiss(DialogInterface dialog){
		try {
            // Sets the dialog superclass's private mShowing field through reflection; if the field
            // cannot be found or set, the stack trace is printed and execution goes on.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
            field.setAccessible( true );
            // 将mShowing变量设为true
            field.set(dialog, true );
        } catch (Exception e) {
            e.printStackTrace();
        }
		// Removes the shared memo view from the dialog's hierarchy so the next setView call can
		// attach it again.
		ViewGroup group = (ViewGroup) alert_view.getParent();
		group.removeView(alert_view);
	}
	
	/**********************  挑選完後存入檔案 *********************/
	private void addPicture() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> oldList = (ArrayList<HashMap<String, Object>>) pictureList;
		ArrayList<HashMap<String, Object>> newList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item = new HashMap<String, Object>();
		// The new index is the last entry's index plus one, parsed from its stored string; for
		// example, "2" gives "3". An empty or null list starts at "0".
		if(oldList != null && oldList.size() != 0){
			String s = (String) oldList.get(oldList.size()-1).get("index");
			int imageNum = Integer.valueOf(s);
			item.put("index", String.valueOf(imageNum + 1));
		}else{
			item.put("index", "0");
		}
		byte[] byteArray=null;
		// The processed photo is decoded again and re-encoded as JPEG bytes at quality 100, which
		// are kept in the entry next to its path.
		Bitmap myBitmap = BitmapFactory.decodeFile(tmpFile.getPath());	
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		myBitmap.compress(CompressFormat.JPEG, 100, stream);
		byteArray = stream.toByteArray();		
		
		item.put("Img", tmpFile.getPath());
		item.put("ImgbyteArray", byteArray);
		item.put("Time", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
		// Stored as "lat,lng" from the two formatted strings.
		item.put("LatLng", latlng[0]+","+latlng[1]);
		item.put("Memo", itemMemo.getText().toString());
		item.put("ADD_NUM",routeNum);
		item.put("ADD_NUM_NM",routeNumNM);
		newList.add(item);
		// With no stored list, the one-item list becomes the category's list; otherwise the entry
		// is appended to the existing list object before it is saved back.
		if(oldList == null){
			list = newList;
			saveToLocal(list);
			
		}else{			
			oldList.addAll(newList);
			list = oldList;
			saveToLocal(list);
		}
		
		refreshList(folderId);//reload
	}
	
	private int folderImgIndex(List<HashMap<String, Object>> oldList){
		int nowSize=0;
		if(oldList==null){
			nowSize=0;
		}else if(oldList.size()==0){
			nowSize=0;
		}else{
			nowSize=(Integer.valueOf((String) oldList.get(oldList.size() - 1).get("index")))+1;
		}
		return nowSize;
	}

	/**************************** 暫存本機端 ****************************/
	private void saveToLocal(List<HashMap<String, Object>> list){

		// Writes the list to the GlobalVar slot for the category; a folderId outside 1 to 5 stores
		// nothing.
		switch (folderId) {
		case 1://位置照片
			GlobalVar.getInstance().setCompleteLocList(list);
			break;
		case 2://平坦度照片
			GlobalVar.getInstance().setCompleteFlatList(list);
			break;
		case 3://尺寸照片
			GlobalVar.getInstance().setCompleteSizeList(list);
			break;
		case 4://缺失照片
			GlobalVar.getInstance().setCompleteLackList(list);
			break;
		case 5://鑽心照片
			GlobalVar.getInstance().setCompleteCenterList(list);
			break;	
		}
	}
	
	// 基地台定位
	private class NetInfo implements LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onLocationChanged(Location location) {
			// Only a fix stamped within the last second is accepted. Coordinates get exactly six
			// decimals with a dot separator whatever the locale; for example, 25.03 becomes
			// "25.030000", and because the pattern has no integer digit, 0.5 becomes ".500000".
			if (location != null && location.getTime() > new Date().getTime() - 1000 * 1) {
				latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
				latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
			}
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
	}
	

	// GPS定位
	private class GpsInfo implements LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onLocationChanged(Location location) { 
			// Same acceptance rule and formatting as NetInfo; whichever provider reports last sets
			// latlng.
			if (location != null && location.getTime() > new Date().getTime() - 1000 * 1) {
				latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
				latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Stop GPS
		if(locationWifiListener != null){
			lm.removeUpdates(locationWifiListener);
		}
		if(locationGpsListener != null){
			lm.removeUpdates(locationGpsListener);
		}
	}
	
	/**
	 * Sets the title, the category folder under the record directory, nameOfFolder and pictureList
	 * for folderId 1 to 5, and creates the folder if needed. For other values, folderRoot keeps
	 * its previous value.
	 */
	private void initTitle(int folderId) {
		
		switch (folderId) {
		case 1://位置照片
			completeFolderDetailName.setText("位置照片");
			folderRoot=new File(Environment.getExternalStorageDirectory(), "/Android/data/"+this.getPackageName() + "/" + digno + "/folderLoc");  
			nameOfFolder="folderLoc";
			pictureList = GlobalVar.getInstance().getCompleteLocList();
			break;
		case 2://平坦度照片
			completeFolderDetailName.setText("平坦度照片");
			folderRoot=new File(Environment.getExternalStorageDirectory(), "/Android/data/"+this.getPackageName() + "/" + digno + "/folderFlat");  
			nameOfFolder="folderFlat";
			pictureList = GlobalVar.getInstance().getCompleteFlatList();
			break;
		case 3://尺寸照片
			completeFolderDetailName.setText("尺寸照片");
			folderRoot=new File(Environment.getExternalStorageDirectory(), "/Android/data/"+this.getPackageName() + "/" + digno + "/folderSize");  
			nameOfFolder="folderSize";
			pictureList = GlobalVar.getInstance().getCompleteSizeList();
			break;
		case 4://缺失照片
			completeFolderDetailName.setText("缺失照片");
			folderRoot=new File(Environment.getExternalStorageDirectory(), "/Android/data/"+this.getPackageName() + "/" + digno + "/folderLack");  
			nameOfFolder="folderLack";
			pictureList = GlobalVar.getInstance().getCompleteLackList();
			break;
		case 5://鑽心照片
			completeFolderDetailName.setText("鑽心照片");
			folderRoot=new File(Environment.getExternalStorageDirectory(), "/Android/data/"+this.getPackageName() + "/" + digno + "/folderCenter");  
			nameOfFolder="folderCenter";
			pictureList = GlobalVar.getInstance().getCompleteCenterList();
			break;	
		}
		
		if(!folderRoot.exists()) {
			folderRoot.mkdirs();// 資料夾不存在時建立
		}
	}
	
	/**
	 * Fills rows from its own data for text, but uses pictureList for deletion and image paths;
	 * the two line up because refreshList builds the rows in list order.
	 */
	public class ImageAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String, Object>> mData;
		public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			View rowView = super.getView(position, convertView, parent);

			ImageView img=(ImageView) rowView.findViewById(R.id.completeFolderDetailListImg);
			TextView time=(TextView) rowView.findViewById(R.id.completeFolderDetailListTime);
			TextView memo=(TextView) rowView.findViewById(R.id.completeFolderDetailListMemo);
			TextView route=(TextView) rowView.findViewById(R.id.completeFolderDetailListRoute);
			ImageView cclick=(ImageView) rowView.findViewById(R.id.completeFolderDetailListDelete);

			route.setText(mData.get(pos).get("ADD_NUM_NM").toString());
			time.setText(mData.get(pos).get("Time").toString());
			memo.setText((String) mData.get(pos).get("Memo"));
			cclick.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the entry at this row's position, saves the shortened list for the
					// category and rebuilds the adapter; the image file on disk is left in place.
					pictureList.remove(pos);	
					saveToLocal(pictureList);
					refreshList(folderId);
				}
			});
			ImageLoader imgLoader = new ImageLoader(getApplicationContext());
			// Entries with an empty Img path show the no-photo image; other entries are loaded
			// through ImageLoader with a loading placeholder.
			if(!pictureList.get(pos).get("Img").toString().equals("")){
				imgLoader.DisplayImage(pictureList.get(pos).get("Img").toString(),R.drawable.photoloading, img);
			}else{
				img.setImageResource(R.drawable.nophoto);
			}
			// Both image dimensions are reset to wrap content on every bind, since list rows are
			// reused.
			ViewGroup.LayoutParams params = img.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			img.setLayoutParams(params);
			img.setBackgroundResource(R.drawable.imageborder);
			return rowView;
		}
	}

}
