/*
 * Scans barcodes with the camera through ZBar and turns a scanned case link into a case number,
 * then opens a report or image-supply screen for it. onResume opens the camera, builds the scanner
 * and attaches a CameraPreview whose preview callback scans each frame; onPause releases the
 * camera and the beep player. With projectId 2, a case number already in GlobalVar's records opens
 * straight away; otherwise ThreadWork is started, run() fetches the case from the server and
 * afterRun() saves it as a new record and opens the matching screen. qrNum carries the case number
 * from the preview callback to run(), and jsonObject carries the reply to afterRun().
 */
package com.sellavel.tccgra.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.report.ConstructReportActivity;
import com.sellavel.tccgra.app.supplyimage.SupplyFolderActivity;
import com.sellavel.tccgra.app.supplyimage.SupplyUnityDetailActivity;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ThreadAdapter so that ThreadWork can call run() for the server request and afterRun()
 * for handling its reply.
 */
public class QrcodeActivity extends Activity implements ThreadAdapter {

	private Camera mCamera;
	private CameraPreview mPreview;//相機畫面
	private Handler autoFocusHandler;
	private Button qrBack;
	private ImageScanner scanner;
	/**
	 * Set once a case link has been handled; while it is true, releaseCamera leaves the preview
	 * view in the layout.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Gates the autofocus loop; cleared when the camera is released or a frame decodes, set again
	 * when preview restarts.
	 */
	private boolean previewing = true;
	private ProgressDialog prodig;
	/**
	 * Case number taken from the scanned link, read by run() to build the request and reset to ""
	 * in afterRun's finally block.
	 */
	private String qrNum;
	/**
	 * Set only for PRJTYPE "1"; its value becomes the suffix of the "pickindPicList" key built in
	 * afterRun.
	 */
	private int workType;
	private Map bean;
	private ImageView img;
	private String url,prjType = "";
	private JSONObject jsonObject;
	/**
	 * Default workType when the reply has no WORKTYPE, so the per-location key becomes
	 * "pickindPicList1".
	 */
	private static final int PIC_TYPE_ACWORK = 1;
	private static final int PIC_TYPE_REPAIR = 2;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		img = (ImageView) findViewById(R.id.qrImg);
		qrBack = (Button) findViewById(R.id.qrBack);
		qrBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onBackPressed();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}
	
	/**
	 * Any exception from Camera.open() is swallowed, so a camera that is busy or absent gives null
	 * and no other signal.
	 */
	public static Camera getCameraInstance(){
	    Camera c = null;
	    try {
	        c = Camera.open(); // attempt to get a Camera instance
	    }
	    catch (Exception e){
	        // Camera is not available (in use or does not exist)
	    }
	    return c; // returns null if camera is unavailable
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  // The camera is released first so other apps can use it; the player is released and nulled
	  // so initBeepSound builds a new one on the next resume.
	  releaseCamera();
	  if (mediaPlayer != null) {
		  mediaPlayer.release();
		  mediaPlayer = null;
	  }
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  // Initialize the scanner view
	  
	  try {
          // Scanner and preview are rebuilt only when there is no camera, which holds on first
          // resume and after every onPause has called releaseCamera.
          if (mCamera == null) {
              autoFocusHandler = new Handler();
              mCamera = getCameraInstance();
              previewing = true;

              /* Instance barcode scanner */
              int rotation = getWindowManager().getDefaultDisplay().getRotation();
              scanner = new ImageScanner();
              // ZBar density 3 in each direction makes the scanner use every third line, trading
              // detail for speed.
              scanner.setConfig(0, Config.X_DENSITY, 3);
              scanner.setConfig(0, Config.Y_DENSITY, 3);

              // The preview is handed the frame callback and the autofocus callback defined below
              // and added to the cameraView container.
              mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
              FrameLayout preview = (FrameLayout)findViewById(R.id.cameraView);
              preview.addView(mPreview);
          }
      } catch (Exception e) {
      }
	  
	  // The beep is enabled only when the ringer is in normal mode; vibration is turned on at
	  // every resume regardless.
	  playBeep = true;
      AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
          this.playBeep = false;
      }
      initBeepSound();
      vibrate = true;
	}
	
	/**
	 * Builds the player only once while the beep is enabled; if loading the raw beep resource
	 * fails the player is nulled, so later scans vibrate without sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The descriptor can be closed once setDataSource has taken the offset and length.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		// Rewinding to 0 lets the next start() replay the beep from the beginning.
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private static final float BEEP_VOLUME = 0.50f;
	
	/**
	 * Detaches the frame callback and the surface callback before release so no frames reach a
	 * released camera; the preview view is dropped only when no scan was handled.
	 */
	private void releaseCamera(){
        if (mCamera != null){
        	previewing = false;
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
            if(!barcodeScanned){
            	FrameLayout preview = (FrameLayout)findViewById(R.id.cameraView);
    			preview.removeView(mPreview);
    			mPreview = null;
            }
        }
    }
	
	
	/**
	 * Each focus completion, successful or not, schedules another attempt 1000 ms later, forming a
	 * loop.
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
    
    /**
     * The loop ends when previewing is false, because the next autoFocus call is then skipped.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };
	
	/**
	 * Each frame's bytes are given to ZBar as a Y800 greyscale image sized to the current preview
	 * size.
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns how many symbols it found; any nonzero count stops the preview
            // before the results are examined.
            int result = scanner.scanImage(barcode);
            
            // Frames are cut off first so that dialogs or new screens are not opened twice by
            // later frames.
            if (result != 0) {
            	previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                	// Only these symbol types are handled; any other type falls to the else
                	// branch, which restarts preview and autofocus.
                	if (sym.getType() == Symbol.CODE128 || sym.getType() == Symbol.QRCODE || sym.getType() == Symbol.CODABAR || sym.getType() == Symbol.DATABAR || sym.getType() == Symbol.DATABAR_EXP || sym.getType() == Symbol.ISBN10 ||sym.getType() == Symbol.ISBN13 ||sym.getType() == Symbol.I25) {
                		// Without a connection a modal network error is shown and its button goes
                		// back, whatever the barcode holds.
                		if(TransportFactory.getInstance().haveInternet(QrcodeActivity.this)){
                            // A symbol counts as a case link only when its text contains one of
                            // these two case-page prefixes.
                            if(sym.getData().contains("https://dig.taichung.gov.tw/tcdig/home/case_show.aspx?case_no=")||sym.getData().contains("https://tcroad.taichung.gov.tw/tcdig/home/case_show.aspx?case_no=")){
                            	playBeepSoundAndVibrate();
                            
                                // Takes everything after the last "case_no=": for
                                // "...case_show.aspx?case_no=AB123" the substring is
                                // "case_no=AB123" and the replace leaves "AB123".
                                qrNum = sym.getData().substring(sym.getData().lastIndexOf("case_no=")).replace("case_no=", "");
                                // projectId 1 goes straight to the report screen with the case
                                // number as "ScanResult".
                                if(getIntent().getIntExtra("projectId",0)==1){
    						    	Intent intent = new Intent(QrcodeActivity.this, ConstructReportActivity.class);
    						    	intent.putExtra("ScanResult", qrNum);
    								startActivity(intent);
    								finish();
    						    }else if(getIntent().getIntExtra("projectId",0)==2){
    						    	// projectId 2 first looks for a saved record whose DIGNO
    						    	// equals the case number.
    						    	boolean ifExist = false;
    						    	if(GlobalVar.getRecords().size() != 0){
    						    //比對本機存在資料
    						    	for(int i = 0; i < GlobalVar.getRecords().size(); i++){
    									Map bt = GlobalVar.getRecords().get(i);
    									if(qrNum.equals(bt.get("DIGNO").toString())){
    										ifExist = true;
    										
    										// PRJTYPE null or "0" opens the folder screen with
    										// record index, digno and appno; "1" opens the unit
    										// detail screen without appno; any other value alerts.
    										// Every branch breaks, so the first matching record
    										// decides.
    										if(GlobalVar.getRecords().get(i).get("PRJTYPE") == null || GlobalVar.getRecords().get(i).get("PRJTYPE").toString().equals("0")){
    											Intent intent = new Intent(QrcodeActivity.this, SupplyFolderActivity.class);
    											intent.putExtra("itemId", i);
    											intent.putExtra("digno", GlobalVar.getRecords().get(i).get("DIGNO").toString());
    											intent.putExtra("appno", GlobalVar.getRecords().get(i).get("APPNO").toString());
    											startActivity(intent);
    											finish();
    											break;
    										}else if (GlobalVar.getRecords().get(i).get("PRJTYPE").toString().equals("1")){
    											Intent intent = new Intent(QrcodeActivity.this, SupplyUnityDetailActivity.class);
    											intent.putExtra("itemId", i);
    											intent.putExtra("digno", GlobalVar.getRecords().get(i).get("DIGNO").toString());
    											startActivity(intent);
    											finish();
    											break;
    										}else{
    											ShareTool.alertMessage(QrcodeActivity.this, "案件類型錯誤", "無法辨識此案件的類型");
    											break;
    										}
    									}
    							    }
    						    }
    						    	// When no saved record matched, a progress dialog is shown and
    						    	// the server fetch starts; afterRun dismisses the dialog.
    						    	if(!ifExist){
    						    		prodig = ProgressDialog.show(QrcodeActivity.this,"案件處理中","請稍候...");
    								    new ThreadWork(QrcodeActivity.this).excute();	
    						    	}
    						    	
    						    }
                                // Marked for every projectId once a case link was accepted, which
                                // keeps the preview view attached on release.
                                barcodeScanned = true;
                            }else{
                                // Any other barcode still beeps, then shows a modal error whose
                                // only button goes back.
                                playBeepSoundAndVibrate();
                                AlertDialog.Builder dlg = new AlertDialog.Builder(QrcodeActivity.this);
                                dlg.setTitle("QRcode驗證錯誤")
                                .setMessage("你所掃描的QRcode並非挖掘道路許可證上的QRcode")
                                .setCancelable(false)
                                .setPositiveButton("知道了",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBackPressed();
                                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                    }
                                })
                                .show();
                            }
                        }else{
                            AlertDialog.Builder dlg = new AlertDialog.Builder(QrcodeActivity.this);
                            dlg.setTitle("網路驗證錯誤")
                            .setMessage("無法連接網路或後端數據庫沒有回應， 請稍候再試")
                            .setCancelable(false)
                            .setPositiveButton("知道了",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                }
                            })
                            .show();
                        }
                	}else{
                		// Unhandled symbol types resume scanning: frame callback, preview,
                		// previewing flag and autofocus loop are all restored.
                		barcodeScanned = false;
                		mCamera.setPreviewCallback(previewCb);
                        mCamera.startPreview();
                        previewing = true;
                        mCamera.autoFocus(autoFocusCB);
                	}
                }
            }
        }
    };
    
    /**
     * Beeps only when a player was prepared, vibrates for 400 ms when enabled, and swaps the scan
     * frame to the green capture image.
     */
    private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(400);
		}
		img.setImageResource(R.drawable.capturegreen);
	}
    
    @Override
	public void run() {
		// Builds the request from the IPgis string resource plus the case number and the current
		// unit id as query parameters.
		String ip = getResources().getString(R.string.IPgis);
		url = ip+"/tccgraAppWebServices/getPictureCaseInfo2.aspx?";
		url +="digno=" + qrNum;
		url +="&unitId=" + GlobalVar.getInstance().getUnitId();
		
		// On any failure jsonObject keeps its earlier value, null for a first fetch, which
		// afterRun reports as a network error.
		try {
			String json = TransportFactory.getInstance().transport(url);
			
			jsonObject = JsonTool.toJsonObject(json);
		} catch (Exception e) {
		}
	}
	@Override
	public void afterRun() {
		// Branches on RESULT: "1" saves the case, "0" with a non-empty ERROR shows the server's
		// message, and anything else shows a network error.
		try {
			if(jsonObject == null){
				ShareTool.alertMessage(QrcodeActivity.this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 請稍候再試");
			}else if (jsonObject.getString("RESULT").equals("1")) {
                   // getString throws when PRJTYPE is absent, so the outer catch then logs the
                   // exception and no record is saved.
                   if(jsonObject.getString("PRJTYPE")!=null){
                	   prjType = jsonObject.getString("PRJTYPE");
                   }
					// Each record has the fixed case fields from the reply plus seven folder keys
					// initialised to null.
					bean = new HashMap();
					bean.put("APPNO", jsonObject.getString("APPNO"));
					bean.put("DIGNO",jsonObject.getString("DIGNO"));
					bean.put("DIGSDATE",jsonObject.getString("DIGSDATE"));
					bean.put("DIGEDATE",jsonObject.getString("DIGEDATE"));
					bean.put("PRJNAME",jsonObject.getString("PRJNAME"));
					bean.put("AREA",jsonObject.getString("AREA"));
					bean.put("ROUTE", jsonObject.getString("ROUTE"));
					bean.put("VIL", jsonObject.getString("VIL"));
					bean.put("PRJTYPE", jsonObject.getString("PRJTYPE"));
					bean.put("folderLayer", null);
					bean.put("folderACThickness", null);
					bean.put("folderACLW", null);
					bean.put("folderFlatness", null);
					bean.put("folderBefore", null);
					bean.put("folderAfter", null);
					bean.put("folderPipeProblem", null);	
    	    		
					// For PRJTYPE "1", WORKTYPE must parse as an int, because it is used in the
					// key built below. A missing one counts as PIC_TYPE_ACWORK.
					if(prjType.equals("1")){
						workType = jsonObject.has("WORKTYPE") ? Integer.parseInt(jsonObject.getString("WORKTYPE")) : PIC_TYPE_ACWORK;
						// DISPATCH_NO and U_DIGNO_PRE must be present for type "1"; a missing one
						// throws and nothing is saved.
						bean.put("DISPATCH_NO", jsonObject.getString("DISPATCH_NO"));
						bean.put("U_DIGNO_PRE", jsonObject.getString("U_DIGNO_PRE"));
						// optString falls back to the workType already chosen, keeping the stored
						// WORKTYPE consistent with the key suffix.
						bean.put("WORKTYPE", jsonObject.optString("WORKTYPE", String.valueOf(workType)));
						// ulist is stored as a raw JSONArray here and replaced by converted lists
						// further down.
						bean.put("ulist", jsonObject.get("ulist"));
						
					}
					// The record is appended and persisted before navigation, so it is the last
					// entry and its index is size()-1.
					GlobalVar.putRecord(bean);
					GlobalVar.writeRecords(QrcodeActivity.this);
					
					// PRJTYPE "0", or an empty prjType, opens the folder screen for the new
					// record.
					if(prjType.equals("0")||prjType.isEmpty()){
						Intent intent = new Intent(QrcodeActivity.this, SupplyFolderActivity.class);
						intent.putExtra("itemId", GlobalVar.getRecords().size()-1);
						intent.putExtra("digno", GlobalVar.getRecords().get(GlobalVar.getRecords().size()-1).get("DIGNO").toString());
						intent.putExtra("appno", GlobalVar.getRecords().get(GlobalVar.getRecords().size()-1).get("APPNO").toString());
						startActivity(intent);
						finish();
					}else if(prjType.equals("1")){
						
						// Converts ulist into units, each unit's llist into locations, and gives
						// each location one empty map per entry of getUnityPicTypelist1 under
						// "pickindPicList"+workType; with workType 1 and three entries, each
						// location gets "pickindPicList1" holding three empty maps.
						int itemId = GlobalVar.getRecords().size()-1;
						JSONArray array = (JSONArray) (GlobalVar.getRecords().get(itemId)).get("ulist");
						List<HashMap<String,Object>> list1 = JsonTool.convertJSONArrayToList(array, 0);//單位list
				        if(list1!=null){
				        	for(int i=0;i<list1.size();i++){
				        		JSONArray array_l = (JSONArray) (list1.get(i)).get("llist");
				        		List<HashMap<String,Object>> list2 = JsonTool.convertJSONArrayToList(array_l, 0);//位置list
				        		for(int j=0;j<list2.size();j++){
				        			//工作情形處理
				        			int listSize1 = GlobalVar.getInstance().getUnityPicTypelist1().size();
									List<HashMap<String,Object>> detailList = new ArrayList<HashMap<String,Object>>();
									for(int l=0;l<listSize1;l++){
										Log.e("bg", "i::"+i+",j::"+j+",l::"+l+",listSize::"+listSize1+",lList.size()::"+list2.size());
										detailList.add(new HashMap());					    		
									}
									(list2.get(j)).put("pickindPicList"+String.valueOf(workType), detailList);
				        			
				        		}
				        		(list1.get(i)).put("llist", list2);
				        	}
				        }
						(GlobalVar.getRecords().get(itemId)).put("ulist", list1);
						// Persisted again because the converted lists have replaced the raw array
						// in the saved record.
						GlobalVar.writeRecords(QrcodeActivity.this);
						Intent intent = new Intent(QrcodeActivity.this, SupplyUnityDetailActivity.class);						
						intent.putExtra("itemId", itemId);
						intent.putExtra("digno", GlobalVar.getRecords().get(itemId).get("DIGNO").toString());
						intent.putExtra("appno", GlobalVar.getRecords().get(itemId).get("APPNO").toString());
						
						startActivity(intent);
						finish();
					}else{
						// An unknown PRJTYPE only alerts; the record saved above stays in
						// GlobalVar.
						ShareTool.alertMessage(QrcodeActivity.this, "案件類型錯誤", "無法辨識此案件的類型");
					}
				
              
        }else if (jsonObject.getString("RESULT").equals("0")&&!jsonObject.getString("ERROR").equals("")) {
        	// The dialog title is the server's ERROR text and the message appends MSG; its button
        	// goes back.
        	AlertDialog.Builder dlg = new AlertDialog.Builder(QrcodeActivity.this);
    	    dlg.setTitle(jsonObject.getString("ERROR"))
    	        .setMessage("您所掃描的QRcode"+jsonObject.getString("MSG"))
    	        .setCancelable(false)
    	        .setPositiveButton("知道了",new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	               onBackPressed();
    	               overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    	            }
    	        })
    	        .show();
        }else{
        	// Covers any other RESULT, including "0" with an empty ERROR.
        	ShareTool.alertMessage(QrcodeActivity.this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 請稍候再試");
        }
		} catch (Exception e) {
			// JSON errors, including missing keys, are only logged; the user sees no message.
			e.printStackTrace();
		}finally{
			// Runs on every path, so the progress dialog is always dismissed and the case number
			// is always cleared.
			if(prodig!=null){
				prodig.dismiss();
				prodig = null;
			}
			qrNum = "";
			
		}
        
    }

}
