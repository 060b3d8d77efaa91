/*
 * Lists locally stored excavation cases and routes each one to photo or video screens, and adds
 * new cases by looking up a permit number on a web service. Case records live in GlobalVar;
 * refreshProjectList copies them into a SwipeListView adapter whose rows can also delete a case
 * and its photo folder. Adding a case runs showAddFoler, then detectCaseExist, then a ThreadWork
 * that calls run to fetch JSON into jsonObject and afterRun to store it through setBean. When a
 * case's PRJTYPE is "1", writeUnityRecords then expands its "ulist" into nested lists of empty
 * per-picture maps.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.swipelistview.SettingsManager;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupplyPictureListActivity extends Activity implements View.OnClickListener,ThreadAdapter{
	private View alert_view;
	/**
	 * Input field inside alert_view; it is cleared each time the add dialog closes through
	 * dialogDismiss.
	 */
	private EditText dialogAdmitNum;//許可證號
	/**
	 * Trimmed permit number captured in detectCaseExist; run later URL-encodes it into the lookup
	 * request, so detectCaseExist must run before the thread starts.
	 */
	private String dialogNum;
	private Button supplyPictureListBack;
	private LinearLayout supplyPictureListAdd;
	private TextView supplyPictureNoData;
	private SwipeListView supplyPictureList;
	private SimpleAdapter listaAdapter;
	/**
	 * Screen width in pixels, refreshed on every reload and used to size the swipe offset.
	 */
	private static int deviceWidth;
	/**
	 * Progress dialog shown before a lookup or before opening a PRJTYPE "1" screen; afterRun or
	 * the next onResume dismisses it.
	 */
	private ProgressDialog prodig;
	/**
	 * Selects the work run does: 1 only rewrites the unity lists, any other value performs the web
	 * lookup.
	 */
	private int action=0;		//狀態指標
	private Map bean;//資料存放
	/**
	 * Parsed response shared between run and afterRun; run resets it to null first, so a failed
	 * request is reported as a network error.
	 */
	private JSONObject jsonObject;
	private String url = "";
	/**
	 * Project type of the tapped or newly fetched case; "0" or empty means a plain case, "1" a
	 * unity case with nested lists.
	 */
	String prjType="";
    /**
     * Index chosen in the work-type dialog: 0 opens photo screens, 1 opens video screens.
     */
    private int workKind=0;
    private static final int PIC_TYPE_ACWORK = 1;
    private static final int PIC_TYPE_REPAIR = 2;
    /**
     * Picture type parsed in setBean; it becomes the suffix of the per-row list key built in
     * writeUnityRecords.
     */
    private int workType;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_picture_list);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		// Loads saved records from storage only when the in-memory list is null or empty, so
		// records already in memory are kept.
		if(GlobalVar.getInstance().getRecords() != null){
			if(GlobalVar.getInstance().getRecords().size() == 0){
				GlobalVar.readRecords(SupplyPictureListActivity.this);
			}
		}else{
			GlobalVar.readRecords(SupplyPictureListActivity.this);
		}
		
		// The dialog layout is inflated once and reused; dialogDismiss detaches it after each use
		// so it can be set on a new dialog again.
		alert_view = LayoutInflater.from(this).inflate(R.layout.add_supply_picture_case,null);
		dialogAdmitNum = (EditText)alert_view.findViewById(R.id.dialogAdmitNum);
		
		
		
		//元件找尋
		supplyPictureListBack = (Button)findViewById(R.id.supplyPictureListBack);
		supplyPictureListAdd = (LinearLayout)findViewById(R.id.supplyPictureListAdd);
		supplyPictureList = (SwipeListView)findViewById(R.id.supplyPictureList);
		supplyPictureNoData = (TextView)findViewById(R.id.supplyPictureNoData);

		// The list shows supplyPictureNoData whenever the adapter has no rows.
		supplyPictureList.setEmptyView(supplyPictureNoData);

		
		//設定按鈕觸發
		ImageButtonTool.setButtonFocusChanged(supplyPictureListBack);
		ImageButtonTool.setButtonFocusChanged(supplyPictureListAdd);
		
		//設定點擊監聽
		supplyPictureListBack.setOnClickListener(this);
		supplyPictureListAdd.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes the progress dialog left open when a PRJTYPE "1" screen was launched, then
		// rebuilds the list, because records may have changed while away.
		if(prodig != null){
			prodig.dismiss();
		}
		refreshProjectList();
	}
	
	private void refreshProjectList(){
		// keyString and valueViewID are index-aligned: each map key fills the view at the same
		// index in the row layout.
		String[] keyString = {"DIGNO","DATE","PRJNAME","AREA","img"};
		int[] valueViewID = {R.id.supplyListApplyNum,R.id.supplyListDate,R.id.supplyListName,R.id.supplyListLocation,R.id.supplyListIcon};		
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			//重新抓取List資料
			for (int i = 0; i < GlobalVar.getRecords().size(); i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				Map record = GlobalVar.getRecords().get(i);
				item.put(keyString[0], record.get("DIGNO"));
				// DATE joins the start and end dates reduced by dateFormatToDay with "~", giving
				// "start~end".
				item.put(keyString[1],TimeFormat.dateFormatToDay(((String)record.get("DIGSDATE")))+"~"+TimeFormat.dateFormatToDay(((String)record.get("DIGEDATE"))));
				item.put(keyString[2], record.get("PRJNAME"));
					// With an empty AREA or no district list, the location is blank; otherwise the
					// first district whose DISTNO equals AREA gives DISTNAME + VIL + "," + ROUTE,
					// e.g. district "X", VIL "Y", ROUTE "Z" gives "XY,Z". When nothing matches,
					// the AREA key is left absent.
					if(record.get("AREA").toString().equals("") || GlobalVar.getInstance().getDistList() == null){
						item.put(keyString[3], "");
					}else{
						for (int j = 0; j < GlobalVar.getInstance().getDistList().size(); j++) {
							if (GlobalVar.getInstance().getDistList().get(j).get("DISTNO").equals(record.get("AREA").toString())) {
								item.put(keyString[3], GlobalVar.getInstance().getDistList().get(j).get("DISTNAME").toString()+record.get("VIL")+","+record.get("ROUTE"));
				        	    break;
				        	} 
				        }
					}
				
				// Every row gets the same detail icon.
				item.put(keyString[4], R.drawable.icon_detail);
				items.add(item);
			}
			//---SimpleAdapter陣列物件---
		    listaAdapter = new DataAdapter(this, 
		            items, 
		            R.layout.list_supplylist, 
		            keyString,
		            valueViewID);
		    supplyPictureList.setAdapter(listaAdapter);
			supplyPictureList.setSwipeListViewListener(new BaseSwipeListViewListener() {
				
				@Override
				public void onClickFrontView(final int position) {
					super.onClickFrontView(position);
					// prjType keeps its previous value when the tapped record has no PRJTYPE, so
					// the branch taken depends on the last case handled.
					if(GlobalVar.getRecords().get(position).get("PRJTYPE") != null){
						prjType = GlobalVar.getRecords().get(position).get("PRJTYPE").toString();
					}
					
					String[] items = {"照片拍攝",getResources().getString(R.string.videoUpTittle)};
					// Reset to match the dialog's preselected first choice, because the choice
					// listener fires only on a change.
					workKind = 0;
                    new AlertDialog.Builder(SupplyPictureListActivity.this)
                            .setTitle("請選擇施工類型")
                            .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    workKind = which;
                                }
                            })
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (workKind){
                                        case 0:
                                            // Plain cases open the folder or video-upload screen
                                            // with position, DIGNO and APPNO; PRJTYPE "1" opens
                                            // the unity screens with position and DIGNO only and
                                            // shows a progress dialog that onResume dismisses. Any
                                            // other prjType opens nothing.
                                            if(prjType.equals("0") ||prjType.isEmpty()){
                                                Intent intent = new Intent(SupplyPictureListActivity.this, SupplyFolderActivity.class);
                                                intent.putExtra("itemId", position); //(key, value)
                                                intent.putExtra("digno",GlobalVar.getRecords().get(position).get("DIGNO").toString());
                                                intent.putExtra("appno",GlobalVar.getRecords().get(position).get("APPNO").toString());
                                                startActivity(intent);
                                            }else if(prjType.equals("1")){
                                                Intent intent = new Intent(SupplyPictureListActivity.this, SupplyUnityDetailActivity.class);
                                                intent.putExtra("itemId", position); //(key, value)
                                                intent.putExtra("digno",GlobalVar.getRecords().get(position).get("DIGNO").toString());
                                                prodig = ProgressDialog.show(SupplyPictureListActivity.this, "資料比對中", "請稍候...");
                                                startActivity(intent);
                                            }
                                            break;
                                        case 1:
                                            if(prjType.equals("0") ||prjType.isEmpty()){
                                                Intent intent = new Intent(SupplyPictureListActivity.this, SupplyVideoUploadActivity.class);
                                                intent.putExtra("itemId", position); //(key, value)
                                                intent.putExtra("digno",GlobalVar.getRecords().get(position).get("DIGNO").toString());
                                                intent.putExtra("appno",GlobalVar.getRecords().get(position).get("APPNO").toString());
                                                startActivity(intent);
                                            }else if(prjType.equals("1")){
                                                Intent intent = new Intent(SupplyPictureListActivity.this, SupplyUnityVideoListActivity.class);
                                                intent.putExtra("itemId", position); //(key, value)
                                                intent.putExtra("digno",GlobalVar.getRecords().get(position).get("DIGNO").toString());
                                                prodig = ProgressDialog.show(SupplyPictureListActivity.this, "資料比對中", "請稍候...");
                                                startActivity(intent);
                                            }

                                            break;
                                    }

                                }
                            })
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .show();


				}
			});
		// Swipe settings are applied after the new adapter is set, on every refresh.
		reload();
	}
	private void reload() {
		
			// Reads the width again on each call, so a rotation changes the offset on the next
			// refresh.
			deviceWidth = getDeviceWidth();
			
			SettingsManager settings = SettingsManager.getInstance();
			supplyPictureList.setSwipeMode(settings.getSwipeMode());
			supplyPictureList.setSwipeActionLeft(settings.getSwipeActionLeft());
			supplyPictureList.setSwipeActionRight(settings.getSwipeActionRight());
			// The left offset is four fifths of the screen width, e.g. 1080 pixels gives 864.
			supplyPictureList.setOffsetLeft(deviceWidth * 4 / 5);
			supplyPictureList.setAnimationTime(settings.getSwipeAnimationTime());
			supplyPictureList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}
	
	
	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	//判斷文字是否是空的
	 private boolean editTextIsEmpty(EditText etText){
	      // Text made only of spaces counts as empty because it is trimmed before the length
	      // check.
	      if (etText.getText().toString().trim().length() == 0) {
	         return true;
	      } else {
	         return false;
	      }
	 }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.supplyPictureListAdd:
			showAddFoler();
			break;
		case R.id.supplyPictureListBack:
			onBackPressed();
			// The slide animation is set after onBackPressed so it applies to the screen closing.
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Both buttons close through dialogDismiss, which resets the input and frees alert_view for
	 * the next dialog built on it.
	 */
	private void showAddFoler() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(alert_view)
				   .setCancelable(false)
			       .setTitle("增加照片拍攝案件")
			       .setPositiveButton("確定", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // An empty permit number closes this dialog and shows an error whose OK
			        	   // button reopens the add dialog.
			        	   if(editTextIsEmpty(dialogAdmitNum)){
			        		   //判斷是否輸入許可證號
			        		   dialogDismiss(dialog);
			        		    AlertDialog.Builder builder = new AlertDialog.Builder(SupplyPictureListActivity.this);
				               	    builder.setTitle("資料驗證錯誤")
				               	    	   .setMessage("請輸入許可證號")
				               	           .setPositiveButton("確定", new DialogInterface.OnClickListener() {
				               	               @Override
								public void onClick(DialogInterface dialog, int which) {
									showAddFoler();
								}
							})
			               	   		   .setCancelable(false)
							   		   .show();
							
			        		   
			        	   }else{
			        		 //判斷許可證號是否重複
			        		   if(!detectCaseExist(dialog)){
				        		   dialogDismiss(dialog);
				        		   prodig = ProgressDialog.show(SupplyPictureListActivity.this, "資料讀取中", "請稍候...");
				        		   new ThreadWork(SupplyPictureListActivity.this).excute();
			        		   }
			        	   }
			        	   
			           }
			       })
			       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialogDismiss(dialog);
			           }
			       }).show();

	}
	
	/**
	 * Returns true when DIGNO equals the typed text, trimmed, and then offers to open
	 * that case's folder instead.
	 */
	private boolean detectCaseExist(final DialogInterface dialog) {	
		// The search stops at the first record whose DIGNO matches, so a duplicate later in the
		// list is never reached.
		boolean really = false;
			
		dialogNum = dialogAdmitNum.getText().toString().trim();
			if (GlobalVar.getRecords().size() != 0) {
				for (int i = 0; i < GlobalVar.getRecords().size(); i++) {
					// A final copy of the index is needed because the button listener below uses
					// it after the loop has moved on.
					final int listNum = i;
					if (dialogNum.equals(GlobalVar.getRecords().get(i).get("DIGNO").toString())) {
						dialogDismiss(dialog);
						AlertDialog.Builder builder = new AlertDialog.Builder(SupplyPictureListActivity.this);
		               	    builder.setTitle("案件編號檢核錯誤")
		               	    	   .setMessage("已有相同案件資料，是否要直接進入資料夾")
		               	    	   .setCancelable(false)
		               	           .setPositiveButton("確定", new DialogInterface.OnClickListener() {
		               	               @Override
										public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(SupplyPictureListActivity.this,SupplyFolderActivity.class);
												intent.putExtra("itemId",listNum ); //(key, value)
												intent.putExtra("digno",GlobalVar.getRecords().get(listNum).get("DIGNO").toString());
												intent.putExtra("appno",GlobalVar.getRecords().get(listNum).get("APPNO").toString());
												startActivity(intent);									
										}
								})
		               	           .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		               	               @Override
										public void onClick(DialogInterface dialog, int which) {
											
										}
								}).show();							
						really = true;
						break;
					}
				}
			}
			return really;
	}
	
	private void dialogDismiss(DialogInterface dialog){
		try {
			// Uses reflection to set the private "mShowing" field declared on the dialog's
			// superclass to true; any failure is printed and the cleanup below still runs.
			Field field = dialog.getClass().getSuperclass().getDeclaredField(
			"mShowing" );
			field.setAccessible(true);
			// 將mShowing變數設為true
			field.set(dialog, true);
		}
			catch (Exception e) {
		e.printStackTrace();
		} 
		// Removing alert_view from its parent is required before it can be given to another
		// dialog, because Android rejects adding a view that already has a parent.
		dialogAdmitNum.setText("");				
		((ViewGroup)alert_view.getParent()).removeView(alert_view);
	}
	
	/**
	 * Rows are bound by SimpleAdapter and then overwritten from mData, and each row also gets a
	 * delete handler.
	 */
	public class DataAdapter extends SimpleAdapter {
        /**
         * The same list refreshProjectList built, kept so getView and the delete handler can read
         * rows by position.
         */
        private ArrayList<HashMap<String, Object>> mData = null; //列表資料
      
        public DataAdapter(Context context,  
                           ArrayList<HashMap<String, Object>> data,
                           int resource, 
                           String[] from,  
                           int[] to) {   
            super(context, data, resource, from, to);
            this.mData = data;    
        } 
        
        //繪製每一列的內容
        @Override 
        public View getView(final int position, View convertView, ViewGroup parent) { 
            View v = super.getView(position, convertView, parent); 
            //--抓取列中的欄位元件
            TextView supplyListApplyNum = (TextView)v.findViewById(R.id.supplyListApplyNum); 
            TextView supplyListDate = (TextView)v.findViewById(R.id.supplyListDate); 
            TextView supplyListName = (TextView)v.findViewById(R.id.supplyListName); 
            TextView supplyListLocation = (TextView)v.findViewById(R.id.supplyListLocation);
            ImageView delete = (ImageView)v.findViewById(R.id.supplyListDelete);  
			// The cast to String means each of these four values must be a String or absent.
			supplyListApplyNum.setText((String)this.mData.get(position).get("DIGNO")); 
			supplyListDate.setText((String)this.mData.get(position).get("DATE"));
			supplyListName.setText((String)this.mData.get(position).get("PRJNAME"));
			supplyListLocation.setText((String)this.mData.get(position).get("AREA"));
            delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The record is removed first; mData is a separate list, so the DIGNO read on
					// the next line still comes from the deleted row. The records are then saved
					// and the list rebuilt.
					GlobalVar.getRecords().remove(position);

                    deletePhotoFolder((String)mData.get(position).get("DIGNO"));
					GlobalVar.writeRecords(SupplyPictureListActivity.this);
					refreshProjectList();
				}
			});
            return v; 
                 
        } 
        
    }
	/**
	 * 刪除案件的相片資料夾
	 */
	private void deletePhotoFolder(String folderName) {
		// The folder is external storage + /Android/data/<package>/<DIGNO>/.
		File file;
		file = new File(Environment.getExternalStorageDirectory(),
		"/Android/data/" + getPackageName() + File.separator + folderName
		+ File.separator);
		deleteDirectory(file); // 刪除資料夾
	}

	/**
	 * 遞迴刪除資料夾及裡面所有檔案
	 */
	public static boolean deleteDirectory(File path) {
		// Files are deleted before their directory, because a directory must be empty to be
		// deleted. A path that does not exist skips the loop, and the result is then whatever
		// path.delete returns.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	//執行緒內容
	@Override
	public void run() {
		// With action 1 only the unity lists are rewritten; otherwise the case is fetched for
		// dialogNum.
		if (action == 1) {
			writeUnityRecords();
		}else{

		String tccgraUrl = getResources().getString(R.string.IPgis);
		url = tccgraUrl + "/tccgraAppWebServices/getPictureCaseInfo2.aspx?";
			// The permit number is URL-encoded, e.g. "A 1" becomes "A%201", and the unit ID from
			// GlobalVar is appended.
			url += "digno=" + Uri.encode(dialogNum);
			url += "&unitId=" + GlobalVar.getInstance().getUnitId();
			Log.e("jason","url"+url);

			jsonObject = null;
			try {
				// Any failure leaves jsonObject null, which afterRun reports as a network or
				// backend error.
				jsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
			} catch (Exception err) {
				Log.e("bg","err "+err.toString());
				err.printStackTrace();
			}
		}
	}

	//執行緒結束
	@Override
	public void afterRun() {
	if (prodig != null) {
		prodig.dismiss();
	}
		try {
			// After a lookup, RESULT "1" stores the case; RESULT "0" with a non-empty ERROR shows
			// ERROR as the title and MSG in the message. Any other response is ignored.
			if(action!=1){
				if(jsonObject==null){
					ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 請稍候再試");
				}else{
					if(jsonObject.getString("RESULT").equals("1")){
						// getString throws on a missing PRJTYPE, which jumps to the catch and
						// skips setBean.
						if(jsonObject.getString("PRJTYPE") != null){
							prjType = jsonObject.getString("PRJTYPE");
						}
						setBean(jsonObject);
					}else if(jsonObject.getString("RESULT").equals("0") && !jsonObject.getString("ERROR").equals("")){
						ShareTool.alertMessage(SupplyPictureListActivity.this, jsonObject.getString("ERROR"), "您所輸入的許可證號"+jsonObject.getString("MSG"));
					}
				}
			}
		} catch (Exception ee) {
			Log.e("bg", "after-run::" + ee.toString());
			ee.printStackTrace();
		} finally {
			// The list is rebuilt in finally, so it matches GlobalVar even after a failed or
			// rejected lookup.
			refreshProjectList();
		}
	}
	public void setBean(JSONObject jObj) {
		try {
			//Bean是一筆RECORD資料
			bean = new HashMap<String, Object>();
			bean.put("APPNO", jObj.getString("APPNO"));
			bean.put("DIGNO", jObj.getString("DIGNO"));
			bean.put("DIGSDATE", jObj.getString("DIGSDATE"));
			bean.put("DIGEDATE", jObj.getString("DIGEDATE"));
			bean.put("PRJNAME", jObj.getString("PRJNAME"));
			bean.put("AREA", jObj.getString("AREA"));
			bean.put("ROUTE", jObj.getString("ROUTE"));
			bean.put("VIL", jObj.getString("VIL"));
			bean.put("PRJTYPE", jObj.getString("PRJTYPE"));
			// Folder entries start as null for the folder screens to fill in later.
			bean.put("folderLayer",null);
			bean.put("folderACThickness",null);
			bean.put("folderACLW",null);
			bean.put("folderFlatness",null);
			bean.put("folderBefore",null);
			bean.put("folderAfter",null);
			bean.put("folderPipeProblem",null);
			if(prjType.equals("1")){
                try{
                    // A WORKTYPE that is missing or not a number makes get or parseInt throw, so
                    // workType falls back to PIC_TYPE_ACWORK; "2" gives PIC_TYPE_REPAIR.
                    workType=jObj.get("WORKTYPE")==null?PIC_TYPE_ACWORK:Integer.parseInt(jObj.getString("WORKTYPE"));
                }catch(Exception e){
                    workType=PIC_TYPE_ACWORK;
                }

				bean.put("DISPATCH_NO", jObj.getString("DISPATCH_NO"));
				bean.put("U_DIGNO_PRE", jObj.getString("U_DIGNO_PRE"));
                // Stores the server's WORKTYPE when present, otherwise the resolved workType as
                // text.
                bean.put("WORKTYPE", jObj.optString("WORKTYPE", String.valueOf(workType)));
                // The raw JSONArray is stored here; writeUnityRecords then replaces it with nested
                // lists.
                bean.put("ulist", jObj.get("ulist"));
			}
			// The record is saved once here, and again inside writeUnityRecords after its ulist
			// has been expanded.
			GlobalVar.putRecord(bean);
			// 儲存記錄資料
			GlobalVar.writeRecords(SupplyPictureListActivity.this);
            if(prjType.equals("1")){
                writeUnityRecords();
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("bg", "setBean-ex::" + e.toString());
		}
	}
    private void writeUnityRecords() {

        try {
            // Works on the last record in the list, treated as the case setBean has just added.
            int i=(GlobalVar.getRecords().size()-1);
                    JSONArray jsonARR = (JSONArray) GlobalVar.getRecords().get(i).get(
                            "ulist");

                // Each entry in ulist has an "llist" array, and each converted llist entry
                // receives its own list of empty maps.
                List<HashMap<String, Object>> uList = JsonTool.convertJSONArrayToList(jsonARR, 0);
                    if(uList!=null){
                        for(int u=0;u<uList.size();u++){
                            jsonARR=(JSONArray)uList.get(u).get("llist");
                            List<HashMap<String, Object>> lList = JsonTool.convertJSONArrayToList(jsonARR, 0);
                            int lListSize=lList.size();
                            for(int l=0;l<lListSize;l++){
                                // One empty map per entry of unity picture type list 1, e.g. 5
                                // types with workType 2 gives key "pickindPicList2" holding 5
                                // maps.
                                int pickListSize = GlobalVar.getInstance().getUnityPicTypelist1().size();
                                List<HashMap<String, Object>> detailList=new ArrayList<HashMap<String, Object>>();
                                for(int k=0;k<pickListSize;k++){

                                    detailList.add(new HashMap<String, Object>());

                                }
                                lList.get(l).put("pickindPicList"+String.valueOf(workType),detailList);
                            }
                            uList.get(u).put("llist",lList);
                        }
                    }
                    // The converted List replaces the JSONArray, so this must run only once per
                    // record; a second pass would fail the JSONArray cast and end in the catch.
                    GlobalVar.getRecords().get(i).put("ulist",(List) uList);

            GlobalVar.writeRecords(SupplyPictureListActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("~err~", "~SupplyPictureListActivity~ " + e.toString());
        }
    }
}
