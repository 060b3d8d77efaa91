/*
 * Shows one inspection item's details and keeps photos for it in three folders: before, during and
 * after. It then uploads each folder to the server in turn, or queues the unsent folders for a
 * later upload. The item comes from GlobalVar's apply list at the intent's "itemId". initListAuto
 * finds or creates the matching entry in GlobalVar's inspection records and stores its index in
 * ListId, which every later read and write depends on. Captured photos go through getLocalList,
 * the camera, onActivityResult and addPicture. Uploads run on ThreadWork, which calls run for the
 * network call and afterRun to handle the result.
 */
package com.sellavel.tccgra.app.inspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives clicks from the camera, back, send and folder views, and receives the two ThreadWork
 * callbacks, run and afterRun, that drive the upload sequence.
 */
public class InspectionFolderActivity extends Activity implements View.OnClickListener,ThreadAdapter {
	
	//Components
	private ImageView inspectionFolderStart,inspectionFolderCenter,inspectionFolderAfter
						,inspectionFolderCamera;
	private Button inspectionFolderBack,inspectionFolderSend;
	private TextView inspectionTextPERSON,inspectionTextREASON,inspectionTextE_ADDRES
						,inspectionTextE_SDATE,inspectionTextENGINENUM,inspectionTextHOLENUM
						,inspectionFolderStartNum,inspectionFolderCenterNum,inspectionFolderAfterNum;
	private EditText InspectionitemMemo;
	//Values
	private static ArrayList<Map> InspectionRecords = new ArrayList<>();
	/**
	 * The photo list of the folder chosen in getLocalList, taken from the current record;
	 * addPicture appends to it.
	 */
	private List<HashMap<String,Object>> pictureList = null;
	private List<HashMap<String,Object>> list = null;
	/**
	 * The new record built by setBean(Map) when no stored record matches this HOLENUM.
	 */
	private Map bean;
	private View alert_view;
	/**
	 * ListId is the index of this item's record in GlobalVar.getInspectionRecords(). The numOf
	 * counts come from the last initAuto call and feed the send check and the deferred-upload
	 * loop.
	 */
	private int id,ListId,numOfBefor,numOfCenter,numOfAfter;
	private String holenum,digno;
	private String[] latlng = new String[2];
	//Camera  & Folder
	private LayoutInflater inflater;
	private File tmpFile = null;
	private File folderRoot = null;
	private File fileDir;
	private Uri outputFileUri;
	private String nameOfFolder = "";
	//HTTPConnection
	private JSONObject jsonObject;
	private HttpPostUtil conn;
	private String ip ="";
	private String result,resultString;
	/**
	 * The folder being uploaded, 0 to 2 for before, center and after. It also picks PHOTOTYPE and
	 * the record type used for deferred uploads.
	 */
	private int sendKind;
	//Location
	private LocationManager lm;
	private LocationListener locationGpsListener,locationWifiListener;
	//ProgressBar
	private ProgressDialog dialog;
	//Others
	private int fromlist,kind,count = 0;
	
	/**
	 * Filled by conbinConn with hole number, time and address; setBean() passes it on when a
	 * folder is queued for a later upload.
	 */
	private HashMap<String,Object> saveBean = new HashMap<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_folder);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		inspectionFolderCamera = (ImageView)findViewById(R.id.inspectionFolderCamera);
		inspectionFolderBack = (Button)findViewById(R.id.inspectionFolderBack);
		inspectionFolderSend = (Button)findViewById(R.id.inspectionFolderSend);
		inspectionFolderStart = (ImageView)findViewById(R.id.inspectionFolderStart);
		inspectionFolderCenter = (ImageView)findViewById(R.id.inspectionFolderCenter);
		inspectionFolderAfter = (ImageView)findViewById(R.id.inspectionFolderAfter);
		//TextView
		inspectionTextPERSON = (TextView)findViewById(R.id.inspectionTextPERSON);
		inspectionTextREASON = (TextView)findViewById(R.id.inspectionTextREASON);
		inspectionTextE_ADDRES = (TextView)findViewById(R.id.inspectionTextE_ADDRES);
		inspectionTextE_SDATE = (TextView)findViewById(R.id.inspectionTextE_SDATE);
		inspectionTextENGINENUM = (TextView)findViewById(R.id.inspectionTextENGINENUM);
		inspectionTextHOLENUM = (TextView)findViewById(R.id.inspectionTextHOLENUM);
		//TextView Number
		inspectionFolderStartNum = (TextView)findViewById(R.id.inspectionFolderStartNum);
		inspectionFolderCenterNum = (TextView)findViewById(R.id.inspectionFolderCenterNum);
		inspectionFolderAfterNum = (TextView)findViewById(R.id.inspectionFolderAfterNum);
		
		ImageButtonTool.setButtonFocusChanged(inspectionFolderBack);
		ImageButtonTool.setButtonFocusChanged(inspectionFolderSend);
		ImageButtonTool.setButtonFocusChanged(inspectionFolderStart);
		ImageButtonTool.setButtonFocusChanged(inspectionFolderCenter);
		ImageButtonTool.setButtonFocusChanged(inspectionFolderAfter);
		
		inspectionFolderCamera.setOnClickListener(this);
		inspectionFolderBack.setOnClickListener(this);
		inspectionFolderSend.setOnClickListener(this);
		inspectionFolderStart.setOnClickListener(this);
		inspectionFolderAfter.setOnClickListener(this);
		inspectionFolderCenter.setOnClickListener(this);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		kind = 0;
		
		inflater = LayoutInflater.from(this);
		alert_view = inflater.inflate(R.layout.add_inspection_folder_detail_dialog, null);
		//EditText
		InspectionitemMemo = (EditText)alert_view.findViewById(R.id.InspectionitemMemo);
		GlobalVar.readInspectionRecords(this);
		// A missing "itemId" defaults to 0, which reads the first entry of the apply list.
		id = getIntent().getIntExtra("itemId", 0);
		ip = getResources().getString(R.string.IPgis);
		list = GlobalVar.getInstance().getInspectionApplyList();
		holenum = (String) list.get(id).get("HOLENUM");
		// Must run before any restore below, because getLocalList reads the record at ListId.
		initListAuto();
		// The activity may be recreated while the camera is open. Restoring tmpFile and rebuilding
		// folderRoot, pictureList and nameOfFolder lets onActivityResult store the returned photo
		// in the right folder.
		if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
			tmpFile = new File(savedInstanceState.getString("tmpFile"));
			getLocalList(savedInstanceState.getInt("kind"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only written once a capture target exists, so onCreate restores state only when a photo
		// may still be pending.
		if (tmpFile != null) {
			outState.putString("tmpFile", tmpFile.getPath());
			outState.putInt("kind", kind);
		}
	}

	
	
	/**
	 * Fills the labels from the apply-list entry, then sets ListId to this hole's record. If
	 * several records share the HOLENUM, the last match wins; if none match, a new record is
	 * created first.
	 */
	private void initListAuto() {
		inspectionTextHOLENUM.setText(holenum);
		inspectionTextENGINENUM.setText((String) list.get(id).get("ENGINENUM"));
		inspectionTextE_SDATE.setText(TimeFormat.dateFormatToDay((String) list.get(id).get("E_SDATE")));
		inspectionTextE_ADDRES.setText((String) list.get(id).get("E_ADDRES"));
		inspectionTextREASON.setText((String) list.get(id).get("REASON"));
		inspectionTextPERSON.setText((String) list.get(id).get("PERSON"));
		
		if(GlobalVar.getInspectionRecords().size() != 0){
			for(int i=0 ; i<GlobalVar.getInspectionRecords().size() ; i++){
				// Records are matched by HOLENUM alone. count is a field starting at 0, so this
				// loop relies on initListAuto running once per activity.
				if(GlobalVar.getInspectionRecords().get(i).get("HOLENUM").equals(list.get(id).get("HOLENUM"))){
					count++;
					ListId = i;
				}
			}
			if(count == 0){
				setBean(list.get(id));
				// The size is read after setBean has added the new record. With 3 stored records
				// and no match, the size becomes 4 and ListId becomes 3, the new record's
				// position.
				ListId =  GlobalVar.getInspectionRecords().size()-1 ;
			}	
		}else{
			setBean(list.get(id));
			ListId = 0;
		}
	}


//bean put span
	public void setBean(Map jmap) {
		// Copies the six display fields and sets the three folder keys to null. Null is what
		// folderImgNum and addPicture treat as an empty folder. The record is then written to
		// storage at once, and failures are only logged.
		try {
			bean = new HashMap<String, Object>();
			bean.put("HOLENUM",	jmap.get("HOLENUM"));
			bean.put("ENGINENUM", jmap.get("ENGINENUM"));
			bean.put("E_SDATE", jmap.get("E_SDATE"));
			bean.put("E_ADDRES", jmap.get("E_ADDRES"));
			bean.put("REASON", jmap.get("REASON"));
			bean.put("PERSON", jmap.get("PERSON"));
			//Obj
			bean.put("folderBefore", null);
			bean.put("folderCenter", null);
			bean.put("folderAfter", null);
			
			GlobalVar.putInspectionRecord(bean);
			GlobalVar.writeInspectionRecords(this);
		} catch (Exception ex) {
			Log.e("bg", "setBean-ex::" + ex.toString());
			ex.printStackTrace();
		}
	}
	
	
	
	// activity life circle span
	protected void onResume() {
		super.onResume();
		// Reloads the records on every resume, so photo counts changed by
		// InspectionFolderDetailActivity show here when the user returns.
		initAuto();
	}

	protected void onPause() {
		super.onPause();
	}
	

	/**
	 * Elements Initial
	 */
	private void initAuto(){
		//Read
		GlobalVar.readInspectionRecords(this);
		//讀取三個資料夾內照片數量
		numOfBefor = folderImgNum((List) GlobalVar.getInspectionRecords().get(ListId).get("folderBefore"));
		// Each folder key may be missing or null after deleteList or setBean; folderImgNum counts
		// both as 0.
		numOfCenter = folderImgNum((List) GlobalVar.getInspectionRecords().get(ListId).get("folderCenter"));
		numOfAfter = folderImgNum((List) GlobalVar.getInspectionRecords().get(ListId).get("folderAfter"));
		//更新ui
		inspectionFolderStartNum.setText(String.valueOf(numOfBefor));
		inspectionFolderCenterNum.setText(String.valueOf(numOfCenter));
		inspectionFolderAfterNum.setText(String.valueOf(numOfAfter));
	}
	//計算照片數量
	private int folderImgNum(List<HashMap<String, Object>> folderList)
	{
		int number;
		List<HashMap<String, Object>> newList = folderList;
		if(newList == null)
		{
			number = 0;
		}
		else
		{
			number = newList.size();
		}
		
		return number;
	}
	//計算本次照片index
		private int folderImgIndex(List<HashMap<String, Object>> folderList)
		{
			// Returns the next photo number: the last entry's "index" plus 1, not the list size.
			// For entries with indexes 0, 1 and 4 it returns 5, so a new file name never repeats
			// the last one even after earlier photos were removed.
			int number;
			List<HashMap<String, Object>> newList = folderList;
			if(newList == null)
			{
				number = 0;
			}
			else
			{
				if(newList.size() == 0)
				{
					number = 0;
				}
				else
				{
					number = Integer.valueOf((String) newList.get(newList.size()-1).get("index"))+1;
				}
				
			}
			return number;
		}
	
//onClick span
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inspectionFolderCamera:
			// Shows a single-choice list of folder types. Confirming it starts the camera with the
			// output file set ahead of time.
			final String[] type = getResources().getStringArray(R.array.inspectionImgType);
			// The list opens on item 0: a confirm without a pick takes that folder, not the last one.
			kind = 0;
			
			new AlertDialog.Builder(this)
					.setTitle("照片種類")
					.setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int pos) {
							kind = pos;
									
						}
					})
					.setPositiveButton("確定", 
						new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Sets folderRoot, pictureList and nameOfFolder for the chosen folder. The
	                	// file number and addPicture both depend on these.
	                	getLocalList(kind);
	                	int num = folderImgIndex(pictureList);
	                	// The file is named after the next index, for example
	                	// ".../folderCenter/5.jpg". The same path is saved in the record by
	                	// addPicture.
	                	tmpFile = new File(folderRoot.getPath().toString() + "/" + num + ".jpg");
	                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                        outputFileUri = FileProvider.getUriForFile(InspectionFolderActivity.this, getApplicationContext().getPackageName() +
	                                ".provider", tmpFile);
	                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                    } else {
	                        outputFileUri = Uri.fromFile(tmpFile);
	                    }
	                	intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
	        			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	        			// Request code 0 is the only one onActivityResult handles.
	        			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
	                }
	            })
	           .setNegativeButton("取消", null)
	           .setCancelable(false)
	           .show();
			
			break;
		case R.id.inspectionFolderBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
			
		case R.id.inspectionFolderSend:
			//判斷照片數量
			int totalPic = numOfBefor+numOfCenter+numOfAfter;
			// Uses the counts from the last initAuto, so a send with no stored photos in any
			// folder stops here before any network call.
			if(totalPic == 0)
			{
				ShareTool.alertMessage(this, "照片數量驗證錯誤", "目前資料夾沒有照片可以傳送");
				break;
			}
			dialog = ProgressDialog.show(InspectionFolderActivity.this,
					"資料傳送中", "請稍候...");
			// Uploading always starts with the before folder. afterRun moves sendKind forward
			// after each successful response.
			sendKind = 0;
			new ThreadWork(InspectionFolderActivity.this).excute();
			break;
			
		case R.id.inspectionFolderStart:
			// Folder ids passed to the detail screen are 1 to 3, one higher than the 0 to 2 used
			// by kind and sendKind.
			TurnToFolder(1);
			break;
		case R.id.inspectionFolderCenter:
			TurnToFolder(2);
			break;
		case R.id.inspectionFolderAfter:
			TurnToFolder(3);
			break;
		}
	}
	
//camera span
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture (any result other than RESULT_OK) adds nothing to the record, so no
		// entry points to an empty file.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					// Decodes a reduced bitmap using 600 by 600 as the sample target, so full-size
					// camera images are not loaded into memory.
					Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), 600, 600);
					// Rotates the image by its EXIF orientation, then stamps the capture time, to
					// the minute, onto it.
					bmp = ImageFormat.setTextToBmp(
							ImageFormat.applyOrientation(bmp, ImageFormat.resolveBitmapOrientation(tmpFile)), 
							TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
					OutputStream stream = new FileOutputStream(tmpFile.getPath().toString());
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Overwrites the camera's file with the rotated, stamped JPEG at quality 100.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.write(bytes.toByteArray());
					stream.flush();
					stream.close();
					// The record is updated only after the file is rewritten. If decoding or
					// writing throws, the user is asked to retake the photo and the record stays
					// unchanged.
					addPicture();
					initAuto();
				} catch (Exception ex) {
					ex.printStackTrace();
					ShareTool.alertMessage(this, "照片處理失敗", "照片未能記錄，請重新拍攝");
				}
			}
		}
		
	}
	private void infoDialog(){
		// Shows the memo view in a dialog that cannot be cancelled. Confirming records the current
		// tmpFile as a photo.
		new AlertDialog.Builder(this)
		.setTitle("照片備註")
		.setView(alert_view)
		.setCancelable(false)
		.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				addPicture();
				initAuto();
				dialogDismiss(dialog);
				
			}
		}).show();
	}
	
	private void dialogDismiss(DialogInterface dialog){
		// Sets the superclass field "mShowing" to true by reflection; any failure is only logged.
		// alert_view is then detached, because a View that still has a parent cannot be placed in
		// the next dialog.
		try{
			Field field = dialog.getClass()
					.getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog,true);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		((ViewGroup) alert_view.getParent()).removeView(alert_view);
		clearDialog();
	}
	
	private void clearDialog(){
		InspectionitemMemo.setText("");
	}
	
	//新增照片紀錄
	private void addPicture() {
		 // oldList is the same list object held in the record, so addAll below changes the
		 // record's list directly, and the put stores it again.
		 ArrayList<HashMap<String, Object>> oldList = new ArrayList();
		 oldList = (ArrayList) pictureList;
		 ArrayList<HashMap<String, Object>> newList = new ArrayList<HashMap<String, Object>>();
		 HashMap<String, Object> data = new HashMap<String, Object>();
		 // The first photo of a folder gets index "0". After that the index is the last entry's
		 // index plus one, matching folderImgIndex, so an entry's index equals its file number.
		 if(oldList == null || oldList.size() == 0)
		 {
			 data.put("index","0");
		 }
		 else
		 {
			 data.put("index",String.valueOf(Integer.valueOf((String) oldList.get(oldList.size()-1).get("index"))+1));
		 }
		 
		 data.put("holenum", holenum);
		 data.put("Img", tmpFile.getPath());
		 data.put("Time",TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
		 
		 newList.add(data);
		 // A null list means the folder key has never held photos; a new one-item list is stored
		 // under nameOfFolder.
		 if(oldList == null)
		 {
			 GlobalVar.getInspectionRecords().get(ListId).put(nameOfFolder,newList);
		 }
		 else
		 {
			 oldList.addAll(newList);
			 GlobalVar.getInspectionRecords().get(ListId).put(nameOfFolder,oldList);
		 }
		// Writes the records to storage at once, so the new photo survives if the app is closed
		// before sending.
		GlobalVar.writeInspectionRecords(this);
		initAuto();
	}
	
	private void getLocalList(int type){
		// Array position matches kind: 0 is before, 1 is center, 2 is after. A type outside 0 to 2
		// leaves folderRoot, pictureList and nameOfFolder as they were.
		String[] folderType = new String[]{"folderBefore","folderCenter","folderAfter"};
		for(int i = 0; i < folderType.length ; i++){
			if(i == type){
				folderRoot = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + getPackageName() + "/" + holenum + "/" +folderType[i]);
				pictureList = (List) GlobalVar.getInspectionRecords().get(ListId).get(folderType[i]);
				nameOfFolder = folderType[i];
				break;
			}
		}
		
		// Creates the folder, under this app's data path and the hole number, on first use, so the
		// camera has somewhere to write the file.
		if (!folderRoot.exists()) {
			folderRoot.mkdirs();		
		}
	}
	
	
	
	//跳轉至選定資料夾
	private void TurnToFolder(int id)
	{
		// Passes ListId along with the folder id and hole number, so the detail screen reads the
		// same record.
		Intent intent = new Intent(this, InspectionFolderDetailActivity.class);
		intent.putExtra("folderId", id);
    	intent.putExtra("holenum", holenum);
    	intent.putExtra("ListId",ListId );
		startActivity(intent);
	}
	
//上傳連線 thread span
	@Override
	public void run() {
		try {
			// Builds a new request for the current sendKind on each run. If that fails, conn is
			// null, conn.send throws, and the catch below records the failure.
			conbinConn();
			// Send the data to the server
			resultString = conn.send();
			InputStream inputStream = new ByteArrayInputStream(
					resultString.getBytes());
			// Convert the response to a JSONObject
			jsonObject = JsonTool.toJsonObject(inputStream);

		} catch (Exception ex) {
			Log.e("bg", "run-ex::" + ex.toString());
			// An empty resultString tells afterRun the call failed, without reading jsonObject,
			// which may be left over from an earlier run.
			resultString = "";
			ex.printStackTrace();
		}
	}
	 @Override
	 
	 public void afterRun() { 
		 try { 
			 // Success requires a non-empty reply whose "result" is "1". Any other reply, or an
			 // exception while reading it, closes the progress dialog and offers a retry or a
			 // later upload.
			 if (resultString.equals("") || !jsonObject.getString("result").equals("1")) {

					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}

					reUploadDialog();
			 }
			 else
			 {
				 // Each success while sendKind is below 3 sends again with sendKind one higher.
				 // When sendKind is 3, conbinPhoto's switch matches no folder, so that request
				 // carries PHOTOTYPE "4" and no files. Its success ends the sequence.
				 if (sendKind < 3) {
					sendKind += 1;
					new ThreadWork(this).excute();
					} 
					 else {
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							
							new AlertDialog.Builder(this)
							.setTitle("傳送成功")
							.setMessage("查驗紀錄已成功傳送")
							.setCancelable(false)
							.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// After a full upload the three folder lists are removed from
									// the record. The image files on disk are left in place.
									deleteList("folderBefore");
									deleteList("folderCenter");
									deleteList("folderAfter");
									onBackPressed();
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								}
							}).show();
							
						}
			 }
			 
		 } catch (Exception ex) { 
			 Log.e("bg", "after-ex::" + ex.toString()); 
			 if (dialog != null) {
				 dialog.dismiss();
				 dialog = null;
			 }
			 reUploadDialog();
			 ex.printStackTrace(); 
		 } 
	 }
	  
	
	private void conbinConn() {
		try {
			// Data to server
			int p=sendKind;
			// The server address comes from the IPgis string resource plus a fixed handler path.
			String url = ip + "/tccgraAppWebServices/uploadHandHolePicture.aspx";

			conn = new HttpPostUtil(url);
			// Also fills saveBean, which setBean() uses if this folder has to be queued for later.
			saveBean.put("from_1",holenum);
			saveBean.put("from_2",TimeFormat.getTime());
			saveBean.put("from_3",(String) list.get(id).get("E_ADDRES"));
			conn.addTextParameter("HOLENUM",holenum);
			// PHOTOTYPE is sendKind plus one, so sendKind 1 sends "2", the same code conbinPhoto
			// uses in the center folder's file names.
			conn.addTextParameter("PHOTOTYPE",""+(p+1));
			conn.addTextParameter("USER",GlobalVar.getInstance().getUserName());
			conn.addTextParameter("CAPTURETIME",""+TimeFormat.getTimeToDay());
			
			// If any photo cannot be decoded, the exception is caught here and conn is set to
			// null, which marks the request as unusable.
			conbinPhoto(conn);
			
		} catch (Exception ex) {
			Log.e("~DEV~", "run-ex::" + ex.toString());
			resultString = "";
			conn = null;
			ex.printStackTrace();
		}
	}

	private void reUploadDialog() {
		String tittle = "通報單傳送失敗";
		String content_T = "尚未連接網路或後端伺服主機忙碌中，目前無法傳送";
		// Retry resends from the current sendKind, so folders the server already accepted are not
		// sent again.
		new AlertDialog.Builder(this)
				.setTitle(tittle)
				.setMessage(content_T)
				.setCancelable(false)
				.setPositiveButton("再試一次", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						InspectionFolderActivity.this.dialog = ProgressDialog.show(InspectionFolderActivity.this,"資料傳送中", "請稍候..."); 
	            		 new ThreadWork(InspectionFolderActivity.this).excute();
					}
				})
				.setCancelable(false)
				.setNegativeButton("稍後補傳",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) { 
						//將尚未傳送的照片存起來稍後補傳
						int picNum[] = {numOfBefor,numOfCenter,numOfAfter};
						// Queues each remaining folder that has photos, starting from the one that
						// failed. If sendKind is 3, nothing is left to queue.
						for(int i = sendKind ; i < 3 ; i++)
						{
							if(picNum[i] > 0){
								sendKind = i;
								conbinConn();
								// Stops before the folder lists are cleared, so the photos stay in
								// the record if a request could not be built.
								if (conn == null) {
									ShareTool.alertMessage(InspectionFolderActivity.this, "照片讀取失敗", "照片無法讀取，未能存起來稍後補傳");
									return;
								}
								setBean();
							}
						}
						
						// Clears the folder lists only after every remaining folder has been
						// queued to local storage.
						deleteList("folderBefore");
						deleteList("folderCenter");
						deleteList("folderAfter");
						
						showCompliteDialog();
				}
			}).show();
				
	}

	private void setBean() {
		// Builds a stored upload from the current request and saveBean. The record type is taken
		// from RECORDS_TYPE at sendKind plus 2, so sendKind 0 uses index 2.
		HashMap<String, Object>  uploadBean  = GlobalVar.setBean(this, conn,saveBean,GlobalVar.RECORDS_TYPE[sendKind+2]);
		// The key combines the record type and the upload time, so each queued folder gets its own
		// file under "UPD".
		String key  = "reUpload_" + uploadBean.get("records_type").toString() + "_" + uploadBean.get("uploadTime").toString();
		GlobalVar.writeFiles(this, key, uploadBean, "UPD");
	}
	
	private void showCompliteDialog()
	{
		String tittle = getResources().getString(R.string.upload_complite_tittle);
		String content_T = getResources().getString(R.string.upload_complite_content);
		
		new AlertDialog.Builder(this)
		.setTitle(tittle)
		.setMessage(content_T)
		.setCancelable(false)
		.setNegativeButton("確定",new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog,int which) {
					onBackPressed();
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}).show();
	}
	
	private void conbinPhoto(HttpPostUtil conn_T) {
		List<HashMap<String, Object>> picInfo = null;
		boolean isFirst = true;
		String photoInfo = "";
		String photoType = "";
		// Chooses the folder and its type code from sendKind; 0, 1 and 2 give "1", "2" and "3".
		// Any other value leaves picInfo null, and no files are added.
		switch (sendKind) {
		case 0:
			photoType = "1";
			picInfo = (List<HashMap<String, Object>>) GlobalVar.getInspectionRecords().get(ListId).get("folderBefore");
			break;
		case 1:
			photoType = "2";
			picInfo = (List<HashMap<String, Object>>) GlobalVar.getInspectionRecords().get(ListId).get("folderCenter");
			break;
		case 2:
			photoType = "3";
			picInfo = (List<HashMap<String, Object>>) GlobalVar.getInspectionRecords().get(ListId).get("folderAfter");
			break;

		default:
			break;
		}
		if(picInfo != null)
		
		for (int i = 0; i < picInfo.size(); i++) {
			if (!isFirst) {
				photoInfo += ";";
			} else {
				isFirst = false;
			}
			photoInfo += photoType + ",";
			
			photoInfo += photoType + "_PHOTO" + i ;
			
			// The image file is decoded and compressed again as JPEG at quality 100. BitmapFactory
			// returns null for a missing or unreadable file, so compress throws and conbinConn
			// drops the request.
			Bitmap bitmap = BitmapFactory.decodeFile((String) picInfo.get(i).get("Img"));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] byteArray = baos.toByteArray();
			String photoName = photoType + "_PHOTO" + i ;

			// File parts are named by type and position, so the center folder's two photos go as
			// "2_PHOTO0" and "2_PHOTO1".
			conn.addFileParameter(photoName, byteArray);

			
		}
	}

	private void deleteList(String nameOfFolder)
	{
		// Removing the key, rather than storing an empty list, makes folderImgNum report 0 and
		// makes addPicture start a new list at index "0".
		GlobalVar.getInspectionRecords().get(ListId).remove(nameOfFolder);
		GlobalVar.writeInspectionRecords(this);
	}
	
	public static boolean deleteDirectory(File path) {
	    // Deletes child files, and child directories recursively, before the directory itself,
	    // because a directory must be empty before it can be deleted.
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    // The result only reports whether the top path itself was deleted; failed deletes of
	    // children are ignored.
	    return( path.delete() );
	  }
	
}
