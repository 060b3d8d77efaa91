/*
 * Collects and uploads a construction status report for one dig permit case, with photos, scanned
 * camera IDs and a chosen dig address. The case data comes from one of two places: a row of the
 * shared apply list chosen by index, or the rows returned by a server lookup of a scanned code.
 * Either way the fields are filled and showBlock builds the address popup. Sending first passes
 * constructReportCheck, and then a ThreadWork calls back run for the network step and afterRun for
 * the UI step. The wantSend flag decides which job those two callbacks do. A failed upload can be
 * retried, or stored through GlobalVar to be uploaded later.
 */
package com.sellavel.tccgra.app.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.qrcode.OriQrcodeActivity;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.component.popover.QuickAction.OnActionItemClickListener;
import ezek.image.ImageFormat;
import ezek.image.ImageLoader;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;
import ezek.ui.ClearableEditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, checkbox, thread and popup-item listener, so each callback has to
 * tell its sources apart by view id or by identity.
 */
public class ConstructReportActivity extends Activity implements OnClickListener, ThreadAdapter, OnCheckedChangeListener, OnActionItemClickListener{

	private final String TAG  = "~~Tracer~~" ;
	
	//---------- Function List ---------- 
	private LinearLayout constructBlockOpen ;
	private LinearLayout constructBlockCameraAdd ; //現地監看攝影機
	private LinearLayout constructBlockOpenKnd ; //開工類別
	private LinearLayout constructReportBlockImg12 ;  //掛牌照片與交維照片區塊---圖片2
	private LinearLayout constructBlockPause ;    //停工通報
	private LinearLayout constructBlockResume ;    //復工通報
	
	private Button constructReportBack ;    //返回鈕
	private Button constructReportSend;    //上傳鈕
	private TextView constructApplyAgent ;   //申請單位
	private TextView constructAddmitNumber ;   //許可證號碼
	private TextView constructApplyNumber ;   //申請單號
	private TextView constructWorkName ;   //申請工程名稱
	private TextView constructDigDay ;   //挖掘期間
	private TextView constructDigTime ;   //動工時段
	private TextView constructDigLocation ;   //挖掘地點
	/**
	 * Shows the date picked for a pause. setDateFalse clears it whenever the status choice
	 * changes.
	 */
	private TextView constructPauseDate ;
	/**
	 * Shows the date picked for a resume, in the same format, and is cleared in the same way.
	 */
	private TextView constructResumeDate ;
	private TextView constructBlockOpenDesc ;
	private TextView constructPhotoDsc ;
	private ImageView constructReportImg11 ;
	private ImageView constructReportImg12 ;
	
	private CheckBox constructBlockOpenCB;    //開工通報
	private CheckBox constructBlockPauseCB;    //停工通報
	private CheckBox constructBlockResumeCB;    //復工通報
	private CheckBox constructSmoothOpenCB;    //順開
	private CheckBox constructHoleOpenCB;    //破路
	
	private LinearLayout constructCameraAdd;
	private ListView constructCameraLV;
	private TextView recordNoData;
	
	private TextView constructReportImg11TextView ;
	private EditText constructAddress;
	
	/**
	 * fromQRcode is the request code for a camera-ID scan. fromPic matches the literal 0 that
	 * takingPic passes as its request code.
	 */
	private final int fromQRcode = 888;
	private final int fromPic = 0;
	/**
	 * Photo slot 1 or 2. It chooses the image view, the file name and the bean key that a capture
	 * result goes to.
	 */
	private int picKind ;
	/**
	 * Camera output target. On Android N and later it is a FileProvider content URI; on older
	 * versions it is a plain file URI.
	 */
	private Uri outputFileUri;
	private CameraAdaptor cameraAdapter;
	/**
	 * Scanned camera IDs in scan order. The adapter rows mirror them, and run joins them with
	 * commas as VIDEO_ID.
	 */
	private List<String> cameraList = new LinkedList<String>();
	/**
	 * NUM of the address picked in the popup. While it is empty, constructReportCheck refuses to
	 * send.
	 */
	private String addrSave_NUM = "";
	private TextView constructDispatchNumber; //通知單編號
	
	//---- Upload & Dialog ------
	private ProgressDialog dialog;
	/**
	 * Mode switch for run and afterRun: true means upload, false means the QR lookup. The send
	 * button and retry set it; afterRun resets it after an upload.
	 */
	private boolean wantSend;
	/**
	 * Current time, read only to give both date pickers today as their starting value.
	 */
	private Calendar c ;
	private Dialog constructRecoverDialog ;
	private Dialog constructPauseDialog ;
	/**
	 * Kept as a field so that setBean can store the same prepared request for a later re-upload.
	 */
	private HttpPostUtil conn ;
	/**
	 * Raw upload reply. run sets it to "" on any exception, and afterRun treats "" as a failed
	 * send.
	 */
	private String resultString ;
	private JSONObject jsonObject; 
	
	/**
	 * Scanned string from the "ScanResult" extra. It is sent as qrdigno in the lookup and checked
	 * for a "U" prefix in combineData.
	 */
	private String result;
	/**
	 * 0 means the screen was opened from the apply list. The default 999, used when the extra is
	 * absent, takes the QR lookup path.
	 */
	private int fromlist ;

	private JSONObject unitJsonObject ;
	private JSONObject qrJsonObject ;
	
	//from formerView
	private List<HashMap<String, Object>> list = null ;
	/**
	 * Address choices for the popup, read from ADDR_LIST, or from OPEN_ADDR_LIST when UPD_KND is
	 * CLOSE. Popup positions index into it.
	 */
	private List<HashMap<String, Object>> addrList = null ;
	private QuickAction reasonAction;
	/**
	 * Row index into list. It defaults to 0 and is never changed on the QR path, so that path uses
	 * the first lookup row.
	 */
	private int id ;
	private String digno ;
	private String app_no;
	
	/**
	 * Target file of the current camera capture, named after the photo slot, such as 1.jpg.
	 * Retaking a photo overwrites the same file.
	 */
	private File tmpFile = null ;
	
	/**
	 * JPEG bytes under ImgbyteArray_1 and ImgbyteArray_2. Validation checks only whether these
	 * keys hold a value.
	 */
	private Map bean = new HashMap();
	/**
	 * Extra fields from_1 to from_3, filled in run and handed to GlobalVar.setBean when the user
	 * defers the upload.
	 */
	private HashMap<String, Object> saveBean = new HashMap<String, Object>();
	
	/**
	 * "CLOSE" switches to the reduced form: one photo, no work kind and no cameras. On the list
	 * path the value is replaced by the UPD_KND extra.
	 */
	private String UPD_KND = "OPEN";
	/**
	 * Binds the views and sets up both date pickers. It then loads the case either at once from
	 * the global list or through a background lookup, which afterRun completes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_construct_report);
		
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		constructBlockOpen = (LinearLayout) findViewById(R.id.constructBlockOpen);
		constructBlockCameraAdd = (LinearLayout) findViewById(R.id.constructBlockCameraAdd);
		constructBlockOpenKnd = (LinearLayout) findViewById(R.id.constructBlockOpenKnd);
		constructReportBlockImg12 = (LinearLayout) findViewById(R.id.constructReportBlockImg12);
		constructBlockPause = (LinearLayout) findViewById(R.id.constructBlockPause);
		constructBlockResume = (LinearLayout) findViewById(R.id.constructBlockResume);
		
		constructReportBack = (Button) findViewById(R.id.constructReportBack);
		constructReportSend = (Button) findViewById(R.id.constructReportSend);
		constructApplyAgent = (TextView) findViewById(R.id.constructApplyAgent);
		constructAddmitNumber = (TextView) findViewById(R.id.constructAddmitNumber);
		constructApplyNumber = (TextView) findViewById(R.id.constructApplyNumber);
		constructWorkName = (TextView) findViewById(R.id.constructWorkName);
		constructDigDay = (TextView) findViewById(R.id.constructDigDay);
		constructDigTime = (TextView) findViewById(R.id.constructDigTime);
		constructDigLocation = (TextView) findViewById(R.id.constructDigLocation);
		constructPauseDate = (TextView) findViewById(R.id.constructPauseDate);
		constructResumeDate = (TextView) findViewById(R.id.constructResumeDate);
		constructBlockOpenDesc = (TextView) findViewById(R.id.constructBlockOpenDesc);
		constructPhotoDsc = (TextView) findViewById(R.id.constructPhotoDsc);
		constructReportImg11 = (ImageView) findViewById(R.id.constructReportImg11);
		constructReportImg12 = (ImageView) findViewById(R.id.constructReportImg12);
		
		constructBlockOpenCB = (CheckBox) findViewById(R.id.constructBlockOpenCB);
        constructBlockPauseCB = (CheckBox) findViewById(R.id.constructBlockPauseCB);
        constructBlockResumeCB = (CheckBox) findViewById(R.id.constructBlockResumeCB);
        constructSmoothOpenCB = (CheckBox) findViewById(R.id.constructSmoothOpenCB);
        constructHoleOpenCB = (CheckBox) findViewById(R.id.constructHoleOpenCB);
		
		constructCameraAdd = (LinearLayout) findViewById(R.id.constructCameraAdd);
		constructCameraLV = (ListView) findViewById(R.id.constructCameraLV);
		recordNoData = (TextView) findViewById(R.id.recordNoData);
		
		constructReportImg11TextView = (TextView) findViewById(R.id.constructReportImg11TextView);
		// constructAddress is the inner EditText of a ClearableEditText, so the clear feature and
		// this field share one widget.
		constructAddress = ((ClearableEditText)findViewById(R.id.constructAddress)).getEditText();
		constructDispatchNumber = (TextView) findViewById(R.id.constructDispatchNumber); //通知單編號
		
		c = Calendar.getInstance();
		constructRecoverDialog = new DatePickerDialog(this, new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            	// Shows the year minus 1911, then the month (the picker's month is zero-based,
            	// hence the +1), then the day, joined by slashes. run strips the slashes before
            	// sending.
            	constructResumeDate.setText((year-1911) + "/" + 
            			TimeFormat.checkDigit(monthOfYear + 1) + "/" +
            			TimeFormat.checkDigit(dayOfMonth));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		constructPauseDialog = new DatePickerDialog(this, new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            	// Same format as the resume date, written into the pause date view.
            	constructPauseDate.setText((year-1911) + "/" + 
            			TimeFormat.checkDigit(monthOfYear + 1) + "/" +
            			TimeFormat.checkDigit(dayOfMonth));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		constructReportBack.setOnClickListener(this);
		constructReportSend.setOnClickListener(this);
		constructResumeDate.setOnClickListener(this);
		constructPauseDate.setOnClickListener(this);
		constructReportImg11.setOnClickListener(this);
		constructReportImg12.setOnClickListener(this);
		constructBlockOpenCB.setOnCheckedChangeListener(this);
		constructBlockPauseCB.setOnCheckedChangeListener(this);
		constructBlockResumeCB.setOnCheckedChangeListener(this);
		// The two work-kind boxes use click rather than checked-change listeners, so onClick keeps
		// them exclusive. Tapping the box that is already checked leaves it checked.
		constructSmoothOpenCB.setOnClickListener(this);
		constructHoleOpenCB.setOnClickListener(this);
		
		constructAddress.setOnClickListener(this);   //挖掘地點旁加註
		
		// TYPE_NULL keeps the soft keyboard closed, so tapping these views acts as a picker: the
		// address opens the popup and the dates open the date dialogs.
		constructAddress.setInputType(InputType.TYPE_NULL);
		constructResumeDate.setInputType(InputType.TYPE_NULL);
		constructPauseDate.setInputType(InputType.TYPE_NULL);
		
		constructCameraAdd.setOnClickListener(this);
		result = getIntent().getStringExtra("ScanResult");
		
		fromlist = getIntent().getIntExtra("fromlist",999);
		// The list path reads data synchronously, so no progress dialog is needed there.
		if (fromlist == 0) {
			list = GlobalVar.getInstance().getApplyList();
			id = getIntent().getIntExtra("itemId", 0);
			UPD_KND = getIntent().getStringExtra("UPD_KND");
			initAuto();
		} else {
			dialog = ProgressDialog.show(ConstructReportActivity.this,
					"資料讀取中", "請稍候...");
			// wantSend is still false at this point, so run performs the QR lookup and afterRun
			// fills the fields.
			new ThreadWork(this).excute();
		}
		// Both dates start empty and unclickable until the pause or resume box is checked.
		setDateFalse();
		// Restores the capture target if the activity was recreated while the camera was open, so
		// onActivityResult can still find the file. picKind is restored only together with
		// tmpFile.
		if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
			tmpFile = new File(savedInstanceState.getString("tmpFile"));
			picKind = savedInstanceState.getInt("picKind");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves state only after a capture has started, which is the only time tmpFile is set.
		if (tmpFile != null) {
			outState.putString("tmpFile", tmpFile.getPath());
			outState.putInt("picKind", picKind);
		}
	}
		
	/**
	 * Fills the header fields from row id of the shared list. Fields holding several values joined
	 * by ';' are shown one value per line through combineData(String).
	 */
	private void initAuto() {

		digno = (String)list.get(id).get("DIGNO");
		app_no = (String)list.get(id).get("APP_NO");
		constructApplyAgent.setText(combineData((String)list.get(id).get("APPUNIT_NAME")));
        constructAddmitNumber.setText(digno);
        constructApplyNumber.setText(combineData((String)list.get(id).get("APP_NO")));
        constructWorkName.setText(combineData((String)list.get(id).get("APP_PRJNAME")));
        constructDigDay.setText(TimeFormat.dateFormatToDay((String)list.get(id).get("PRJ_S_DATE")) 
        		+ " ~ " + TimeFormat.dateFormatToDay((String)list.get(id).get("PRJ_E_DATE")));
        constructDispatchNumber.setText((String)list.get(id).get("DISPATCH_NO"));
        // When APP_TIME1 is empty, the dig time view is left as the layout set it.
        if(!((String)list.get(id).get("APP_TIME1")).equals("")){
        	constructDigTime.setText((String)list.get(id).get("APP_TIME1") + " ~ " + (String)list.get(id).get("APP_TIME2"));
        }
 	
        // Runs before the address parsing so the popup exists even if the address text turns out
        // to be "無".
        showBlock();
        
        if (!((String) list.get(id).get("address")).equals("")) {
        	   
           String[] address = ((String) list.get(id).get("address")).split(";");
           // The limit keeps trailing empty parts, so "3;;" split with a limit of 3 gives
           // {"3","",""}. A string with fewer ';' parts than address leaves the missing entries
           // empty.
           String[] lenth = ((String) list.get(id).get("A_LONG")).split(";", address.length);
    	   String[] wide = ((String) list.get(id).get("A_WIDE")).split(";", address.length);
    	   String[] depth = ((String) list.get(id).get("A_DEPTH")).split(";", address.length);
    	   String[] area = ((String) list.get(id).get("AREA")).split(";", address.length);
    	   
    	   // Each row holds address, length, width, depth and area, in that order. Any size cell
    	   // may carry several comma-separated values, which getMultiArea expands into lines.
    	   String[][] addressAndSize = new String[address.length][5];
    	   for (int i = 0; i < address.length; i++) {
    		   
    		   addressAndSize[i][0] = address[i];
    		   addressAndSize[i][1] = i < lenth.length ? lenth[i] : "";
    		   addressAndSize[i][2] = i < wide.length ? wide[i] : "";
    		   addressAndSize[i][3] = i < depth.length ? depth[i] : "";
    		   addressAndSize[i][4] = i < area.length ? area[i] : "";
    	   }
    	   constructDigLocation.setText(combineData(addressAndSize));
        } else {
           constructDigLocation.setText("無");   
        }
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent = null;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		
		case R.id.constructCameraAdd:
			
			intent = new Intent(this, OriQrcodeActivity.class);
		    startActivityForResult(intent, fromQRcode);
			
			break;
		case R.id.constructHoleOpenCB:
			// Example: tapping the hole box while the smooth box is checked leaves hole checked
			// and smooth cleared.
			constructHoleOpenCB.setChecked(true);
			constructSmoothOpenCB.setChecked(false);
			
			break;
		case R.id.constructPauseDate:
			
			constructPauseDialog.show();
			
			break;
		case R.id.constructReportBack:
			
			// Asks for confirmation before leaving unsent. Only the positive button navigates
			// back; the negative one just closes the dialog.
			new AlertDialog.Builder(this).setTitle("通報單尚未傳送").setMessage("填寫的通報單資料尚未傳送至後端伺服主機， 你確定不傳送直接離開?").setCancelable(false)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					onBackPressed();
					ConstructReportActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
 
				}
			}).show();
			
			break;
		case R.id.constructReportSend:
			
			// The flag must be set before the check, because constructReportCheck starts the
			// ThreadWork and run reads the flag.
			wantSend = true;
			constructReportCheck();
			
			break;
		case R.id.constructResumeDate:
			
			constructRecoverDialog.show();  //復工日期

			break;
		case R.id.constructSmoothOpenCB:
			constructSmoothOpenCB.setChecked(true);
			constructHoleOpenCB.setChecked(false);
			
			break;
		}
		
		if (v == constructAddress) {  //挖掘地點旁加註
		   imm.hideSoftInputFromWindow(v.getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS); //隱藏小鍵盤
	       // Resets the input type so that later taps still do not bring up the keyboard.
	       constructAddress.setInputType(InputType.TYPE_NULL);
		   // reasonAction stays null until showBlock has converted an address list, and in that
		   // case the tap does nothing.
		   if (reasonAction != null) {
			   reasonAction.show(constructAddress);
		   }
		} 
		
		if(v == constructReportImg11){
			takingPic(1);
		}else if(v == constructReportImg12){
			takingPic(2);
		}	
	}
	
	/**
	 * Rebuilds a new adapter from cameraList on every call. Only the cameraID column gets data;
	 * the delete icon is wired up in CameraAdaptor.getView.
	 */
	private void refreshCamera(){
		
		final String[] from =  { "cameraID" , "careraDel"} ;// 顯示的資料
		final int[] to = { R.id.cameraID , R.id.careraDel } ;// 資料要放的layout

		List<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		try {
		   if(cameraList != null && cameraList.size() > 0){
          	  int cameraListSize = cameraList.size();
          	  for (int i = 0; i < cameraListSize; i++) {
				  HashMap<String, String> data1 = new HashMap<String, String>();
				  data1.put(from[0], cameraList.get(i));
				  data.add(data1);
     		  }
			
			  cameraAdapter = new CameraAdaptor(this, data, R.layout.list_camera_id, from, to);
			  constructCameraLV.setAdapter(cameraAdapter);
			  cameraAdapter.notifyDataSetChanged();
			  
			  // Gives the ListView a height of one 36dp row per ID so every row shows. Example: 3
			  // IDs give 108dp, converted to pixels.
			  if (cameraListSize >= 1) {
			      ViewGroup.LayoutParams params = constructCameraLV
			    		  .getLayoutParams();
			      params.height = Math.round(cameraList.size() * ShareTool
					      .convertDpToPixel(36.0F, this));
           
			     constructCameraLV.setLayoutParams(params);
			  }
           }else{
		           // When the list is empty, the empty view is attached and the earlier height
		           // setting is left as it was.
		           constructCameraLV.setEmptyView(recordNoData);  
		   }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}		
	}	
	
	@Override
	protected void onResume() {
		
		super.onResume();
		File approot = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
                getPackageName() + "/" +digno+"/openReport");
	
		if (!approot.exists()) {
			   approot.mkdirs();
		}
		refreshCamera();
	
	}
	
	/**
	 * The file name comes from the slot number, so a retake replaces the earlier photo in the same
	 * slot. The chooser is started with request code 0, which onActivityResult handles as fromPic.
	 */
	private void takingPic(int num) {
		picKind = num;
		final File folderRoot = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
                getPackageName() + "/" +digno+"/openReport");
		   			
		tmpFile = new File(folderRoot.getPath() + "/"+ num + ".jpg");	
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority is the package name plus ".provider", and the camera app is granted
			// read access to the URI.
			outputFileUri = FileProvider.getUriForFile(this,
			           getApplicationContext().getPackageName() + ".provider", tmpFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
	        outputFileUri = Uri.fromFile(tmpFile);
		}
	    intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG , "requestCode = "+requestCode+" ::resultCode = "+resultCode);
		switch (requestCode) {

		 case fromPic: {
            if (resultCode == Activity.RESULT_OK) {
                
                try {
                	
                	// Decodes a downsampled bitmap with 600 by 600 as the target size, rotates it
                	// by the file's orientation and stamps the current time on it as text.
                	Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), 600, 600);
            		bmp = ImageFormat.setTextToBmp(ImageFormat.applyOrientation(bmp , ImageFormat.resolveBitmapOrientation(tmpFile)), 
            				TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
                
                    OutputStream stream = new FileOutputStream(tmpFile.getPath().toString());
    	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	            // Writes the stamped JPEG at quality 100 back over tmpFile. addPicture then
    	            // reads that file again.
    	            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    	            stream.write(bytes.toByteArray());
    	            stream.flush();
				    stream.close();

                    addPicture();
                      
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e(TAG, " ~onActivityResult~ fromPic err " +e1.toString() );
                }

            }
	     } break;
		 case fromQRcode: {	
    		
    		if (resultCode == Activity.RESULT_OK) { 
    			try {
    				Log.e(TAG, "fromQRcode in ");
    				String cameraID = data.getStringExtra("QR_Num");
    				// Each successful scan appends one ID. Scanning the same code twice lists it
    				// twice.
    				cameraList.add(cameraID);
    				refreshCamera();
    				
     			}catch(Exception e1){
     				e1.printStackTrace();
     				Log.e(TAG, " ~onActivityResult~ fromQRcode err " + e1.toString() );
         		}
            }
		 } break;
		}
   }
	
	/**
	 * Decodes the whole processed file and stores its JPEG bytes under the key for picKind,
	 * replacing any earlier photo in that slot.
	 */
	private void addPicture() {	
		
		Bitmap bitmap = BitmapFactory.decodeFile(tmpFile.getPath());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		bean.put("ImgbyteArray_"+picKind, byteArray);		
		
        refreshPic();
	}
	
	private void refreshPic() {
		
	    // Slot 1 shows in the first image view and any other value in the second. The image then
	    // wraps its content and gets a border.
	    ImageView img = (picKind == 1) ? constructReportImg11 : constructReportImg12;
		ImageLoader imgLoader = new ImageLoader(getApplicationContext());
		imgLoader.DisplayImage(tmpFile.toString(), R.drawable.photoloading, img);
		ViewGroup.LayoutParams params = img.getLayoutParams();

		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

		img.setLayoutParams(params);
		img.setBackgroundResource(R.drawable.imageborder);
	}
	
	/**
	 * Checks the form in order: work kind (not needed for CLOSE), exactly one status, and a date
	 * for pause or resume. The photo rule and then the address rule can still turn isSend off.
	 * Only if everything passes does it start the upload thread.
	 */
	private void constructReportCheck() {

		boolean isSend = false;

		boolean CloseUpd = (UPD_KND.equals("CLOSE")) ? true : false;
        
		if (!constructSmoothOpenCB.isChecked() && !constructHoleOpenCB.isChecked() && !CloseUpd) {
			ShareTool.alertMessage(this, "資料驗證錯誤", "通報類別必須選擇");
		} else if (!constructBlockOpenCB.isChecked()
				&& !constructBlockPauseCB.isChecked()
				&& !constructBlockResumeCB.isChecked()) {
			ShareTool.alertMessage(this, "資料驗證錯誤", "通報事項(案件狀態)必須選擇");
		} else if (constructBlockOpenCB.isChecked()) {
			isSend = true;
		} else if (constructBlockPauseCB.isChecked()) {
			if (!textViewIsEmpty(constructPauseDate)) {
				isSend = true;
			} else {
				ShareTool.alertMessage(this, "資料驗證錯誤", "選擇[停工通報]時必須選擇日期");
			}
		} else if(constructBlockResumeCB.isChecked()){
			if (!textViewIsEmpty(constructResumeDate)) {
				isSend = true;
			} else {
				ShareTool.alertMessage(this, "資料驗證錯誤", "選擇[復工通報]時必須選擇日期");
			}
		}

		// The photo rule runs even after an earlier alert, so two alerts may appear. Example: open
		// checked but photo 2 missing gives the photo alert and no send.
		if(CloseUpd){
			if (bean.get("ImgbyteArray_1") == null) {
				ShareTool.alertMessage(this, "資料驗證錯誤", "[現地照片]必須上傳");
				isSend = false;
			}
			
		}else{
			if (bean.get("ImgbyteArray_1") == null || bean.get("ImgbyteArray_2") == null) {
				ShareTool.alertMessage(this, "資料驗證錯誤", "[告示牌照片]及[交維照片]皆必須上傳");
				isSend = false;
			}
		}
		
		// 查看挖掘地點是否有選擇
        if (isSend) {
			if (addrSave_NUM == null || "".equals(addrSave_NUM)) {
				isSend = false;
				ShareTool.alertMessage(this, "資料驗證錯誤", "挖掘地點必須選擇");
			}
		}
		if (isSend) {
			dialog = ProgressDialog.show(ConstructReportActivity.this,
					"資料傳送中", "請稍候...");
			new ThreadWork(ConstructReportActivity.this).excute();
		}
	}
	
	@Override
	public void run() {
		if (wantSend) {
			 String ip=getResources().getString(R.string.IPgis);
		     String url = ip+"/tccgraAppWebServices/uploadConstructReport2.aspx";
		    try {
		    	SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
			    conn = new HttpPostUtil(url);
			    
			    // Current time in epoch milliseconds.
			    conn.addTextParameter("date", "" + new Date().getTime());
			    conn.addTextParameter("PSN_NO",settings.getString("userId_preference", ""));
				conn.addTextParameter("DIGNO",constructAddmitNumber.getText().toString()) ;
				conn.addTextParameter("APPNO",constructApplyNumber.getText().toString());
				conn.addTextParameter("NOWTIME",TimeFormat.getTimeToDay());
				// Slashes are removed, so a shown value a/b/c is sent as abc. An empty date is
				// sent as "".
				conn.addTextParameter("SUSPEND_TIME",constructPauseDate.getText().toString().replace("/", ""));
				conn.addTextParameter("RECOVER_TIME",constructResumeDate.getText().toString().replace("/", ""));
				conn.addTextParameter("DATE_SIGN",TimeFormat.getTime()); 
				conn.addTextParameter("NUM",addrSave_NUM); 
				conn.addTextParameter("APP_NO",app_no); 				
				
				conn.addTextParameter("UPD_KND",UPD_KND); 
				
				conn.addTextParameter("CENTER_COORDS_X",GlobalVar.getInstance().getLngNow()); 
				conn.addTextParameter("CENTER_COORDS_Y",GlobalVar.getInstance().getLatNow());
				
				// FIRST is "1" when the row's STATUS is "1" and "0" when it is "3". For any other
				// status, FIRST is not added at all.
				if (constructBlockOpenCB.isChecked()) {
				    conn.addTextParameter("OPEN_TIME",TimeFormat.getTimeToDay()); //開工時間
				    if (((String)list.get(id).get("STATUS")).equals("1")) {
				    	 conn.addTextParameter("FIRST","1");
				    } else if (((String)list.get(id).get("STATUS")).equals("3")) {
				    	 conn.addTextParameter("FIRST","0");
				    }
				} else {
				    conn.addTextParameter("OPEN_TIME","");
				    conn.addTextParameter("FIRST","");
				}
				
				// 1 means smooth and 0 means hole. On the CLOSE form neither box is shown, so
				// KIND_WORK is not sent.
				if (constructSmoothOpenCB.isChecked()) { //施工類別
			        conn.addTextParameter("KIND_WORK","1"); 
			    } else if (constructHoleOpenCB.isChecked()) {
			        conn.addTextParameter("KIND_WORK","0");
			    }
				
				String VIDEO_ID = "";
				boolean cal_first = true;
				
				if(cameraList != null && cameraList.size() > 0){
				   // Joins the IDs with commas only between entries. Example: A and B give "A,B";
				   // an empty list gives "".
				   for (int i = 0; i < cameraList.size(); i++) {
					   
					   if(cal_first){
						  cal_first = false;
					   }else{
						  VIDEO_ID += ",";   
					   }
				      VIDEO_ID += cameraList.get(i);		
				   }
			    }
		        conn.addTextParameter("VIDEO_ID",VIDEO_ID);
				
			    // Photo parts and their Y flags are added only for slots that hold bytes.
			    if(bean.get("ImgbyteArray_1") != null){
				   conn.addTextParameter("PHOTO1","Y");  //[現地照片]
			       conn.addFileParameter("ImgbyteArray_1",(byte[]) bean.get("ImgbyteArray_1") );
			    }
				if(bean.get("ImgbyteArray_2") != null){
				   conn.addTextParameter("PHOTO2","Y");  //[交維照片]
				   conn.addFileParameter("ImgbyteArray_2",(byte[]) bean.get("ImgbyteArray_2"));
			    }
						
			    // Recorded before the send so that a deferred upload through setBean keeps the
			    // same values.
			    saveBean.put("from_1", constructAddmitNumber.getText().toString());
			    saveBean.put("from_2", TimeFormat.getTime());
				saveBean.put("from_3", (list.get(id).get("address") == null) ? "" : list.get(id).get("address").toString());
				
				resultString = conn.send();
				// Only reached when send returns, so jsonObject is set only on a completed
				// exchange.
				jsonObject = JsonTool.toJsonObject(new ByteArrayInputStream(resultString.getBytes()));
			    
			    //reLoad List
			    if (fromlist == 0) {
			    // Refreshes the shared apply list after the send. Reload failures are only logged,
			    // so they cannot turn a completed upload into a failure.
			    try {
			    String reloadURL = GlobalVar.getInstance().getApplyURL();
			    unitJsonObject = JsonTool.toJsonObject(TransportFactory
							.getInstance().transport(reloadURL));
				GlobalVar.getInstance().setApplyList(JsonTool.convertJSONArrayToList(unitJsonObject.getJSONArray("list"), 0));
			    } catch (Exception reloadEx) {
			    	Log.e(TAG, "reload-ex::" + reloadEx.toString());
			    }
			    }
				
		    } catch (Exception e) {
		    	Log.e(TAG, "run-ex::"+e.toString());
		    	resultString = "";
			    e.printStackTrace();
		    }
		} else {
			// --- QRCode 結果驗證用 ---
			 String ip=getResources().getString(R.string.IPgis);
		     String url = ip+"/tccgraAppWebServices/getApplyDataList2.aspx?";
			try {
			     // The lookup uses choice=3, the unit id, blank filters and the scanned string. If
			     // it fails, qrJsonObject stays null and afterRun's catch shows the read-failure
			     // alert.
			     url += "choice=3";
				 url += "&unitId=" + GlobalVar.getInstance().getUnitId();
				 url += "&digno=";
				 url += "&address=";
				 url += "&sdate=";
				 url += "&edate=";
				 url += "&lat=";
				 url += "&lon=";
				 url += "&qrdigno="+result;
			    qrJsonObject = JsonTool.toJsonObject(TransportFactory
						.getInstance().transport(url));
			} catch (Exception e) {
				resultString = "";
			    Log.e(TAG, "run-ex2::"+e.toString());
			}
		}
	}
	
	@Override
	public void afterRun() {
		if (wantSend) {
			try {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// ---- 回傳結果之判斷 ---- 
				if (resultString.equals("") || !jsonObject.getString("result").equals("1")) {
					reUploadDialog(); //沒成功先詢問是否要補傳
				} else { 
					// Updates STATUS on the in-memory row before the success dialog appears.
					putStatus(); //更改列表顯示--工程列表的狀態
		        	new AlertDialog.Builder(ConstructReportActivity.this).setTitle("傳送成功").setMessage("施工通報紀錄表已成功傳送").setCancelable(false)
					.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
							
							ConstructReportActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						}
				    }).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			wantSend = false;
		} else {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
            try {
            	// A count of 0 means the code does not belong to the user's unit, and the user is
            	// sent back.
            	int count = Integer.parseInt(qrJsonObject.get("count").toString());
            	if (count != 0) {
            		// Replaces list with the lookup rows. Later calls that use list.get(id) then
            		// read these rows.
            		list = JsonTool.convertJSONArrayToList(qrJsonObject.getJSONArray("list"), 0);
            		
            		// Takes the sizes from every returned row as they are, unlike initAuto, which
            		// splits one row's ';' fields.
            		String[][] addressAndSize = new String[list.size()][5];
            		for (int i = 0; i < list.size(); i++) {
            			addressAndSize[i][0] = list.get(i).get("address").toString();
            			addressAndSize[i][1] = list.get(i).get("A_LONG").toString();
            			addressAndSize[i][2] = list.get(i).get("A_WIDE").toString();
            			addressAndSize[i][3] = list.get(i).get("A_DEPTH").toString();
            			addressAndSize[i][4] = list.get(i).get("AREA").toString();
            		}
            		constructApplyAgent.setText(GlobalVar.getInstance().getUnitName());
            		digno = (String)list.get(0).get("DIGNO");
            		app_no = (String)list.get(0).get("APP_NO");
            		// Creates the photo folder now that digno is known from the lookup.
            		new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/" + digno + "/openReport").mkdirs();
            		constructAddmitNumber.setText((String)list.get(0).get("DIGNO"));
            	
            		// For a scanned string starting with "U", joins the project names of all rows;
            		// otherwise it uses the first row's name.
            		constructWorkName.setText(combineData(result,"APP_PRJNAME"));
            		constructDigDay.setText(TimeFormat.dateFormatToDay((String)list.get(0).get("PRJ_S_DATE")) 
            				+ " ~ " + TimeFormat.dateFormatToDay((String)list.get(0).get("PRJ_E_DATE")));
            		constructApplyNumber.setText((String)list.get(0).get("APP_NO"));
            		constructDispatchNumber.setText((String)list.get(0).get("DISPATCH_NO"));
            		if(!((String)list.get(id).get("APP_TIME1")).equals("")){
                    	constructDigTime.setText((String)list.get(id).get("APP_TIME1") + " ~ " + (String)list.get(id).get("APP_TIME2"));
                    }
             	    if (!((String)list.get(0).get("address")).equals("")) {
            		    constructDigLocation.setText(combineData(addressAndSize));
            	    } else {
            		    constructDigLocation.setText("無");   
            	    }
             	   
             	    showBlock();
             	   
            	} else {
            		new AlertDialog.Builder(ConstructReportActivity.this).setTitle("QRcode驗證")
            		.setMessage("你拍攝的QRcode並非貴單位所使用， 請使用貴單位擁有的挖掘道路許可證書").setCancelable(false)
    				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {

    								onBackPressed();
    								ConstructReportActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    							}
            		}).show();
          	    }
			} catch (Exception e) {
                e.printStackTrace();
                Log.e("bg", "run-ex::" + e.toString());
                ShareTool.alertMessage(ConstructReportActivity.this, "資料讀取失敗", "尚未連接網路或後端伺服主機忙碌中，請稍後再試");
			}
		}
	}
	
	private void reUploadDialog() { //上傳失敗的alerDialog
		
		String tittle = "通報單傳送失敗";
		String content_T = "尚未連接網路或後端伺服主機忙碌中，目前無法傳送";
		new AlertDialog.Builder(this).setTitle(tittle).setMessage(content_T).setCancelable(false)
		    .setPositiveButton("再試一次", new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // -- 重新定義給伺服主機的東西， 只是回傳結果的 resultString 不同--
		        ConstructReportActivity.this.dialog = ProgressDialog.show(ConstructReportActivity.this, "資料傳送中", "請稍候...");
		        wantSend = true;
			    new ThreadWork(ConstructReportActivity.this).excute();
			}
		}).setCancelable(false)
		.setNegativeButton("稍後補傳", new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//-------- Set HashMap Bean --------
		    	setBean();

				showCompliteDialog();

			}
		}).show();
	}

	/**
	 * Stores the prepared request and saveBean as RECORDS_TYPE[0] under a key such as
	 * reUpload_<type>_<uploadTime>, through GlobalVar.writeFiles with "UPD".
	 */
	private void setBean() {
		
		HashMap<String, Object> uploadBean = GlobalVar.setBean(this, conn, saveBean, GlobalVar.RECORDS_TYPE[0]);
		String key = "reUpload_" + uploadBean.get("records_type").toString() + "_" + uploadBean.get("uploadTime").toString();
		GlobalVar.writeFiles(this, key, uploadBean, "UPD");
	}

	private void showCompliteDialog() {
		
		// Title and message come from string resources. The only button goes back.
		String tittle = getResources().getString(R.string.upload_complite_tittle);
		String content_T = getResources().getString(R.string.upload_complite_content);
        new AlertDialog.Builder(this).setTitle(tittle).setMessage(content_T).setCancelable(false)
		    .setNegativeButton("確定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
						
						ConstructReportActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
				}).show();
	}
	
	/**
	 * Status changes: "1" and "2" become "3". "3" becomes "2" when pause is checked and stays "3"
	 * when open is checked. Resume on "3", and any other status, leaves the value unchanged.
	 */
	private void putStatus() {
		
		// --- 修改舊值 ---
		
		if (((String) list.get(id).get("STATUS")).equals("1")) {
			list.get(id).put("STATUS", "3");
		} else if (((String) list.get(id).get("STATUS")).equals("2")) {
			list.get(id).put("STATUS", "3");
		} else if (((String) list.get(id).get("STATUS")).equals("3")) {
			if (constructBlockPauseCB.isChecked()) {
				list.get(id).put("STATUS", "2");
			} else if (constructBlockOpenCB.isChecked()) {
				list.get(id).put("STATUS", "3");
			}
		}
	}
	
	private void showBlock() {
		
		String ADDR_LIST_TYPE = "ADDR_LIST";
		constructBlockOpen.setVisibility(View.VISIBLE);
		if(UPD_KND.equals("CLOSE")){
		   constructBlockOpenDesc.setText("退場通報"); 	
		   constructPhotoDsc.setText("現地照片"); 
		   ADDR_LIST_TYPE = "OPEN_ADDR_LIST";
		}else{
		   constructBlockCameraAdd.setVisibility(View.VISIBLE); 	
		   constructBlockOpenKnd.setVisibility(View.VISIBLE); //開工種類
		   constructReportBlockImg12.setVisibility(View.VISIBLE); //照片12
		   constructReportImg11TextView.setVisibility(View.VISIBLE);
		}

		try {
			addrList = JsonTool.convertJSONArrayToList((JSONArray) list.get(id).get(ADDR_LIST_TYPE), 0);
			if (addrList != null) {
				putReason();
			}
		} catch (Exception EE) {
			Log.e("~Exception~~", "addrList EE" + EE.toString());
		}
		
	}

	/**
	 * Builds numbered entries of the form "n.address\nsizes", separated by newlines, and colours
	 * each size part gray.
	 */
	private SpannableStringBuilder combineData(String[][] address ){
		
		String showAdd = "";
		int[] sizeOfg = new int[address.length];
    	int[] sizeOfb = new int[address.length];
		int index = 1;
		
		for (int i = 0; i < address.length; i++) {
    	    String blackText = index + "." + address[i][0];
    	    String grayText = getMultiArea(address[i]);
    	    sizeOfb[i] = blackText.length();
    	    sizeOfg[i] = grayText.length();
    	    showAdd += blackText + "\n" + grayText;
    	    if (i != address.length -1) {
    	    	showAdd += "\n";
    	    }
    	    index++;
        }
		SpannableStringBuilder style2 = new SpannableStringBuilder(showAdd);
		int start = 0;
        for (int i = 0; i < address.length; i++) {
        	// start adds the previous lengths plus one per finished entry, and i adds the newline
        	// before each black text. Example: entries of lengths B0, G0, B1, G1 give spans [B0,
        	// B0+G0+1) and [B0+G0+B1+2, B0+G0+B1+G1+3). Each span covers the newline and the size
        	// text.
        	start += sizeOfb[i];
        	int end = sizeOfg[i];
        	style2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.graytext)), start + i,
        			start + end + i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    	    start += end + 1;
        }
        
        return style2;
	}
	
	/**
	 * Turns ';'-separated values into lines. Example: "A;B" gives "A\nB". Trailing empty parts are
	 * dropped by split, and "" gives "".
	 */
	public String combineData(String value) {
		String result = "";
		String[] array = value.split(";");
		if (array != null && array.length > 0) {
			int p = array.length;
			for (int i = 0; i < p; i++) {
				if (i == array.length - 1) {
					result += array[i];
				} else {
					result += array[i] + "\n";
				}
			}
		}
		return result;
	}

	/**
	 * For a code starting with "U", appends each row's value unless it is already a substring of
	 * the result. Example: "AB" followed by "B" stays "AB". Otherwise it returns row 0's value.
	 */
	public String combineData(String digno , String key) {
		String result = "";
		if (digno.startsWith("U")) {
			if (list != null && list.size() > 0) {
				int p = list.size();
				for (int i = 0; i < p; i++) {
					String value = list.get(i).get(key).toString();
					if (!result.contains(value)) {
						result += value;
					}
				}
			}
		} else {
			result = list.get(0).get(key).toString();
		}
		return result;
	}
	
	/**
	 * Produces one line per comma-separated length entry, with width, depth and area taken at the
	 * same index. An empty part shows "無".
	 */
	private String getMultiArea(String[] address) {
	
		String result = "";
		String[] aLong = address[1].split(",");
	    String[] aWide = address[2].split(",");
		String[] aDepth = address[3].split(",");
		String[] aArea = address[4].split(",");
	    
	    for (int i = 0; i < aLong.length; i++) {
	    	result +=  "   長 : " + ((aLong[i].equals("")) ? "無" : aLong[i]) + "; " +
	        		 "寬 : " + ((aWide[i].equals("")) ? "無" : aWide[i]) + "; " +
	                 "深 : " + ((aDepth[i].equals("")) ? "無" : aDepth[i]) + "; " +
	    	         "面積 : " + ((aArea[i].equals("")) ? "無" : aArea[i]);    
	        if (i != aLong.length -1) {
	      	   result += "\n";
	        }
	    }
				
	    return result;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		 if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	            View v = getCurrentFocus();
	            if (isShouldHideInput(v, ev)) {

	                hideSoftInput(v.getWindowToken());
	            }
		 }
	     return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideInput(View v, MotionEvent event) {
		 // Compares the touch point with the view's bounds in the window, using strict
		 // comparisons, so a touch exactly on the edge counts as outside.
		 if (v != null && (v instanceof EditText)) {
			 int[] l = { 0, 0 };
	         v.getLocationInWindow(l);
	         int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
	                    + v.getWidth();
	         if (event.getX() > left && event.getX() < right
	                    && event.getY() > top && event.getY() < bottom) {
	                // 點擊EditText的事件，忽略它。
	                return false;
	         } else {
	                return true;
	         }
		 }
		 // 如果焦點不是EditText則忽略
	     return false;
	}

	private void hideSoftInput(IBinder token) {
	     if (token != null) {
	         InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	         im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	     }
	}
	
	/**
	 * Inflates a new row for every position, without reusing views. Each row's delete icon removes
	 * that index from both lists and rebuilds the adapter.
	 */
	public class CameraAdaptor extends SimpleAdapter {

		private Context context;
		private List<? extends Map<String, ?>> data;
		private int resource, to[];
		private String from[];

		public CameraAdaptor(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {

			super(context, data, resource, from, to);

			this.context = context;
			this.data = data;
			this.resource = resource;
			this.to = to;
			this.from = from;
		}

		@Override
		public int getCount() {

			return super.getCount();
		}

		@Override
		public Object getItem(int position) {

			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The position itself serves as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Log.e(TAG, "~~getView~~");

			ViewHolder viewHolder = new ViewHolder();
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(resource, null);

			viewHolder.cameraID = (TextView) view.findViewById(to[0]);
			viewHolder.cameraID.setText(data.get(position).get(from[0])
					.toString());

			viewHolder.careraDel = (ImageView) view.findViewById(to[1]);

			viewHolder.careraDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the same index from both lists to keep them aligned. refreshCamera
					// then builds a new adapter from cameraList.
					cameraList.remove(position);
					data.remove(position);
					refreshCamera();
				}

			});

			return view;
		}

		/**
		 * Groups the row views. A new holder is made for every row and is never stored on the
		 * view.
		 */
		class ViewHolder {

			LinearLayout cameraLL;
			TextView cameraID;
			ImageView careraDel;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (isChecked) {
			setDateFalse();
			if (buttonView == constructBlockOpenCB) {
				constructBlockResumeCB.setChecked(!isChecked);
				constructBlockOpenCB.setChecked(isChecked);
				constructBlockPauseCB.setChecked(!isChecked);
	        } else if (buttonView == constructBlockPauseCB) {
	        	constructPauseDate.setClickable(true);
	        	constructBlockOpenCB.setChecked(!isChecked);
				constructBlockPauseCB.setChecked(isChecked);
				constructBlockResumeCB.setChecked(!isChecked);
	        } else if (buttonView == constructBlockResumeCB) {
	        	constructResumeDate.setClickable(true);
	        	constructBlockPauseCB.setChecked(!isChecked);
				constructBlockOpenCB.setChecked(!isChecked);
				constructBlockResumeCB.setChecked(isChecked);
	        } 
		} 
	}
	
	/**
	 * Empties both dates and makes them unclickable. onCheckedChanged then re-enables only the
	 * date that belongs to the chosen status.
	 */
	private void setDateFalse() {
		
	   constructResumeDate.setText("");
	   constructPauseDate.setText("");
	   constructPauseDate.setClickable(false);
	   constructResumeDate.setClickable(false);	
	}
		
	/**
	 * Builds the address popup with this activity as its listener. Item ids are list indices, so a
	 * chosen position maps straight into addrList.
	 */
	private void putReason() {  //挖掘地點選單
		reasonAction = new QuickAction(this, 1, 300 , 300 , "請挑選挖掘地點");
		addActionItem(reasonAction, addrList);
		reasonAction.setOnActionItemClickListener(this);
		
	}
	
	/**
	 * Adds one item per array entry, using the index as the item id.
	 */
	public void addActionItem(QuickAction quickAction,String[] array)
	{	
		for(int i=0;i < array.length; i++)
		{
			ActionItem item = new ActionItem(i,array[i]);
			quickAction.addActionItem(item);
		}
	}
	
	public void addActionItem(QuickAction quickAction,List<HashMap<String, Object>> list)
	{	
		// Labels each item with the row's ADDR value, using the row index as the item id.
		for(int i=0;i < list.size(); i++)
		{
			ActionItem item = new ActionItem(i,list.get(i).get("ADDR").toString());
			quickAction.addActionItem(item);
		}
	}
		
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if(source == reasonAction){
			reasonAction.setActionItemSelected(pos);
			constructAddress.setText(addrList.get(pos).get("ADDR").toString());
			addrSave_NUM = addrList.get(pos).get("NUM").toString();
		}
	}
	
	private boolean textViewIsEmpty(TextView etText) {
		
		// Text made only of whitespace also counts as empty.
		return etText.getText().toString().trim().length() == 0;
	}
	
}
