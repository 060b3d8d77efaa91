/*
 * Runs the screen for one pipe-obstacle report entry: it shows the chosen pipe's attributes and
 * the user's field inputs, and keeps a swipeable list of photos stored under a per-report folder
 * in external storage. Entries live in the nested maps of GlobalVar.getRecords(), at
 * records[itemId][folder][listPos] for the normal folder or at
 * records[itemId]["ulist"][subItemId][folder][listPos] otherwise, and are saved with
 * GlobalVar.writeRecords. GPS and network listeners keep latlng current, and a one-second poller
 * waits for the first fix. ThreadWork then drives run(), which resolves an address, and
 * afterRun(), which branches on threadAction to fill the address field or append a photo. The pipe
 * is picked through a GIS or a Unity activity that returns by activity result, or it is marked
 * unknown through a depth dialog.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.gis.GisActivity;
import com.sellavel.tccgra.pubVar.GlobalFunction;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.swipelistview.SettingsManager;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.unity3d.player.UnityPlayerActivity;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.component.popover.QuickAction.OnActionItemClickListener;
import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.image.ImageLoader;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;
import ezek.tool.ZoomScale;
import ezek.ui.ClearableEditText;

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

import org.json.JSONObject;

/*
 * 管線資料
 */
public class FolderListDetailActivity extends Activity implements OnClickListener,OnCheckedChangeListener,ThreadAdapter, OnActionItemClickListener{
	/**
	 * Request codes for startActivityForResult (TAKE_PICTURE, SUPPLY_PIPE_MAP, FROM_FOLDER_LIST)
	 * are mixed here with threadAction values (getMasterLocation, getDetailLocation,
	 * BACK_FROM_MAP) that afterRun branches on, and with the from_act values that pick which
	 * records path is used.
	 */
	private final static int	TAKE_PICTURE			= 0;
	private static final int 	getMasterLocation 		= 1;
	private static final int 	getDetailLocation 		= 2;
	private final static int 	PIPE_PROBLEM_ID			= 12;
	/**
	 * Upper bound on showTime ticks; at one tick per second the wait for a first location fix
	 * lasts about 15 seconds.
	 */
	private static int 			TIMEOUT_SEC 			= 15;
	private static int 			SUPPLY_PIPE_MAP 		= 3333;
	private static final int 	BACK_FROM_MAP			= 3; 
	private static final int 	FROM_FOLDER_LIST		= 9999; 
	private static final int 	FROM_NORMAL_FOLDER		= 1111; 
	private static final int 	FROM_UNITY_FOLDER		= 2222; 
    private static final String MAP_PICTURE_LIST_NAME   = "map_picture_list";
    private static final int 	ADD_MODE 	            = 0;
	private static final int 	EDIT_MODE 	            = 1;
	private ScrollView folderListDetailScroll;
	private ImageView folderCamera,supplyListMap;
	private Button folderBack;
	private TextView folderName,
					 supplyListPipeID,supplyListPipeLayerName,supplyListPipeMaterial,
					 supplyListMinDP,supplyListMaxDP,supplyListRealMinDP,supplyListRealDPUnit,
					 supplyListMeasureType;
	private EditText supplyListOdiameter,supplyListSelfDepth,supplyListAddress,supplyListFacility,
					 supplyListParallel,supplyListVertical,supplyListPipeMeasure;
	private CheckBox unknowPipe;
	/**
	 * listPos indexes the edited entry in parentList; onCreate sets it to 0 and nothing in this
	 * class changes it, so the first entry is always the one edited. kind holds the query type
	 * picked in the pipe-query dialog.
	 */
	private int num = 0,folderId = 0,itemId = 0,subItemId =0,listPos = 0,kind,from_act;
	private String objectid,layerName,material,minDp,maxDp,realMinDp,realDpUnit;  
	private File folderRoot = null,tmpFile = null;
	private String digno="",appno="",nameOfFolder="";
	/**
	 * Photo entries of the current report, each a map with index, imgImg (file path), imgTime,
	 * imgLatLng, imgLocation and imgType; null when the report has no entry at listPos.
	 */
	private List<HashMap<String, Object>> pictureList = null;
	/**
	 * Entries of the report folder taken from the records; only the element at listPos is read or
	 * written here.
	 */
	private List<HashMap<String, Object>> parentList = null;
	private SwipeListView folderList;
	private ImageAdapter adapter;
	private TextView folderListNoData;
	/**
	 * Current latitude and longitude as formatted strings; an empty latitude means no fix yet, and
	 * the map and camera actions are refused in that state.
	 */
	private String [] latlng = new String[2];
	private Uri outputFileUri;
	private ProgressDialog prodig;
	private String addressFromLocation = "";
	/**
	 * mesureTypePos is the position of the chosen measurement type, or -1 if none is chosen;
	 * counts is the number of showTime ticks so far.
	 */
	private int dataMode = ADD_MODE,mesureTypePos = -1,counts = 0;
	private	LocationManager lm;
	private LocationListener locationGpsListener, locationWifiListener;
	private Handler handler = new android.os.Handler();
    private SimpleAdapter listaAdapter;
	/**
	 * Polls once a second for a fix. It reposts itself while counts is at most TIMEOUT_SEC and no
	 * latitude is known. Otherwise it resets counts, closes the progress dialog and either starts
	 * an address lookup or reports that no location is available. For example, a fix arriving
	 * before the third tick ends polling at that tick, and with no fix the sixteenth tick (counts
	 * 16) ends it.
	 */
	private	Runnable showTime = new Runnable() {
		@Override
		public void run() {
			boolean realTime = false;
			counts = counts + 1;
			if (counts <= TIMEOUT_SEC && latlng[0] ==""){
				realTime = true;
			}else{
				realTime = false;
				counts = 0;
			}
			if(realTime)
				handler.postDelayed(this, 1000);
			else{
				if(prodig != null){
					prodig.dismiss();
				}
			
				if(!latlng[0].equals("")){
					// getMasterLocation makes afterRun fill the address field only if it is still
					// empty.
					threadAction = getMasterLocation;
					prodig = ProgressDialog.show(FolderListDetailActivity.this, "取得座標中", "請稍候...");
					new ThreadWork(FolderListDetailActivity.this).excute();
				}else{
					ShareTool.alertMessage(FolderListDetailActivity.this, "", "無法定位");
				}
					
			}							
		}					
	};
    /**
     * One inflated depth-input view is reused by every unknown-pipe dialog; dialogDismiss detaches
     * it so it can be attached again.
     */
    private View alert_view;
    private TextView realDpUnitAview1;
    private TextView realDpUnitAview2;
    private EditText realMinDpEditText;
    private EditText realMaxDpEditText;
    private LayoutInflater inflater;
	/**
	 * Chooses what afterRun does with the address produced by run().
	 */
	private int threadAction;
	private String  realMaxDp;
	private QuickAction  mesureTypeAction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_list_detail);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		// Keeps the layout from resizing when the keyboard opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		ZoomScale.getInstance(this);
		// Loads records from storage when none are in memory or the loaded list is empty, so the
		// nested lookups below have data to read.
		GlobalVar.getInstance();
		if (GlobalVar.getRecords() != null){
			GlobalVar.getInstance();
			if(GlobalVar.getRecords().size() == 0)
				GlobalVar.readRecords(this);
		}else{
			GlobalVar.readRecords(this);
		}	
		folderName 					= (TextView) findViewById(R.id.folderName);
		supplyListPipeID 			= (TextView) findViewById(R.id.supplyListPipeID);
		supplyListPipeLayerName 	= (TextView) findViewById(R.id.supplyListPipeLayerName);
		supplyListPipeMaterial 	    = (TextView) findViewById(R.id.supplyListPipeMaterial);
		supplyListMinDP 	        = (TextView) findViewById(R.id.supplyListMinDP);
		supplyListMaxDP 	        = (TextView) findViewById(R.id.supplyListMaxDP);
		supplyListRealMinDP 	    = (TextView) findViewById(R.id.supplyListRealMinDP);
		supplyListRealDPUnit 	    = (TextView) findViewById(R.id.supplyListRealDPUnit);
		folderBack 	                = (Button)   findViewById(R.id.folderBack);
		folderList	                = (SwipeListView)   findViewById(R.id.folderList);
		folderCamera                = (ImageView)findViewById(R.id.folderCamera);
		unknowPipe                  = (CheckBox) findViewById(R.id.unknowPipe);
		folderListNoData            = (TextView)  findViewById(R.id.folderListNoData);
		
		supplyListOdiameter         = ((ClearableEditText)findViewById(R.id.supplyListOdiameter)).getEditText();
		supplyListSelfDepth         = ((ClearableEditText)findViewById(R.id.supplyListSelfDepth)).getEditText();
		supplyListAddress           = ((ClearableEditText)findViewById(R.id.supplyListAddress)).getEditText();
		supplyListParallel          = ((ClearableEditText)findViewById(R.id.supplyListParallel)).getEditText();
		supplyListVertical          = ((ClearableEditText)findViewById(R.id.supplyListVertical)).getEditText();
		supplyListFacility          = ((ClearableEditText)findViewById(R.id.supplyListFacility)).getEditText();
		supplyListPipeMeasure       = ((ClearableEditText)findViewById(R.id.supplyListPipeMeasure)).getEditText();   
		supplyListMeasureType       = (TextView) findViewById(R.id.supplyListMeasureType);
		supplyListMap               = (ImageView) findViewById(R.id.supplyListMap);

		folderList.setEmptyView(folderListNoData);
 
        inflater 	                = LayoutInflater.from(this);
        alert_view                  = inflater.inflate(R.layout.pipe_dp_setting_dialog, null);
        realMinDpEditText           = (EditText)alert_view.findViewById(R.id.realMinDp);
        realDpUnitAview1   	        = (TextView)alert_view.findViewById(R.id.realDpUnit1);
        realDpUnitAview1.setText("m");

		ImageButtonTool.setButtonFocusChanged(folderBack);
		folderListDetailScroll      = (ScrollView) findViewById(R.id.folderListDetailScroll);
		
		//位置監聽
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Listeners are created only once, so removeUpdates in onPause and the new requests in
		// onResume act on the same objects.
		if (locationGpsListener == null)
			locationGpsListener = new GpsInfo();
		if (locationWifiListener == null)
			locationWifiListener = new NetInfo();
		requestLocationUpdates();
		//立即取得經緯度
		if(GlobalVar.getInstance().getLatNow()!= null &&
				!"".equals(GlobalVar.getInstance().getLatNow())){
			latlng[0] = GlobalVar.getInstance().getLatNow();
			latlng[1] = GlobalVar.getInstance().getLngNow();
		}else{
			latlng[0] = "";
			latlng[1] = "";
		}
	
		// 接收由上一頁面傳過來的資訊
		folderId 		= this.getIntent().getIntExtra("folderId", 0);
		itemId 			= this.getIntent().getIntExtra("itemId", 0);
		subItemId		= this.getIntent().getIntExtra("subItemId", 0);
		digno 	        = this.getIntent().getStringExtra("digno");
		appno 			= this.getIntent().getStringExtra("appno");
		from_act        = this.getIntent().getIntExtra("from_act", 0);
		from3D          = this.getIntent().getStringExtra("unity3D");
		
		//取得資料-地址.管線查詢種類.資料.原因...etc
		try {
			// Base data is parsed only when the measurement type list is missing. It is read from
			// storage if it is not in memory, and any parse failure is only logged, which leaves
			// the menu without items.
			if ((GlobalVar.getInstance().getProblemMesureTypeList() == null)) {
				if (GlobalVar.getBaseData() == null || "".equals(GlobalVar.getBaseData()))
					GlobalVar.readBaseData(this);
				JSONObject json = new JSONObject(GlobalVar.getBaseData());		
				GlobalFunction.iniBaseData(json);
			}
		} catch (Exception e) {
			Log.e(YaoTag, e.toString());
		}
		
		// 每個io的folder name
		File approot = new File(Environment.getExternalStorageDirectory(),
				"/Android/data/" + this.getPackageName() 
				+ "/" + digno);
		if (!approot.exists()) {
			approot.mkdirs();
		}

		// The order matters: initTitle sets folderRoot and parentList, initPictureList reads
		// parentList to find pictureList, and refreshList displays both.
		listPos = 0;
		initTitle(folderId);
		initPictureList();
		refreshList(folderId);
		
		// When the intent extra unity3D is "Y", the pipe fields are filled from the intent extras
		// and override what refreshList restored.
		if(from3D != null && "Y".equals(from3D)){
			fromUnityBak();
		}
		
		// Posted so the scroll runs after layout, when the list height set by getListViewSize is
		// in effect; it shows the top of the form.
		folderListDetailScroll.post(new Runnable() {
			@Override
			public void run() {
				folderListDetailScroll.scrollTo(0, 0);	
			}
		});
		putMesureType();
		supplyListMap.setOnClickListener(this);
		folderBack.setOnClickListener(this);
		folderCamera.setOnClickListener(this);
		supplyListPipeID.setOnClickListener(this);
		// The checkbox listener is attached only after refreshList, so restoring an "(不明)" entry
		// checks the box without opening the depth dialog.
		unknowPipe.setOnCheckedChangeListener(this);
		supplyListMeasureType.setOnClickListener(this);
		prodig = ProgressDialog.show(FolderListDetailActivity.this, "取得座標中", "請稍候...");
		handler.post(showTime);
		// Restores the pending photo path if the activity was recreated while the camera was open;
		// onActivityResult writes to tmpFile.
		if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
			tmpFile = new File(savedInstanceState.getString("tmpFile"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output path across recreation; without it tmpFile would be null when
		// the photo result arrives.
		if (tmpFile != null) {
			outState.putString("tmpFile", tmpFile.getPath());
		}
	}
	
	/* 測量方式選單 */
	private void putMesureType() {
		mesureTypeAction = new QuickAction(this, 1, 200, 150, "請挑選測量方式");
		List<HashMap<String, Object>> mesureAdapterList = 
				GlobalVar.getInstance().getProblemMesureTypeList();	
		if (mesureAdapterList != null)
			addActionItem(mesureTypeAction, mesureAdapterList);
		mesureTypeAction.setOnActionItemClickListener((OnActionItemClickListener) this);
	}
	
	/* 將清單中的VAL加入選單項目 */
	public void addActionItem(QuickAction ca, List<HashMap<String, Object>> list) {
		for(int i = 0; i < list.size(); i++){
			ActionItem action
			  = new ActionItem(i,list.get(i).get("VAL").toString());
			ca.addActionItem(action);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		requestLocationUpdates();
	}

	/**
	 * A minimum time and distance of 0 ask for every update. The network provider is requested
	 * only on devices that list it.
	 */
	private void requestLocationUpdates() {
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				locationGpsListener);
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				locationWifiListener);
	}
	//從哪來、到哪去
	private void initTitle(int id) {
		if(id == PIPE_PROBLEM_ID){
			folderName.setText("管線障礙通報");
			nameOfFolder = "folderPipeProblem";	
			if(from_act == FROM_NORMAL_FOLDER){
				File approot = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + this.getPackageName() 
						+ "/" + digno
						+ "/" + nameOfFolder);
				if (!approot.exists()) {
					approot.mkdirs();
				}
				folderRoot = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + this.getPackageName() 
						+ "/" + digno
						+ "/" + nameOfFolder + "/" + listPos);
				
				parentList = (List<HashMap<String, Object>>) 
					GlobalVar.getRecords().get(itemId).get(nameOfFolder);
			}else{
				File approot = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + this.getPackageName() 
						+ "/" + digno
						+ "/" + appno);
				if (!approot.exists()) {
					approot.mkdirs();
				}
			
				approot = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + this.getPackageName() 
						+ "/" + digno
						+ "/" + appno + "/" + nameOfFolder);
				if (!approot.exists()) {
					approot.mkdirs();
				}
				
				folderRoot = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + this.getPackageName() 
						+ "/" + digno
						+ "/" + appno 
						+ "/" + nameOfFolder + "/" + listPos);
				parentList = (List<HashMap<String, Object>>) (((HashMap<String,Object>)
						((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId))
						.get(nameOfFolder));
			}
		}
		// Creates the photo directory for the entry; tmpFile names are built inside it.
		if (!folderRoot.exists()) {
			folderRoot.mkdirs();
		}
	}
	
	/**
	 * Reads map_picture_list from the entry at listPos, using the same records path as initTitle.
	 * pictureList is left null when parentList has no entry at listPos.
	 */
	private void initPictureList() {
		if(parentList !=null && parentList.size() > listPos){
			if(from_act == FROM_NORMAL_FOLDER){
				if(((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)) != null &&
				((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)).get(listPos) != null)
					pictureList = (List<HashMap<String, Object>>) ((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)).get(listPos)).get(MAP_PICTURE_LIST_NAME);
			}else{
				if(((List)((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get(nameOfFolder)) != null &&
				((List)((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get(nameOfFolder)).get(listPos) != null)
					pictureList = (List<HashMap<String, Object>>) ((HashMap<String, Object>)((List)((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get(nameOfFolder)).get(listPos)).get(MAP_PICTURE_LIST_NAME);
			}
		}else{
			pictureList = null;	
		}
	}
	
	/**
	 * Copies the saved fields of the entry into the views, then rebuilds the photo adapter from
	 * pictureList. The id parameter is not read.
	 */
	private void refreshList(int id) {	
		if(parentList !=null && listPos < parentList.size() &&
		   parentList.get(listPos) !=null){
			supplyListPipeID.setText(ShareTool.object2String(parentList.get(listPos).get("objectid")));
			// "(不明)" marks an unknown pipe. Checking the box restores that state, and
			// setChecked(true) on a box that is already checked fires no change event.
			if(ShareTool.object2String(parentList.get(listPos).get("objectid")).equals("(不明)")){
				unknowPipe.setChecked(true);
			}
			supplyListPipeLayerName.setText(ShareTool.object2String(parentList.get(listPos).get("layerName")));
			supplyListPipeMaterial.setText(ShareTool.object2String(parentList.get(listPos).get("material")));
			supplyListMinDP.setText(ShareTool.object2String(parentList.get(listPos).get("minDp")));
			supplyListMaxDP.setText(ShareTool.object2String(parentList.get(listPos).get("maxDp")));
			supplyListRealMinDP.setText(ShareTool.object2String(parentList.get(listPos).get("realMinDp")));
			supplyListRealDPUnit.setText(ShareTool.object2String(parentList.get(listPos).get("realDpUnit")));
			supplyListOdiameter.setText(ShareTool.object2String(parentList.get(listPos).get("odiameter")));
			supplyListSelfDepth.setText(ShareTool.object2String(parentList.get(listPos).get("selfDepth")));
			supplyListAddress.setText(ShareTool.object2String(parentList.get(listPos).get("address")));
			supplyListParallel.setText(ShareTool.object2String(parentList.get(listPos).get("parallel")));
			supplyListVertical.setText(ShareTool.object2String(parentList.get(listPos).get("vertical")));
			supplyListFacility.setText(ShareTool.object2String(parentList.get(listPos).get("facility")));
			supplyListMeasureType.setText(ShareTool.object2String(parentList.get(listPos).get("measureType")));
			Object measureTypeNo = parentList.get(listPos).get("measureTypeNo");
			// An empty or missing measureTypeNo keeps the current mesureTypePos.
			if (measureTypeNo != null && !"".equals(measureTypeNo.toString()))
				mesureTypePos = Integer.parseInt(measureTypeNo.toString());
			supplyListPipeMeasure.setText(ShareTool.object2String(parentList.get(listPos).get("pipeMeasure")));
		}		
		// Maps the photo keys to row views: imgImg, imgTime, imgLatLng and imgLocation become Img,
		// Time, LatLng and Loc. Rows are built in pictureList order, so row positions equal
		// pictureList indices.
		String [] 	from = {"Img","Time","LatLng","Loc"};
		int [] 		to 	 = {R.id.pictureListImg,R.id.pictureListTime,R.id.pictureListLatLng, R.id.pictureListLocation};
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item = null;
		if(pictureList != null){
			int p = pictureList.size();
			for (int i = 0; i < p; i++) {
				item = new HashMap<String, Object>();
				item.put(from[0], pictureList.get(i).get("imgImg").toString());
				item.put(from[1], pictureList.get(i).get("imgTime").toString());
				item.put(from[2], pictureList.get(i).get("imgLatLng").toString());
		        item.put(from[3], pictureList.get(i).get("imgLocation").toString());
				data.add(item);
			}
		}
		adapter = new ImageAdapter(FolderListDetailActivity.this, data,
				R.layout.list_picturelist,from,to);
		folderList.setAdapter(adapter);
		reload();
	    // The list sits inside a ScrollView, so its height is fixed to cover all rows.
	    getListViewSize(folderList, 1.3);	
	}
	
	/**
	 * Fills each photo row, loads its image and wires the delete icon to remove that photo from
	 * the records.
	 */
	public class ImageAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String, Object>> mData;
		public ImageAdapter(Context c,
							ArrayList<HashMap<String, Object>> data,
							int resource,
							String[] from,
							int[] to) {
			super(c, data, resource, from, to);
			this.mData = data;		
		}
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {	
			View v = super.getView(pos, convertView, parent);
			ImageView pictureListImg = (ImageView) v.findViewById(R.id.pictureListImg);
			TextView pictureListTime = (TextView) v.findViewById(R.id.pictureListTime);
			TextView pictureListLatLng = (TextView) v.findViewById(R.id.pictureListLatLng);
			TextView pictureListLocation = (TextView) v.findViewById(R.id.pictureListLocation);
			ImageView pictureListDelete = (ImageView) v.findViewById(R.id.pictureListDelete);		
			pictureListTime.setText(mData.get(pos).get("Time").toString());
			pictureListLatLng.setText(mData.get(pos).get("LatLng").toString());
			pictureListLocation.setText(mData.get(pos).get("Loc").toString());
			pictureListDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the photo at this row position, puts the shortened list back into
					// the entry on the active records path, saves, and rebuilds the list. This
					// relies on row positions matching pictureList indices.
					pictureList.remove(pos);
					if(from_act == FROM_NORMAL_FOLDER){
						((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, pictureList);
					}else{
						((HashMap<String, Object>)((List)((HashMap<String, Object>)
						((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, pictureList);
					}
					GlobalVar.writeRecords(FolderListDetailActivity.this);
					refreshList(folderId);
				}
			});
			// 畫面圖片
			ImageLoader imgLoader = new ImageLoader(getApplicationContext());
			// An empty path shows the no-photo drawable instead of loading an image.
			if (!pictureList.get(pos).get("imgImg").toString().equals("")) {
				imgLoader.DisplayImage(pictureList.get(pos).get("imgImg").toString(),R.drawable.photoloading, pictureListImg);
			}else{
				pictureListImg.setImageResource(R.drawable.nophoto);
			}	
			ViewGroup.LayoutParams params = pictureListImg.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			pictureListImg.setLayoutParams(params);
			pictureListImg.setBackgroundResource(R.drawable.imageborder);
			return v;
		}

	}
	
	/**
	 * Applies the swipe settings and sets both swipe offsets to four fifths of the screen width;
	 * for example, a width of 1080 px gives 864 px.
	 */
	private void reload() {
		deviceWidth = getDeviceWidth();
		SettingsManager settings = SettingsManager.getInstance();
		folderList.setSwipeMode(settings.getSwipeMode());
		folderList.setSwipeActionLeft(settings.getSwipeActionLeft());
		folderList.setSwipeActionRight(settings.getSwipeActionRight());
		folderList.setOffsetLeft(deviceWidth*4/5);
		folderList.setOffsetRight(deviceWidth*4/5);
		folderList.setAnimationTime(settings.getSwipeAnimationTime());
		folderList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	/**
	 * Shared by all instances; it is refreshed on every reload.
	 */
	private static int deviceWidth;
	
	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public void onBackPressed() {
		if(pictureList != null && pictureList.size() != 0){
			addData();
			super.onBackPressed();
		}else{
			new AlertDialog.Builder(this)
			.setTitle("欄位檢核")
			.setMessage("尚未拍攝照片將刪除此筆通報單，是否確定離開通報單？")
			.setCancelable(false)
			.setPositiveButton("離開",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							FolderListDetailActivity.super.onBackPressed();
							
						}
					})
			.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
						}
					}).show();
 
		}
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		// The map picker opens only when a latitude is known; the chosen point returns under
		// SUPPLY_PIPE_MAP.
		case R.id.supplyListMap:
			if (!latlng[0].equals("")) {
				i = new Intent(this,FolderListDetailMapActivity.class);
				this.startActivityForResult(i, SUPPLY_PIPE_MAP);
			} else {	
				ShareTool.alertMessage(FolderListDetailActivity.this,
						"位置座標驗證錯誤",
						"無法取得目前GPS座標，"
								+ " 請自行輸入地點");
			}
			break;
		case R.id.folderBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			break;
		// A photo needs both a chosen pipe id and a known latitude. Its file name is the next
		// index, for example 5.jpg when the last photo has index "4".
		case R.id.folderCamera:
			if ((ShareTool.editTextIsEmpty(supplyListPipeID))) {
				ShareTool.alertMessage(FolderListDetailActivity.this,
						"檢核失敗",
						"未選擇障礙管線無法拍攝照片");
			} else {
				if (!latlng[0].equals("")) {
					num = folderImgIndex(pictureList);
					tmpFile = new File(folderRoot.getPath().toString() + "/"
							+ num + ".jpg");
					i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						outputFileUri = FileProvider.getUriForFile(this,
								getApplicationContext().getPackageName()+".provider", tmpFile);
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}else{
						outputFileUri = Uri.fromFile(tmpFile);
					}	
					i.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
					i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					startActivityForResult(Intent.createChooser(i,
							"Select Picture"), TAKE_PICTURE);
				} else {
					ShareTool.alertMessage(FolderListDetailActivity.this,
							"位置座標取得失敗",
							"無法取得目前GPS座標， "
									+ "請確認網路定位或GPS定位已開啟");
				}
			}
			break;

		case R.id.supplyListPipeID:
			// kind is reset on each open to match the item preselected at index 0, because the
			// item listener fires only when the user taps an item.
			kind = 0;
			final String[] type = getResources().getStringArray(R.array.queryMapIDType);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("管線查詢")
					.setSingleChoiceItems(type, 0,
							// type data array / selecte index / click function
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									kind = whichButton;
								}
							})
					.setPositiveButton("確定",
							// 依所選種類開啟查詢頁面
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent i = null;
										// Kind 0 opens the GIS query, and kind 1 opens the Unity
										// activity with this entry's context extras; both return
										// the pipe under FROM_FOLDER_LIST.
										switch (kind) {
											case 0:
												i = new Intent(FolderListDetailActivity.this,GisActivity.class);
												i.putExtra("action", FROM_FOLDER_LIST);
												FolderListDetailActivity.this.startActivityForResult(i, FROM_FOLDER_LIST);
												break;
											case 1:
												i = new Intent(FolderListDetailActivity.this,UnityPlayerActivity.class);
												i.putExtra("action", FROM_FOLDER_LIST);
												i.putExtra("folderId", folderId);
									            i.putExtra("itemId", itemId);
									            i.putExtra("subItemId", subItemId);
												i.putExtra("from_act", from_act);
												i.putExtra("digno", digno);
												i.putExtra("appno", appno);
												i.putExtra("unity3D", "");
												FolderListDetailActivity.this.startActivityForResult(i, FROM_FOLDER_LIST);
												break;
									}					
								}
							})
					.setNegativeButton("取消", null).setCancelable(false).show();

			break;
		}
		// The measurement type view is checked outside the switch, since its id is not one of the
		// cases.
		if(v == supplyListMeasureType){
			mesureTypeAction.show(supplyListMeasureType);
		}
	}

	/**
	 * Returns the next photo index: 0 for a null or empty list, otherwise the last entry's "index"
	 * plus one. It reads the last entry, not the largest index.
	 */
	private int folderImgIndex(List<HashMap<String, Object>> list) {
		int number = 0;
		if(list==null)
			number = 0;
		else if(list.size() == 0)
			number = 0;
		else{
			number = Integer.valueOf((String) (list.get(list.size() - 1)).get("index")) + 1;
		}
		return number;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationWifiListener != null) {
			lm.removeUpdates(locationWifiListener);
		}
		if (locationGpsListener != null) {
			lm.removeUpdates(locationGpsListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the poller and closes any open progress dialog, so neither acts after the activity
		// is gone.
		handler.removeCallbacks(showTime);
		if(prodig != null){
			prodig.dismiss();
			prodig = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(YaoTag, "onActivityResult:" + requestCode + ", " + resultCode + ", " + data);
		// On a successful capture, the photo is decoded to at most about 600x600, rotated to its
		// EXIF orientation, stamped with the current time and written back over tmpFile as JPEG.
		// Any failure returns before an entry is added. After that, the address lookup runs, and
		// afterRun appends the photo through addPicture.
		if (requestCode == TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				try {
					OutputStream stream = null;
					// update file & add meta data
					Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), 600, 600);
					bmp  = ImageFormat.applyOrientation(bmp, ImageFormat.resolveBitmapOrientation(tmpFile));
					bmp  = ImageFormat.setTextToBmp(bmp,TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));

					stream = new FileOutputStream(tmpFile.getPath().toString());
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.write(bytes.toByteArray());

					stream.flush();
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				threadAction= getDetailLocation;
				prodig = ProgressDialog.show(this, 
						"座標轉換中", 
						"請稍候...");					
				new ThreadWork(this).excute();

			}
		}else if(requestCode == FROM_FOLDER_LIST){
			if(resultCode == RESULT_OK){			
				supplyListPipeID.setText(data.getStringExtra("objectid")); 
				supplyListPipeLayerName.setText(data.getStringExtra("layerName")); 
				supplyListPipeMaterial.setText(data.getStringExtra("material")); 
		        supplyListMinDP.setText(data.getStringExtra("minDp")); 
		        supplyListMaxDP.setText(data.getStringExtra("maxDp")); 
		        supplyListRealMinDP.setText(data.getStringExtra("realMinDp")); 
		        supplyListRealDPUnit.setText(data.getStringExtra("realDpUnit")); 
				// The listener is detached while unchecking, because the unchecked branch of
				// onCheckedChanged would clear the pipe id and depth that were just filled in.
				unknowPipe.setOnCheckedChangeListener(null);
				if(unknowPipe.isChecked()){
				    unknowPipe.setChecked(false);		
				}
				unknowPipe.setOnCheckedChangeListener((OnCheckedChangeListener) this);
			}
		}else if(requestCode == SUPPLY_PIPE_MAP){
			if(resultCode == RESULT_OK){
				// An empty latitude from the map picker is ignored. Otherwise the point replaces
				// the current and global location, and afterRun overwrites the address field with
				// its address.
				if(!data.getExtras().getString("lat").equals("")){
					GlobalVar.getInstance().setLatNow(data.getExtras().getString("lat"));
					GlobalVar.getInstance().setLngNow(data.getExtras().getString("lng"));		
					latlng[0] = data.getExtras().getString("lat");
					latlng[1] = data.getExtras().getString("lng");	
					threadAction = BACK_FROM_MAP;
					prodig = ProgressDialog.show(FolderListDetailActivity.this, "位置獲取中", "請稍候...");
					new ThreadWork(FolderListDetailActivity.this).excute();
				}
			}
		}
	}

	/**
	 * Saves the form fields into parentList, then appends a new photo entry with the next index,
	 * tmpFile path, time, "lat,lng", address and an imgType that depends on from_act. A null list
	 * is replaced with a new one; otherwise pictureList is appended in place. It then saves, and
	 * reloads folderRoot, parentList and pictureList from the records before redrawing.
	 */
	private void addPicture() {
		updateMainData();
		if(from_act == FROM_NORMAL_FOLDER)
			GlobalVar
			.getRecords().get(itemId).put(nameOfFolder,parentList);
		else
			((HashMap<String, Object>)
					(((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)))
					.put(nameOfFolder, parentList);
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> oldList = new ArrayList();
		ArrayList<HashMap<String, Object>> newList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> data = new HashMap<String, Object>();
		if(pictureList == null || pictureList.size() == 0){
			data.put("index", "0");
		}else{
			int j = (Integer.valueOf((String)(pictureList.get(pictureList.size() - 1)).get("index")) + 1);     
			data.put("index", String.valueOf(j));
		}			
		data.put("imgImg", tmpFile.getPath());
		data.put("imgTime",TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));  
		data.put("imgLatLng", latlng[0] + "," + latlng[1]);
		data.put("imgLocation", addressFromLocation);
		oldList = (ArrayList<HashMap<String, Object>>) pictureList;
		if(from_act == FROM_NORMAL_FOLDER)
			data.put("imgType", "28");
		else
			data.put("imgType", "35");
		newList.add(data);	
		
		if(oldList == null){
			if(from_act == FROM_NORMAL_FOLDER)
				((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, newList);
			else
				((HashMap<String, Object>)((List)((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId)
						.get("ulist")).get(subItemId)).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, newList);
		}else{
			oldList.addAll(newList);
			if(from_act == FROM_NORMAL_FOLDER)
				((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, oldList);	
			else
				((HashMap<String, Object>)((List)((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId)
						.get("ulist")).get(subItemId)).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, oldList);		
		}
		GlobalVar.writeRecords(this);
		initTitle(folderId);
		initPictureList();
		refreshList(folderId);
	}

	/**
	 * Saves the form fields and stores pictureList as it is under map_picture_list, on the same
	 * path that addPicture uses.
	 */
	private void addData() {
		updateMainData();
		if(from_act == FROM_NORMAL_FOLDER)
			GlobalVar.getRecords().get(itemId).put(nameOfFolder,parentList);
		else
			((HashMap<String, Object>)
					(((List)GlobalVar.getRecords().get(itemId).get("ulist")).get(subItemId)))
					.put(nameOfFolder, parentList);
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> oldList = new ArrayList();
		oldList = (ArrayList<HashMap<String, Object>>) pictureList;
		if(from_act == FROM_NORMAL_FOLDER)
			((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, oldList);	
		else
			((HashMap<String, Object>)((List)((HashMap<String, Object>)((List)GlobalVar.getRecords().get(itemId)
					.get("ulist")).get(subItemId)).get(nameOfFolder)).get(listPos)).put(MAP_PICTURE_LIST_NAME, oldList);			
		GlobalVar.writeRecords(this);
	}
	
	@Override
	public void run() {
		addressFromLocation = ShareTool.getAddressFrom(latlng[0],latlng[1]);		
	}

	@Override
	public void afterRun() {
		if(prodig!=null){
			prodig.dismiss();
			prodig = null;
		}
		if(threadAction == getDetailLocation){
			if (addressFromLocation.equals("0"))
				addressFromLocation = "(座標無法轉換為地址)";
			addPicture();
		}else if(threadAction == getMasterLocation){
			if (addressFromLocation.equals("0"))
				addressFromLocation = "(座標無法轉換為地址)";
			if(supplyListAddress.getText().toString().isEmpty()){
				supplyListAddress.setText(addressFromLocation);
			}
		}else if(threadAction == 3){
			if (addressFromLocation.equals("0"))
				addressFromLocation = "(座標無法轉換為地址)";
			supplyListAddress.setText(addressFromLocation);
		}
	}
	
	private void clearFieilds(){
        supplyListPipeID.setText("");
        supplyListPipeLayerName.setText("");
        supplyListPipeMaterial.setText("");
        supplyListMinDP.setText("");
        supplyListMaxDP.setText("");
        supplyListRealMinDP.setText("");
        supplyListRealDPUnit.setText("");
	}
	
	/**
	 * Collects every field into one map. If parentList has an entry at listPos, the map is merged
	 * into it with putAll, which keeps other keys such as map_picture_list. If parentList is null,
	 * a new list holding only this map is created. If parentList is shorter than listPos + 1, the
	 * map is appended.
	 */
	private void updateMainData(){
		HashMap<String, Object> data = new HashMap<String, Object>();
	    data.put("objectid", supplyListPipeID.getText().toString());
	    data.put("layerName", supplyListPipeLayerName.getText().toString());
	    data.put("material", supplyListPipeMaterial.getText().toString());
        data.put("minDp", supplyListMinDP.getText().toString());
        data.put("maxDp", supplyListMaxDP.getText().toString());
        data.put("realMinDp", supplyListRealMinDP.getText().toString());
        data.put("realDpUnit", supplyListRealDPUnit.getText().toString());
        data.put("odiameter", supplyListOdiameter.getText().toString());
		data.put("selfDepth", supplyListSelfDepth.getText().toString());
        data.put("address", supplyListAddress.getText().toString());
        data.put("parallel", supplyListParallel.getText().toString());
        data.put("vertical", supplyListVertical.getText().toString());
        data.put("facility", supplyListFacility.getText().toString());
        data.put("measureType", supplyListMeasureType.getText().toString());
        // An unset type position of -1 is stored as an empty string, which refreshList reads back
        // as "no change".
        data.put("measureTypeNo", String.valueOf(mesureTypePos).equals("-1")?"":String.valueOf(mesureTypePos));
        data.put("pipeMeasure", supplyListPipeMeasure.getText().toString());
        if(parentList == null || parentList.size() > listPos){
		   if(parentList != null){
			   parentList.get(listPos).putAll(data);
		   }else{
		   	if(parentList == null)
				parentList = new ArrayList<HashMap<String, Object>>();
		   	   parentList.add(data);
		   }
		}else{
			if(parentList == null)
				parentList = new ArrayList<HashMap<String, Object>>();
			   parentList.add(data);
		}
	}
	/**
	 * 在scrollView中設置ListView
	 */
	public int getListViewSize(ListView myListView,double length) {
		int totalHeight = 0;
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
			return totalHeight;
		} 
		for (int size = 0; size < myListAdapter.getCount(); size++) {
			View listItem = myListAdapter.getView(size, null, myListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		totalHeight = (int) (totalHeight*length);
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = totalHeight+ (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);
		return totalHeight;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box opens the depth dialog, and unchecking it clears the pipe id and depth
        // fields.
        if(buttonView == unknowPipe){
            if(isChecked){
    			final AlertDialog alertDialog = new AlertDialog.Builder(this)
    			.setView(alert_view)
    			.setCancelable(false)
    			.setTitle("埋管實際深度")
    			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					unknowPipe.setOnCheckedChangeListener(null);
    					unknowPipe.setChecked(false);
    					unknowPipe.setOnCheckedChangeListener(FolderListDetailActivity.this);
    					dialogDismiss(dialog, alert_view);
    				}
    			})
    			.setPositiveButton("確認",null)
    			.show();
    			// The positive button's listener is replaced after show(), so a click with an
    			// empty depth shows an error and keeps the dialog open instead of dismissing it. A
    			// valid depth marks the pipe "(不明)", clears the layer, material and design depths,
    			// and records the depth in metres.
    			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    										@Override
					public void onClick(View view) {
						if (realMinDpEditText.getText().toString().isEmpty()) {
							ShareTool.alertMessage(
									alert_view.getContext(),
									"輸入失敗",
									"請輸入深度欄位");
    										}else{
							dialogDismiss(alertDialog, alert_view);
							alertDialog.dismiss();
							supplyListPipeID.setText("(不明)");
							supplyListPipeLayerName.setText("");
							supplyListPipeMaterial.setText("");
	                        supplyListMinDP.setText("");
	                        supplyListMaxDP.setText("");
	                        supplyListRealMinDP.setText(realMinDpEditText.getText().toString());
	                        supplyListRealDPUnit.setText("m");
	                        realMinDpEditText.setText("");
                        }
                    }
                });                
            }else{
                supplyListPipeID.setText("");
                supplyListRealMinDP.setText("");
                supplyListRealDPUnit.setText("");  
            }
	}

	}
	
	  /**
	   * Uses reflection to set a private mShowing field on the dialog's superclass to true,
	   * printing and ignoring any failure. It then detaches the reused view from its parent,
	   * because a view that still has a parent cannot be added to the next dialog.
	   */
	  private void dialogDismiss(DialogInterface dialog, View view) {
	        try {
	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
	            field.setAccessible( true );
	            // 將mShowing變數設為true
	            field.set(dialog, true);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // 將對話框內容自父層移除，以便下次重複使用
	        ((ViewGroup)view.getParent()).removeView(view);
	    }

	/**
	 * GPS定位監聽
	 */
	private class GpsInfo implements LocationListener {
		/**
		 * Both branches store the same values. Coordinates are written with six decimals and '.'
		 * as separator, and values below 1 in magnitude have no leading zero, for example 0.5
		 * becomes ".500000". Each update also sets the global current location.
		 */
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (location.getTime() > (new Date().getTime() - 1000)) {
					// 更新GPS
					latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
									.getLatitude(location)));
					latlng[1] =  String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
									.getLongitude(location)));
					GlobalVar.getInstance().setLatNow(latlng[0]);
					GlobalVar.getInstance().setLngNow(latlng[1]);
				} else {
					latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
							.getLatitude(location)));
					latlng[1] =  String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
							.getLongitude(location)));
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
	 * 網路定位監聽
	 */
	private class NetInfo implements LocationListener {
		/**
		 * Same handling as GpsInfo, for network provider updates; whichever provider reports last
		 * sets latlng.
		 */
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (location.getTime() > (new Date().getTime() - 1000)) {
					// 更新GPS
					latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
									.getLatitude(location)));
					latlng[1] =  String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
									.getLongitude(location)));
					GlobalVar.getInstance().setLatNow(latlng[0]);
					GlobalVar.getInstance().setLngNow(latlng[1]);
				} else {
					latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
							.getLatitude(location)));
					latlng[1] =  String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat
							.getLongitude(location)));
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

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		QuickAction quickAction = source;
		if(quickAction == mesureTypeAction){
			mesureTypePos = pos;
			mesureTypeAction.setActionItemSelected(pos);
			supplyListMeasureType.setText(source.getActionItem(pos).getTitle());
		}
	}
	private String YaoTag = "YaoTag";
	private String from3D = "";
   /**
    * Fills the pipe fields from the intent extras, clears the design depths and unit, and unchecks
    * the unknown-pipe box with its listener detached, so the field-clearing branch does not run.
    */
   private void fromUnityBak(){
	   Log.e(YaoTag, "~~fromUnityBak~~");
	   supplyListPipeID.setText(this.getIntent().getStringExtra("objectid"));
	   supplyListPipeLayerName.setText(this.getIntent().getStringExtra("layerName"));
	   supplyListPipeMaterial.setText(this.getIntent().getStringExtra("material"));
	   supplyListRealMinDP.setText(this.getIntent().getStringExtra("realMinDp"));
	   supplyListMinDP.setText("");
	   supplyListMaxDP.setText("");
	   supplyListRealDPUnit.setText("");
		unknowPipe.setOnCheckedChangeListener(null);
			if(unknowPipe.isChecked()){
			    unknowPipe.setChecked(false);		
			}
		unknowPipe.setOnCheckedChangeListener((OnCheckedChangeListener) this);
      	
   }
}
