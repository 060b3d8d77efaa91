/*
 * Shows one dig case taken from GlobalVar.getRecords() at itemId, lets the user edit each site
 * location's length, width, depth and area, and uploads the case's photos to the server one at a
 * time. The case's "ulist" entries become list sections, and each entry's "llist" locations become
 * rows of a CustomUnitContentAdapter whose edits go straight back into the shared records and are
 * saved. Sending is a chain. hasNeedSend finds the first photo whose status is not "1" and leaves
 * its position in the index fields, pictureList, clList, appno, lnum and addr. run posts that
 * photo, and afterRun marks it sent, saves it and searches again. Because run reads only that
 * shared state, a search must precede every upload.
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
import ezek.ui.SeparatedListAdapter;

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
 * Implements ThreadAdapter through run, which does the network post, and afterRun, which handles
 * the result on the screen; each send is started with new ThreadWork(this).excute().
 */
public class SupplyUnityDetailActivity extends Activity implements View.OnClickListener,ThreadAdapter{
	private Button supplyUnityBack,supplyUnitySend;
	private TextView supplyUnityDisAddmitNumber,supplyUnityDisLocation,supplyUnityWorkdate,
					 supplyUnityDisDispathNumber,supplyUnityWorkType;
	private ListView supplyUnityDisDetailList;
	private ScrollView supplyUnityScroll;
	private SeparatedListAdapter adapter;
	private int itemId;
	private EditText itemLoc;
	private View alert_view;
	private String tag = "";
	private ProgressDialog prodig;
	private static final String TAG="~ezekYao~";
	/**
	 * The current record's "ulist", assigned by initRecordList and null when itemId is out of
	 * range; kept static so getParentList can hand it to other classes.
	 */
	private static List<HashMap<String, Object>> parentList;
	private List<HashMap<String, Object>> pictureList;
	private List<HashMap<String, Object>> problemList;
	private JSONObject jsonObject;
	private String resultString = "";
	private String picType = "";
	/**
	 * Upload sequence number sent as "picCount"; reset to 1 when Send is pressed and raised by one
	 * after each accepted photo.
	 */
	private int picCount = 1;
	private int workType;
	List<HashMap<String, Object>> clList = null;
	/**
	 * Empty at the start of each send; after each accepted upload it holds the server's "PIPE_PNO"
	 * and goes back as PIPE_PNO_PARM with the next problem photo.
	 */
	private String pipePno = "";
	private String digno,dispatch_no,appno,lnum,addr;
	
	/**
	 * Static instance made with new instead of by the system; getInstance returns this object, not
	 * the activity on screen.
	 */
	public static SupplyUnityDetailActivity instance = new SupplyUnityDetailActivity();
	private static final String MAP_PICTURE_LIST_NAME = "map_picture_list";
	private String u_digno_pre;

	private int action;
	
	private static final int PIC_TYPE_ACWORK = 1;
	private static final int PIC_TYPE_REPAIR = 2;
	private static final String PROBLEM_FOLDER_NAME = "folderPipeProblem";
	/**
	 * Position of the photo list picked by hasNeedSendDetail. For site photos index1 is the ulist
	 * entry, index2 the location, index3 the workType, index4 the photo-type row and index5 the
	 * slot. For problem photos index1 is the entry and index2 the problem. folderNum is the photo
	 * inside pictureList, and llist_index is the location used for clList lookups.
	 */
	private int index1,index2,index3,index4,index5,folderNum,llist_index;
	
	
	private Handler handler = new Handler();  
    
	public static List<HashMap<String, Object>> getParentList(){
		return parentList;
	}
	
	public static SupplyUnityDetailActivity getInstance() {
	      return instance;
	 }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_unity_detail);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		supplyUnityBack = (Button)findViewById(R.id.supplyUnityBack);
		supplyUnitySend = (Button)findViewById(R.id.supplyUnitySend);
		supplyUnityDisAddmitNumber = (TextView)findViewById(R.id.supplyUnityDisAddmitNumber);
		supplyUnityDisLocation = (TextView)findViewById(R.id.supplyUnityDisLocation);
		supplyUnityDisDetailList = (ListView)findViewById(R.id.supplyUnityDisDetailList);
		supplyUnityWorkdate = (TextView)findViewById(R.id.supplyUnityWorkdate);
		supplyUnityDisDispathNumber = (TextView)findViewById(R.id.supplyUnityDisDispathNumber);
		supplyUnityWorkType = (TextView)findViewById(R.id.supplyUnityWorkType);
		supplyUnityBack.setOnClickListener(this);
		supplyUnitySend.setOnClickListener(this);
		// A missing extra gives 0, the first record; the id is also stored in GlobalVar for other
		// screens.
		itemId = getIntent().getIntExtra("itemId", 0);
		digno = getIntent().getStringExtra("digno");
		GlobalVar.getInstance().setGlobalItemId(itemId);
		// Inflated once here and reused by every infoDialog, so the same EditText is cleared after
		// each use.
		alert_view = LayoutInflater.from(this).inflate(R.layout.unity_add_loc_dialog, null);
		itemLoc = (EditText)alert_view.findViewById(R.id.itemLoc);
		supplyUnityScroll = (ScrollView)findViewById(R.id.supplyUnityScroll);
    	action = PIC_TYPE_ACWORK;
		initAuto();
		// Posted so the scroll runs after layout; the list's enlarged height would otherwise leave
		// the view scrolled down.
		supplyUnityScroll.post(new Runnable() { 
             @Override  
             public void run() {  
            	 supplyUnityScroll.scrollTo(0, 0);  
             }  
		 });
		
		if(prodig!=null){
			prodig.dismiss();
			prodig=null;
		}
	}
	
	/**
	 * Fills the header from the record at itemId. Each field is read with toString, so a record
	 * lacking DIGNO, ROUTE, DISPATCH_NO, U_DIGNO_PRE or WORKTYPE throws here, and WORKTYPE must
	 * parse as an integer.
	 */
	private void initAuto(){
		HashMap<String,Object> mainMap;
		mainMap = (HashMap<String, Object>) GlobalVar.getRecords().get(itemId);
		supplyUnityDisAddmitNumber.setText(mainMap.get("DIGNO").toString());
		supplyUnityDisLocation.setText(mainMap.get("ROUTE").toString());
		supplyUnityWorkdate.setText(TimeFormat.dateFormatToDay((String)mainMap.get("DIGSDATE"))+"~"+TimeFormat.dateFormatToDay((String)mainMap.get("DIGEDATE")));
		
		dispatch_no = mainMap.get("DISPATCH_NO").toString();
		supplyUnityDisDispathNumber.setText(dispatch_no);
		u_digno_pre = mainMap.get("U_DIGNO_PRE").toString();
		// workType picks the "pickindPicList"+workType photo lists and is sent as WORKTYPE; only 1
		// shows the trench label, and any other value shows the road label.
		workType = Integer.parseInt(mainMap.get("WORKTYPE").toString());
		supplyUnityWorkType.setText((workType == 1)?"AC管溝施工":"AC道路銑鋪復舊");
		
		/*** 初始化record list ***/
		initRecordList();
		
		refreshList();   
		

	}
	
	/**
	 * Refreshes parentList from the record only when itemId is a valid position. For example, with
	 * 3 records and itemId 3 the else branch runs, parentList becomes null and refreshList builds
	 * no sections.
	 */
	private void initRecordList(){
		if(GlobalVar.getRecords()!=null&&GlobalVar.getRecords().size()>0&&GlobalVar.getRecords().size()>itemId)
		{	
			parentList = (List<HashMap<String, Object>>) ((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist");
			GlobalVar.getInstance().setSupplyUList(parentList);
		}else{
		    parentList = null;
			GlobalVar.getInstance().setSupplyUList(null);
		}

	}

	/**
	 * Runs again after returning from the photo folder screen; it reloads the ulist and then lets
	 * setImageNum redraw the photo counts if that screen was opened from a row.
	 */
	protected void onResume() {
		super.onResume();
		initRecordList();
		setImageNum();
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.supplyUnityBack :
			// Leaving discards nothing on disk; the dialog only confirms that unsent photos stay
			// behind.
			new AlertDialog.Builder(this)
		.setTitle("紀錄單尚未傳送")
		.setMessage("填寫的紀錄單資料尚未傳送至後端伺服主機, 你確定不傳送直接離開?")
		.setCancelable(false)  
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {

		}
		}).show();		
			
		break;
		// Starts an upload chain: resets the counters, finds the first unsent photo, checks its
		// location's fields and only then shows the progress dialog that afterRun dismisses.
		case R.id.supplyUnitySend :
			if(TransportFactory.getInstance().haveInternet(SupplyUnityDetailActivity.this)){				
				picCount = 1;
				pipePno ="";
				// hasNeedSend sets pictureList, the index fields and clList before run uses them,
				// so it must run before the worker starts.
				String needSend = hasNeedSend();
				
				if(!needSend.equals("0")){
					if(sendCheck(needSend)){
						prodig = ProgressDialog.show(this, "資料傳送中", "請稍候...");
						new ThreadWork(this).excute();
						
					}
				}else{
					ShareTool.alertMessage(this, "欄位檢核", "無可傳送的資料");
				}
				
			}else{
				ShareTool.alertMessage(SupplyUnityDetailActivity.this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 無法使用此功能");
			}

		break;
			
		}
	}
	
	/**
	 * Rebuilds the whole sectioned adapter from parentList on every call. The ListView sits inside
	 * a ScrollView, so its height is set by hand: the measured rows plus a converted 6 per
	 * location and 20 per section. For 2 entries with 3 and 1 locations, totalSectionNum is 4 and
	 * the extra height is 6×4 + 20×2 converted values. Any exception is swallowed and leaves the
	 * list as set so far.
	 */
	private void refreshList(){
    	adapter = new SeparatedListAdapter(this,supplyUnityDisDetailList,tag);
    	try{
    	int sectionNum = 0;
    	int totalSectionNum = 0;
    	
    	if(parentList!=null){
	    	for(int i=0;i<parentList.size();i++){
	    		sectionNum = setSection(i);
	    		totalSectionNum = totalSectionNum+sectionNum;
	    	}
	    	supplyUnityDisDetailList.setAdapter(adapter);
	    	int listSize = ShareTool.getSectionListViewSize(supplyUnityDisDetailList);
	    	ViewGroup.LayoutParams params = supplyUnityDisDetailList.getLayoutParams();
			params.height = listSize+ShareTool.getConvertPixels(this, 6)*totalSectionNum+ShareTool.getConvertPixels(this, 20)*parentList.size();
			supplyUnityDisDetailList.setLayoutParams(params);
    	}
	
    	}catch(Exception e){
    		
    	}
    
	}
	
	/*** 設置section ***/
    public int setSection(int index){
    	String from[] = {"supplyUnityDigLoc"};
    	int[] to = {R.id.supplyUnityDigLoc};

    	int sectionSize = 0;
    	HashMap<String, Object> group = new HashMap<String, Object>();
    	group.put("APP_NO", parentList.get(index).get("APP_NO").toString());		
		group.put("APP_PRJNAME", parentList.get(index).get("APP_PRJNAME").toString());
		group.put("APPUNIT_NAME", parentList.get(index).get("APPUNIT_NAME").toString());
    	String shareGroup = group.get("APP_NO").toString();

		List<Map<String, Object>> child = new ArrayList<Map<String, Object>>();
    	try{	
		clList = (List<HashMap<String, Object>>) parentList.get(index).get("llist");//施工地點list

		for(int i=0;i<clList.size();i++){
			Map<String, Object> map = new HashMap<String, Object>();	
			map.put("LNUM", clList.get(i).get("LNUM"));
			map.put("ADDR", clList.get(i).get("ADDR"));

			map.put("LENGTH", clList.get(i).get("LENGTH"));
			map.put("WIDTH", clList.get(i).get("WIDTH"));
			map.put("DEEP", clList.get(i).get("DEEP"));
			map.put("AREA", clList.get(i).get("AREA"));
			map.put("APP_ID", clList.get(i).get("APP_ID"));

			child.add(map);		
		}
		sectionSize = clList.size();
    	}catch(Exception e){
    		
    	}
    	// The entry index lets the row adapter reach parentList.get(index) for values and edits.
    	SimpleAdapter simAdapter = new CustomUnitContentAdapter(this,child,R.layout.list_unit_detail_content_list, from, to, index);
    	adapter.addSection(shareGroup, group, simAdapter);
    	return sectionSize;
    }
    
    /**
     * Searches entries in order. For each entry it checks every location's site photos first and
     * then the entry's problem photos, returning "1" or "2" at the first unsent photo. As it goes
     * it leaves appno, lnum, addr and clList on the entry and location reached, which run sends.
     * Example: if entry 0 is fully sent and entry 1's first location has a photo with no status,
     * it returns "1" with index1 1 and index2 0. Any exception, such as a null parentList, is
     * logged and yields "0".
     */
    private String hasNeedSend(){
    	// 0: no need send; 1: need send; 2: remarks need send
    	String hasNeedSend = "0";
    	try{
    		for(int k=0;k<parentList.size();k++){	

    			HashMap<String, Object> group = parentList.get(k);		
    			appno = group.get("APP_NO").toString();		

    			clList = (List<HashMap<String, Object>>) group.get("llist");	    			    			    		
    			for(int m=0;m<clList.size();m++){	

    				lnum = clList.get(m).get("LNUM").toString();
    				addr = clList.get(m).get("ADDR").toString();
    				// 有現場照片
    				List<HashMap<String, Object>> listItems = GlobalVar.getInstance().getUnityPicTypelist1();
    				if(hasNeedSendDetail(listItems,k,m)){
    					return "1";
    				}
    			}

    			// 有備註照片
    			if(hasNeedSendDetail(k)){
    				return "2";
    			}

    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    		Log.e("~~QQ~~","SupplyUnityDetailActivity  hasNeedSend  ex"+ex.toString());
    	}
				
    	return hasNeedSend;
    }
    
    /**
     * Walks each photo-type row i of listItems with a single slot j of 0, and loads that list
     * through ShareTool.getUnityPhotoList. A photo counts as unsent when its status is missing or
     * anything but "1". The first one found fixes all position fields and leaves pictureList on
     * its list.
     */
    private boolean hasNeedSendDetail(List<HashMap<String, Object>> listItems,int k,int m){
    	boolean hasNeedSend = false;
    	try{
    		int listItemsSize = listItems.size();
    		for(int i=0;i<listItemsSize/1;i++){

    			for(int j=0;j<1;j++){
    	    		pictureList = ShareTool.getUnityPhotoList(itemId, k, m, workType, i, j);
    	    		if(pictureList != null) {
    	    			for(int h=0;h<pictureList.size();h++){
    	    				if(pictureList.get(h).get("status") == null || !pictureList.get(h).get("status").equals("1")){
    	    					index1 = k;
    	    					index2 = m;
    	    					llist_index = m;
    	    					index3 = workType;
    	    					index4 = i;
    	    					index5 = j;
    	    					folderNum = h;
    	    					return true;
    	    				}
    	    			}
    	    		}			
    			}	
    			
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    		Log.e("~~QQ~~","SupplyUnityDetailActivity  hasNeedSend  ex");
    	}
    	return hasNeedSend;
    }
    
    /**
     * Takes the problem count from parentList but reads each problem's picture list through the
     * record's own "ulist" path; this reaches the same lists when parentList was loaded from this
     * record. It sets only index1, index2 and folderNum, leaving index3 to index5 and llist_index
     * as they were.
     */
    private boolean hasNeedSendDetail(int k){
    	boolean hasNeedSend = false;
    	problemList = (List<HashMap<String, Object>>) parentList.get(k).get(PROBLEM_FOLDER_NAME);
		if(problemList!=null){
			int folderPipeProblemSize = problemList.size();
			
			for(int m=0;m<folderPipeProblemSize;m++){			
				/*** 各則照片的detail ***/
				pictureList = (List<HashMap<String,Object>>)((HashMap<String, Object>)((List<Object>)((HashMap<String, Object>)((List<Object>)((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist")).get(k)).get(PROBLEM_FOLDER_NAME)).get(m)).get(MAP_PICTURE_LIST_NAME);
				if(pictureList!=null){
					for(int k1=0;k1<pictureList.size();k1++){
						if(pictureList.get(k1).get("status")==null||!pictureList.get(k1).get("status").equals("1")){
							index1 = k;
    						index2 = m;
							folderNum = k1;
							return true;
						}
					}
				}		
			}
			
		}
     	return hasNeedSend;  	
    }
    
    /**
     * Uploads the photo at folderNum of pictureList as one multipart post. Any exception,
     * including a file that fails to decode to a bitmap, empties resultString so afterRun treats
     * the attempt as failed.
     */
    public void run() {		
		String ip = getResources().getString(R.string.IPgis);	
		String urlStr = ip+"/tccgraAppWebServices/uploadPicture2.aspx";
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    	String account = settings.getString("userId_preference", "");
  
		try {
			HttpPostUtil conn = new HttpPostUtil(urlStr);
			String time = (String) pictureList.get(folderNum).get("imgTime");
			String[] latlon = ((String) pictureList.get(folderNum).get("imgLatLng")).split(",");
			picType = (String) pictureList.get(folderNum).get("imgType");
			Bitmap bm = BitmapFactory.decodeFile((String) pictureList.get(folderNum).get("imgImg"));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The stored image file is decoded and re-encoded as JPEG at quality 100 rather than
			// sent as the file's own bytes.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bout); // 0-100 100最高畫質
			byte[] b = bout.toByteArray();			
			conn.addFileParameter("BYTES", b);					
			String date = "" + (new Date()).getTime();
			// Strips slashes from imgTime and keeps its first seven characters; a shorter value
			// throws and fails this upload.
			String CAPTURETIME = time.replace("/", "").substring(0, 7);

			conn.addTextParameter("date", date);
			conn.addTextParameter("DIGNO", digno);
			conn.addTextParameter("APPNO", appno);
			conn.addTextParameter("PHOTOTYPE", picType);
			conn.addTextParameter("CAPTURETIME",CAPTURETIME);
			conn.addTextParameter("USER_ACCOUNT", account);
			// imgLatLng holds the Y value before the X value, so the second part is sent as
			// LOCATION_X and the first as LOCATION_Y.
			conn.addTextParameter("LOCATION_X", latlon[1].trim());
			conn.addTextParameter("LOCATION_Y", latlon[0].trim());
			conn.addTextParameter("picCount", String.valueOf(picCount));
			conn.addTextParameter("LNUM", lnum);
			conn.addTextParameter("DISPATCH_NO", dispatch_no);
			conn.addTextParameter("APP_LOCATION", addr);
			conn.addTextParameter("WORKTYPE", String.valueOf(workType));
			
				// The dimensions come from the location at llist_index in clList, and each is sent
				// only when present.
				if(clList.get(llist_index).get("LENGTH")!=null ){ conn.addTextParameter("LENGTH", clList.get(llist_index).get("LENGTH").toString()); }
				if(clList.get(llist_index).get("WIDTH")!=null ){ conn.addTextParameter("WIDTH", clList.get(llist_index).get("WIDTH").toString()); }
				if(clList.get(llist_index).get("DEEP")!=null ){ conn.addTextParameter("DEEP", clList.get(llist_index).get("DEEP").toString()); }
				if(clList.get(llist_index).get("AREA")!=null ){ conn.addTextParameter("AREA", clList.get(llist_index).get("AREA").toString()); }
				if(clList.get(llist_index).get("APP_ID")!=null ){ conn.addTextParameter("APP_ID", clList.get(llist_index).get("APP_ID").toString());}

			// 傳送地下管線問題拍照事項
			if(picType.equals("35")){
				if(problemList!=null){
					String unitId = ShareTool.object2String(problemList.get(index2).get("objectid"));
					// An unknown unit id is sent as "NA".
					if(unitId.equals("(不明)")){
						unitId = "NA";
					}
					conn.addTextParameter("UNITID", unitId);
					conn.addTextParameter("UNKIND", ShareTool.object2String(problemList.get(index2).get("layerName")));
					conn.addTextParameter("MATAL", ShareTool.object2String(problemList.get(index2).get("material")));
					conn.addTextParameter("MAXDEP", ShareTool.object2String(problemList.get(index2).get("maxDp")));
					conn.addTextParameter("MINDEP", ShareTool.object2String(problemList.get(index2).get("minDp")));
					conn.addTextParameter("ACTMINDEP", ShareTool.object2String(problemList.get(index2).get("realMinDp")));
					conn.addTextParameter("ACTMAXDEP", ShareTool.object2String(problemList.get(index2).get("realMaxDp")));
					conn.addTextParameter("odiameter", ShareTool.object2String(problemList.get(index2).get("odiameter")));
					conn.addTextParameter("selfDepth", ShareTool.object2String(problemList.get(index2).get("selfDepth")));					
					conn.addTextParameter("address", ShareTool.object2String(problemList.get(index2).get("address")));
					conn.addTextParameter("parallel", ShareTool.object2String(problemList.get(index2).get("parallel")));					
					conn.addTextParameter("vertical", ShareTool.object2String(problemList.get(index2).get("vertical")));
					conn.addTextParameter("facility", ShareTool.object2String(problemList.get(index2).get("facility")));
					conn.addTextParameter("measureTypeNo", ShareTool.object2String(problemList.get(index2).get("measureTypeNo")));
					conn.addTextParameter("pipeMeasure", ShareTool.object2String(problemList.get(index2).get("pipeMeasure")));
					conn.addTextParameter("PIPE_PNO_PARM", pipePno);
				}
			}
						
			// The reply must be JSON; afterRun reads its "result" and "PIPE_PNO".
			resultString = conn.send();
			InputStream inputStream = new ByteArrayInputStream(resultString.getBytes());
			jsonObject = JsonTool.toJsonObject(inputStream);
		
			} catch (Exception ex) {
				resultString = "";
				Log.e("bg", "run-ex::" + ex.toString());
			}		
		}
		
	/**
	 * Success needs a non-empty reply whose "result" is "1". The photo is then marked "1", written
	 * back into the records, saved through ShareTool, and the search runs again to send the next
	 * one. When nothing is left, the whole case is deleted and saved and a success dialog closes
	 * the screen. Any other reply asks whether to retry. A JSONException is only logged, with no
	 * dialog.
	 */
	public void afterRun() {
		
		if(prodig!=null){
			prodig.dismiss();
			prodig=null;
		}
		// 當傳送成功後再往下傳
		try {
			if (!resultString.equals("") && jsonObject.getString("result").equals("1")) {
				// Marking happens before PIPE_PNO is read, so a reply lacking PIPE_PNO stops the
				// chain with this photo already counted as sent.
				pictureList.get(folderNum).put("status", "1");
				// 將改完的picturelist傳進原本的global file
				if(picType.equals("35")){
					((List<HashMap<String, Object>>) parentList.get(index1).get(PROBLEM_FOLDER_NAME)).get(index2).put(MAP_PICTURE_LIST_NAME, pictureList);
					ShareTool.writeUnityProblemPhotoList(itemId, index1, index2, pictureList);
				}else{		
					((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) parentList.get(index1).get("llist")).get(index2).get("pickindPicList"+index3)).get(index4).put("P"+(index5+1), pictureList);
					ShareTool.writeUnityPhotoList(itemId, index1, index2, index3, index4, index5, pictureList); 
				}
				picCount++;
				pipePno = jsonObject.getString("PIPE_PNO");
				// Searches again from the first entry; photos already marked "1" are skipped, so
				// the chain moves forward.
				String needSend = hasNeedSend();
				
				if(!needSend.equals("0")){
					if(sendCheck(needSend)){
						prodig = ProgressDialog.show(this, "資料傳送中", "請稍候...");
						new ThreadWork(this).excute();
					}else{
						ShareTool.alertMessage(SupplyUnityDetailActivity.this, "欄位檢查問題", "請填入所有欄位值");
					}
				}else{
					
					// "ALL" removes the record and its photo directory, and writeRecords then
					// saves the shortened records.
					deleteFolder("ALL");
					GlobalVar.writeRecords(SupplyUnityDetailActivity.this);
					
					new AlertDialog.Builder(this)
				    .setTitle("傳送成功")
				    .setMessage("所有施工照片已成功傳送")
				    .setCancelable(false)  
				    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int id) {
				    	  onBackPressed();
				    	  overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				      }
				    }).show();
				}
				
		    } else {
		    	new AlertDialog.Builder(this)
	            .setTitle("照片傳送中斷")
	            .setMessage("照片傳送中斷，是否要重新傳送尚未送出的照片")     
				.setCancelable(false)  // 如果為true則點旁邊或返回鍵會消失	       
	            .setPositiveButton("是", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) { 
	                	// Retry skips the search and posts the same pictureList and folderNum
	                	// again.
	                	prodig = ProgressDialog.show(SupplyUnityDetailActivity.this, "資料傳送中", "請稍候...");
	        			new ThreadWork(SupplyUnityDetailActivity.this).excute();
	                }
	             })
	     
	            .setNegativeButton("否", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) { 
	                	// Declining keeps unsent photos but removes those already marked "1" and
	                	// their emptied folders.
	                	deleteFolder("REM");
	                	GlobalVar.writeRecords(SupplyUnityDetailActivity.this);
	                }
	            })
	            
	            .show();
		    }
		    
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("QQ", "after run-ex::" + e.toString());
		}
	}
	
	/**
	 * A "2" result, from problem photos, always passes. A "1" result needs LENGTH, WIDTH, DEEP and
	 * AREA of the location at llist_index to be non-empty. Any other value, including "0", fails,
	 * and the alert is shown whenever the check fails.
	 */
	public boolean sendCheck(String needSend){
		boolean canSend = false;
		if(needSend.equals("2")){
			canSend = true;
		}else if(needSend.equals("1")){
			if(isNull(clList.get(llist_index).get("LENGTH")) || isNull(clList.get(llist_index).get("WIDTH")) || 
					isNull(clList.get(llist_index).get("DEEP")) || isNull(clList.get(llist_index).get("AREA")) ){
				canSend = false;
			}else{
				canSend = true;
			}
		}

		if(!canSend){
			ShareTool.alertMessage(SupplyUnityDetailActivity.this, "欄位檢核", "有現場照片的資料欄位皆需填值");
		}
		
		return canSend;
	}
	
	/**
	 * Only null or an empty string count as missing; a value of a single space passes.
	 */
	public boolean isNull(Object obj){
		boolean isNull = false;
		if(obj==null||obj.toString().isEmpty()){
			isNull = true;
		}
		return isNull;
	}

	/**
	 * "REM" walks entries and locations in the same order as hasNeedSend, setting appno and lnum
	 * first because deleteFolderDetail builds folder paths from them. "ALL" removes the record at
	 * itemId and deletes the case's directory digno under /Android/data/<package> on external
	 * storage.
	 */
	public void deleteFolder(String folderName){

		// REM：只刪除已上傳的照片；ALL：刪除此案件全部資料
		if(folderName.equals("REM")){	
			for(int k=0;k<parentList.size();k++){	

				HashMap<String, Object> group = parentList.get(k);		
				appno = group.get("APP_NO").toString();		
				clList = (List<HashMap<String, Object>>) group.get("llist");	    			    			    		
				for(int m=0;m<clList.size();m++){	

					lnum = clList.get(m).get("LNUM").toString();
					addr = clList.get(m).get("ADDR").toString();

					List<HashMap<String, Object>> listItems = GlobalVar.getInstance().getUnityPicTypelist1();
					deleteFolderDetail(listItems,k,m);
				}
				deleteFolderDetail(k);
			}
    	}else if(folderName.equals("ALL")){
    		// 都刪除
    		GlobalVar.getRecords().remove(itemId);
    		ShareTool.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/Android/data/"+getPackageName()+ File.separator +digno + File.separator));
    	}
	}
	
	/**
	 * Drops sent photos from each photo-type list of one location and saves what remains. A list
	 * left empty also has its folder digno/appno/lnum/<key1 of that row> deleted.
	 */
	private void deleteFolderDetail(List<HashMap<String, Object>> listItems, int k, int m){

		int listItemsSize = listItems.size();
		for(int i=0;i<listItemsSize;i++){

			for(int j=0;j<1;j++){
				pictureList = ShareTool.getUnityPhotoList(itemId, k, m, workType, i, j);
				if(pictureList!=null){
					// Walks backward so removals don't shift photos not yet checked. Example:
					// statuses "1", none, "1" remove positions 2 and 0 and keep one photo, so the
					// folder stays.
					for(int h=pictureList.size()-1;h>=0;h--){
						if(pictureList.get(h).get("status") != null && pictureList.get(h).get("status").equals("1")){
							pictureList.remove(h);
						}
					}

					if(pictureList.size()==0){
						ShareTool.deleteDirectory(new File(Environment.getExternalStorageDirectory(), 
							"/Android/data/"+getPackageName()+ File.separator +digno + File.separator + appno + File.separator + lnum + File.separator + listItems.get(i).get("key"+(j+1)).toString()));
					}
					ShareTool.writeUnityPhotoList(itemId, k, m, workType, i, j, pictureList);
				}

			}
		}

	}

	/**
	 * Does the same for each problem of entry k. The deleted path does not include j, so a problem
	 * whose list empties removes the entry's whole folderPipeProblem directory.
	 */
	private void deleteFolderDetail(int k){
		problemList = (List<HashMap<String, Object>>) parentList.get(k).get("folderPipeProblem");
		if(problemList!=null){
			int folderPipeProblemSize = problemList.size();
			for(int j=0;j<folderPipeProblemSize;j++){
				pictureList = (List<HashMap<String, Object>>) ((HashMap<String, Object>)((List<Object>)((HashMap<String, Object>)((List<Object>)((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist")).get(k)).get(PROBLEM_FOLDER_NAME)).get(j)).get(MAP_PICTURE_LIST_NAME);
				if(pictureList!=null){
					for(int h=pictureList.size()-1;h>=0;h--){
						if(pictureList.get(h).get("status") != null && pictureList.get(h).get("status").equals("1")){
							pictureList.remove(h);
						}
					}

					if(pictureList.size()==0){
						ShareTool.deleteDirectory(new File(Environment.getExternalStorageDirectory(), 
							"/Android/data/"+getPackageName()+ File.separator +digno + File.separator + appno + File.separator + PROBLEM_FOLDER_NAME));
					}
					ShareTool.writeUnityProblemPhotoList(itemId, k, j, pictureList);
				}
			}
		}
	}
    
    /**
     * Adds a location with an empty LNUM and the typed ADDR to entry index's llist. key is the
     * entry's APP_NO, which matches the section key from setSection, so the put replaces that
     * section's adapter. refreshList then rebuilds every section anyway.
     */
    private void infoDialog(final String key ,final int index) {
		new AlertDialog.Builder(this)
				.setTitle("挖掘地點")
				.setView(alert_view)
				.setCancelable(false)
				.setPositiveButton("確定",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int which){			    	    		
						String from[] = {"supplyUnityDigLoc"};
				    	int[] to = {R.id.supplyUnityDigLoc};
				    	Map<String, Object> lmap = new HashMap<String, Object>();
				    	lmap.put("LNUM", "");
				    	lmap.put("ADDR", itemLoc.getText().toString());
				    	// Its picture list starts as the case's own locations' do: one empty map per photo type.
				    	List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
				    	for(int l=0;l<GlobalVar.getInstance().getUnityPicTypelist1().size();l++){
				    		detailList.add(new HashMap<String, Object>());
				    	}
				    	lmap.put("pickindPicList"+String.valueOf(workType), detailList);
				    	((List<HashMap<String, Object>>) parentList.get(index).get("llist")).add((HashMap<String, Object>) lmap);
				    	// This adapter is given the live llist itself rather than copied row maps.
				    	SimpleAdapter simAdapter = new CustomUnitContentAdapter(SupplyUnityDetailActivity.this,((List<HashMap<String, Object>>) parentList.get(index).get("llist")),R.layout.list_unit_detail_content_list, from, to, index);
				    	adapter.sections.put(key, simAdapter);
				    	((BaseAdapter) supplyUnityDisDetailList.getAdapter()).notifyDataSetChanged(); 
				    	clearItemLoc();
				    	ShareTool.dialogDismiss(dialog,alert_view);		
						initRecordList();
						refreshList();
					}
				})
		
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearItemLoc();
				    	ShareTool.dialogDismiss(dialog,alert_view);		
					}
				}).show();
	}
    
    private void clearItemLoc(){
    	itemLoc.setText("");
    }

	/**
	 * Redraws the rows only when PicOption is set, then clears it. The photo link sets "UPICRE"
	 * before opening the folder screen, so the counts refresh once per return from it.
	 */
	private void setImageNum(){
		if(!GlobalVar.getInstance().getPicOption().isEmpty()){
			adapter.notifyDataSetChanged();
		}
		GlobalVar.getInstance().setPicOption("");
	}

	/**
	 * Row adapter for one section. mIndex is the ulist entry, and mData holds the row maps used
	 * for the address label, while dimensions are read from and written to parentList's llist.
	 */
	public class CustomUnitContentAdapter extends SimpleAdapter{
    	private Context customContext;
    	private List mData;
    	private final int mIndex;

		public CustomUnitContentAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to,int index) {
			super(context, data, resource, from, to);
			customContext = context;
			mData = data;
			mIndex = index;
		}
		
		/**
		 * Returns the plain SimpleAdapter row without the bindings added in getView.
		 */
		public View getNondisView(int position, View convertView, ViewGroup parent){
			View nondisView = null;
			nondisView = super.getView(position, convertView, parent);
			return nondisView;
		}

		/**
		 * A recycled row keeps its EditText and the watcher added for its previous position.
		 * Removing that watcher before setText stops the newly loaded value from being written
		 * into the old location.
		 */
		private void dropWatcher(EditText et, int key){
			Object old = et.getTag(key);
			if(old instanceof TextWatcher){
				et.removeTextChangedListener((TextWatcher) old);
			}
		}

		/**
		 * Stores the watcher as a tag under the field's view id so the next dropWatcher on this
		 * EditText can find it.
		 */
		private TextWatcher keepWatcher(EditText et, int key, TextWatcher watcher){
			et.setTag(key, watcher);
			return watcher;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) customContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = super.getView(index, convertView, parent);                 
			Map<String, Object> lmap = (HashMap<String, Object>) mData.get(index);		
			Map<String, Object> llist = ((List<HashMap<String,Object>>) parentList.get(mIndex).get("llist")).get(index);

			TextView supplyUnityDigLocTitle = (TextView)view.findViewById(R.id.supplyUnityDigLocTitle);
			TextView supplyUnityDigLoc = (TextView)view.findViewById(R.id.supplyUnityDigLoc);
			ClearableEditText supplyUnityLongTemp = (ClearableEditText)view.findViewById(R.id.supplyUnityLong);
			final EditText supplyUnityLong = supplyUnityLongTemp.getEditText();
			ClearableEditText supplyUnityWidthTemp = (ClearableEditText)view.findViewById(R.id.supplyUnityWidth);
			final EditText supplyUnityWidth = supplyUnityWidthTemp.getEditText();
			ClearableEditText supplyUnityHeightTemp = (ClearableEditText)view.findViewById(R.id.supplyUnityHeight);
			final EditText supplyUnityHeight = supplyUnityHeightTemp.getEditText();
			ClearableEditText supplyUnityAreaTemp = (ClearableEditText)view.findViewById(R.id.supplyUnityArea);
			final EditText supplyUnityArea = supplyUnityAreaTemp.getEditText();
			final TextView supplyUnityPic =(TextView)view.findViewById(R.id.supplyUnityPic);
			final LinearLayout supplyUnityAdd = (LinearLayout)view.findViewById(R.id.supplyUnityAdd);
						
			supplyUnityPic.setPaintFlags(supplyUnityPic.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			int imageNum = ShareTool.getImageNum(itemId, mIndex,index, workType);
			if(imageNum>0){
				supplyUnityPic.setText(imageNum+"張");			
			}else{
				supplyUnityPic.setText("明細...");				
			}
			// Numbers rows from 1; row 0 with ADDR "X" shows "(1)X".
			supplyUnityDigLoc.setText("("+(index+1)+")"+(String) lmap.get("ADDR"));
			if (index!=0){
				supplyUnityDigLocTitle.setVisibility(View.INVISIBLE);
				supplyUnityAdd.setVisibility(View.INVISIBLE);
			}else{
				supplyUnityDigLocTitle.setVisibility(View.VISIBLE);
				supplyUnityAdd.setVisibility(View.VISIBLE);
			}

			// The first edit raises the right padding from 15 to 40; the area field keeps its own
			// padding.
			supplyUnityLong.setPadding(0,0,15,0);
			supplyUnityWidth.setPadding(0,0,15,0);
			supplyUnityHeight.setPadding(0,0,15,0);
			
			dropWatcher(supplyUnityLong, R.id.supplyUnityLong);
			supplyUnityLong.setText(ShareTool.object2String(llist.get("LENGTH")));
			supplyUnityLong.addTextChangedListener(keepWatcher(supplyUnityLong, R.id.supplyUnityLong, new TextWatcher(){
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					supplyUnityLong.setPadding(0,0,40,0);
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				// Every change writes the value to parentList's llist and to the same location in
				// the record's "ulist", then saves all records, so each keystroke is saved at
				// once. When parentList was loaded from this record, both writes reach the same
				// map.
				public void afterTextChanged(Editable s) {
					((List<HashMap<String,Object>>) parentList.get(mIndex).get("llist")).get(index).put("LENGTH", supplyUnityLong.getText().toString());
					((List<HashMap<String,Object>>) ((HashMap<String,Object>) ((List<Object>)((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist")).get(mIndex)).get("llist")).get(index).put("LENGTH", supplyUnityLong.getText().toString());
					GlobalVar.writeRecords(SupplyUnityDetailActivity.this);
				}
			}));
			dropWatcher(supplyUnityWidth, R.id.supplyUnityWidth);
			supplyUnityWidth.setText(ShareTool.object2String(llist.get("WIDTH")));
			supplyUnityWidth.addTextChangedListener(keepWatcher(supplyUnityWidth, R.id.supplyUnityWidth, new TextWatcher(){
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					supplyUnityWidth.setPadding(0,0,40,0);
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					((List<HashMap<String,Object>>) parentList.get(mIndex).get("llist")).get(index).put("WIDTH", supplyUnityWidth.getText().toString());
					((List<HashMap<String,Object>>) ((HashMap<String,Object>) ((List<Object>)((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist")).get(mIndex)).get("llist")).get(index).put("WIDTH", supplyUnityWidth.getText().toString());
					GlobalVar.writeRecords(SupplyUnityDetailActivity.this);
				}
			}));
			dropWatcher(supplyUnityHeight, R.id.supplyUnityHeight);
			supplyUnityHeight.setText(ShareTool.object2String(llist.get("DEEP")));
			supplyUnityHeight.addTextChangedListener(keepWatcher(supplyUnityHeight, R.id.supplyUnityHeight, new TextWatcher(){
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					supplyUnityHeight.setPadding(0,0,40,0);
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					((List<HashMap<String,Object>>) parentList.get(mIndex).get("llist")).get(index).put("DEEP", supplyUnityHeight.getText().toString());
					((List<HashMap<String,Object>>) ((HashMap<String,Object>) ((List<Object>)((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist")).get(mIndex)).get("llist")).get(index).put("DEEP", supplyUnityHeight.getText().toString());
					GlobalVar.writeRecords(SupplyUnityDetailActivity.this);
				}
			}));
			dropWatcher(supplyUnityArea, R.id.supplyUnityArea);
			supplyUnityArea.setText(ShareTool.object2String(llist.get("AREA")));
			supplyUnityArea.addTextChangedListener(keepWatcher(supplyUnityArea, R.id.supplyUnityArea, new TextWatcher(){
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					((List<HashMap<String,Object>>) parentList.get(mIndex).get("llist")).get(index).put("AREA", supplyUnityArea.getText().toString());
					((List<HashMap<String,Object>>) ((HashMap<String,Object>) ((List<Object>)((Map<String, Object>) GlobalVar.getRecords().get(itemId)).get("ulist")).get(mIndex)).get("llist")).get(index).put("AREA", supplyUnityArea.getText().toString());
					GlobalVar.writeRecords(SupplyUnityDetailActivity.this);
				}
			}));
			
			// Opens the photo folder screen for this entry and location with the current workType;
			// the "UPICRE" option makes onResume redraw the counts afterward.
			supplyUnityPic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
					Intent it = new Intent(customContext,SupplyUnityFolderActivity.class);
					it.putExtra("itemId", itemId);
					it.putExtra("subItemId", mIndex);
					it.putExtra("subLocItemId", index);
					it.putExtra("pickind", workType);
					Log.e(TAG,llist.get("LNUM").toString());
					GlobalVar.getInstance().setPicOption("UPICRE");
					customContext.startActivity(it);
				}
			});
			
			// Adds a location to this section's entry, using its APP_NO as the section key.
			supplyUnityAdd.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					infoDialog(parentList.get(mIndex).get("APP_NO").toString(),mIndex);
				}
				
			});

			return view;
		}		
    }
}
