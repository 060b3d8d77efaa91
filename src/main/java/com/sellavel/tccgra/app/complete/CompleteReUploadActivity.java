/*
 * Lists finished inspection records held by GlobalVar and uploads them to a web service one at a
 * time. refreshCompleteList binds the display fields from_0 to from_4 of each record to the list
 * rows, and the send button checks connectivity before starting goUpLoad. run() posts the record
 * at ListNum, with photo metadata from combinePhotoInfo and the image files attached, and leaves
 * the reply in resultString and jsonObject. afterRun() reads those two fields to drop the sent
 * record and continue, to offer a resend of the unsent photos through deleteSendedPhoto, or to
 * show an error.
 */
package com.sellavel.tccgra.app.complete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CompleteReUploadActivity extends Activity implements View.OnClickListener,ThreadAdapter {

	private Button completeBack,completeSend;
	private ListView completeList;
	private TextView completeNoData;
	private ImageView completeImageView;
	private SimpleAdapter completeAdapter;
	private ProgressDialog prodig;
	/**
	 * allList is the record list returned by GlobalVar; each map holds display keys from_0 to
	 * from_4, the upload fields, and photo lists under the keys "30" to "34".
	 */
	private ArrayList<Map> allList = null,CompliteReUploadList = new ArrayList<Map>();
	/**
	 * resultString and jsonObject carry the server reply from run() to afterRun(); run() resets
	 * them to "" and null on any failure.
	 */
	private String resultString ="";
	private JSONObject jsonObject;
	/**
	 * Index into allList of the record being uploaded; it is only ever set to 0 here, so each
	 * upload targets the first record.
	 */
	private int ListNum ; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_reupload_list);
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		completeBack = (Button)findViewById(R.id.completeBack);
		completeSend = (Button)findViewById(R.id.completeSend);
		completeList = (ListView)findViewById(R.id.completeList);
		completeNoData=(TextView)findViewById(R.id.completeNoData);
		// With the empty view set, the no-data text replaces the list whenever the adapter has no
		// rows.
		completeList.setEmptyView(completeNoData);
		
		ImageButtonTool.setButtonFocusChanged(completeBack);
		ImageButtonTool.setButtonFocusChanged(completeSend);
		
		completeBack.setOnClickListener(this);
		completeSend.setOnClickListener(this);
		
		// onResume also refreshes, so on first launch the list is built twice.
		refreshCompleteList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		BusProvider.getInstance().register(this);

		refreshCompleteList();
		
	}
	
	/**
	 * Rebuilds the adapter from scratch on each call. If allList is null, the old adapter stays.
	 * If any display field is missing, toString throws, the catch logs it, and the list keeps its
	 * previous adapter.
	 */
	private void refreshCompleteList(){
		
		String[] from = {"cardNum","digDate","name","loc","completeAppno"};
		
		int[] to = {R.id.completeCardNumber,R.id.completeDigDate,R.id.completeName,R.id.completeLocation,R.id.completeAppno};
		
		ArrayList<HashMap<String,Object>> data
	       = new ArrayList<HashMap<String,Object>>();
		
		try {
			allList = GlobalVar.getInstance().getCompliteRecords();

				if (allList != null) {
					for(int i = 0;i<allList.size();i++){
						
						HashMap<String,Object> data1 = new HashMap<String,Object>();
						data1.put(from[0], allList.get(i).get("from_0").toString());
						data1.put(from[1], allList.get(i).get("from_1").toString());
						data1.put(from[2], allList.get(i).get("from_2").toString());
						data1.put(from[3], allList.get(i).get("from_3").toString());
						data1.put(from[4], allList.get(i).get("from_4").toString());
						data.add(data1);
					}
					
					completeAdapter = new SimpleAdapter(this, data,
							R.layout.list_completelist_upload, from, to);
					completeList.setAdapter(completeAdapter);
				}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("~~~","CompleteReUploadActivity   refreshCompleteList"+e.toString());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.completeBack:
			onBackPressed();
			this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		case R.id.completeSend:
			if(TransportFactory.getInstance().haveInternet(this))
				goUpLoad();//呼叫背景傳送工作給server
			else
				ShareTool.alertMessage(CompleteReUploadActivity.this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前暫時無法使用此功能");
			break;
		}
	}

	/**
	 * Starts the upload chain at record 0. With an empty but non-null allList, run() fails on
	 * get(0), resultString ends as "", and afterRun shows the connection error.
	 */
	private void goUpLoad(){
		
		if(allList!=null){
		ListNum = 0;
		prodig = ProgressDialog.show(this, "資料傳送中", "請稍候...");
		new ThreadWork(this).excute();
		}
		
	}
	
	

	public void run() {

		// The server base address comes from the IPgis string resource, so changing the host needs
		// no code change.
		String IP = this.getString(R.string.IPgis);
		
		String url = IP
				+ "/tccgraAppWebServices/uploadCompleteReport2.aspx";
		
		try{
			HttpPostUtil conn = new HttpPostUtil(url);						
			
			long time = new Date().getTime();			
			
			// The current time in milliseconds is sent as "date" on every request.
			conn.addTextParameter("date", ""+time);
			conn.addTextParameter("DIGNO", allList.get(ListNum).get("DIGNO").toString());
			conn.addTextParameter("APPNO", allList.get(ListNum).get("APPNO").toString());
			conn.addTextParameter("CHECKTIME", allList.get(ListNum).get("CHECKTIME").toString());
			conn.addTextParameter("GARBAGE_CLEAR", allList.get(ListNum).get("GARBAGE_CLEAR").toString());
			conn.addTextParameter("GARBAGE_CLEAR_REMARK", allList.get(ListNum).get("GARBAGE_CLEAR_REMARK").toString());
			conn.addTextParameter("ASPHALT", allList.get(ListNum).get("ASPHALT").toString());
			conn.addTextParameter("ASPHALT_MISS", allList.get(ListNum).get("ASPHALT_MISS").toString());
			conn.addTextParameter("ASPHALT_REMARK", allList.get(ListNum).get("ASPHALT_REMARK").toString());
			conn.addTextParameter("FLAT", allList.get(ListNum).get("FLAT").toString());
			conn.addTextParameter("FLAT_REMARK", allList.get(ListNum).get("FLAT_REMARK").toString());
			conn.addTextParameter("MARKLINE", allList.get(ListNum).get("MARKLINE").toString());
			conn.addTextParameter("MARKLINE_REMARK", allList.get(ListNum).get("MARKLINE_REMARK").toString());
			conn.addTextParameter("MEMO", allList.get(ListNum).get("MEMO").toString());
			conn.addTextParameter("CHECK_UNIT", allList.get(ListNum).get("CHECK_UNIT").toString());
			conn.addTextParameter("CHECK_PERSON", allList.get(ListNum).get("CHECK_PERSON").toString());
			conn.addTextParameter("CHECK_DATE", allList.get(ListNum).get("CHECK_DATE").toString());
			conn.addTextParameter("PASS", allList.get(ListNum).get("PASS").toString());
			conn.addTextParameter("PREPARE_OTH_CHECK_DATE", allList.get(ListNum).get("PREPARE_OTH_CHECK_DATE").toString());
			// combinePhotoInfo must get this same conn, because it attaches each photo's bytes as
			// a file part as well as returning the PHOTOINFO text.
			conn.addTextParameter("PHOTOINFO", combinePhotoInfo(conn));
			conn.addTextParameter("CHECKLIST_NO", allList.get(ListNum).get("CHECKLIST_NO").toString());
			conn.addTextParameter("WORKTYPE", allList.get(ListNum).get("WORKTYPE").toString());
			conn.addTextParameter("COMBINE_AREA", allList.get(ListNum).get("COMBINE_AREA").toString());
			
			resultString = conn.send();
			
			
			
			// getBytes uses the platform default charset to turn the reply back into a stream for
			// JsonTool.
			InputStream inputStream = new ByteArrayInputStream(resultString.getBytes());
			
			jsonObject = JsonTool.toJsonObject(inputStream);
			
		}catch (Exception e) {
			resultString = "";
			jsonObject = null;
			e.printStackTrace();
			Log.e("bg", "run-ex::" +e.toString());
		}
	}
	

	/**
	 * Dismisses the progress dialog first, so each outcome below starts without one.
	 */
	public void afterRun() {
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}

		try {			
			// Checking resultString first keeps jsonObject from being read when run() failed and
			// left it null. If resultString is non-empty but jsonObject is null, getString throws
			// and the outer catch only logs it, with no dialog.
			if(!resultString.equals("") && jsonObject.getString("result").equals("1")) {//成功
				
				// Entry 0 is removed from the GlobalVar list and persisted before the next upload.
				// Because ListNum stays 0, the next run() reads allList's first entry, which moves
				// on to the following record only when allList is that same list.
				GlobalVar.getCompliteRecords().remove(0);
				GlobalVar.writeCompliteRecords(this);
				// Further uploads show the progress dialog again while they run.
				// The final success dialog only appears once allList is null or empty.
				if(allList != null&&allList.size()>0) {
				prodig = ProgressDialog.show(this, "資料傳送中", "請稍候...");
				new ThreadWork(this).excute();
				} else{
					new AlertDialog.Builder(this).setTitle("傳送成功").setMessage("查驗紀錄已成功傳送").setCancelable(false)
					.setPositiveButton("知道了", new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							onBackPressed();
							overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							
						}
					})
					.show();
				}
				
			} else if(!resultString.equals("") && !jsonObject.getString("result").equals("1")) {//後端資料庫出錯						
						
				// Both values are parsed as integers; a missing or non-numeric field throws, and
				// the outer catch logs it without showing any dialog.
				final int type = Integer.valueOf(jsonObject.getString("type").toString()); //檢查上傳中的照片目前做到哪種類型
				final int stopAt = Integer.valueOf(jsonObject.getString("stopAt").toString()); //檢查上傳中的照片目前做到哪張
								
				// A stopAt of -1 gets the generic error. Otherwise "Yes" drops the photos already sent
				// and reruns run() for the same ListNum, and "No" only reloads the list.
				if(stopAt != -1) {
				
					new AlertDialog.Builder(this).setTitle("資料傳送中斷")
					.setMessage("查驗照片數目過多，是否要重新傳送尚未送出的照片")
					.setCancelable(false)
					.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							try {
								deleteSendedPhoto(type, stopAt);
								prodig = ProgressDialog.show(CompleteReUploadActivity.this, "資料傳送中", "請稍候...");
								new ThreadWork(CompleteReUploadActivity.this).excute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//回到列表頁面
							refreshCompleteList();
						}
					})
					.show();
				} else {
					ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應");
				}				
			} else {//Server掛了
				ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("bg", "after-ex::" + e.toString());
		}
	}
	
	/**
	 * Walks the photo lists under keys "30" to "34" in order and joins one entry per photo with
	 * ";". Each entry holds DIGNO, type, trimmed time, user id, latitude, longitude, memo and part
	 * name, separated by commas. Example: a record with two "30" photos and one "32" photo yields
	 * three entries whose part names are 30_PHOTO0, 30_PHOTO1 and 32_PHOTO0.
	 */
	private String combinePhotoInfo(HttpPostUtil conn) {
		String photoInfo = "";
		boolean firstTime = true;
		try {			
			for(int i=0; i<5; i++) {
				String type = "";
				List<HashMap<String, Object>> arrayList = null;
				
				switch (i) {
				case 0:
					type = "30";
					arrayList = (List)allList.get(ListNum).get(type);					
					break;
				case 1:
					type = "31";
					arrayList = (List)allList.get(ListNum).get(type);
					break;
				case 2:
					type = "32";
					arrayList = (List)allList.get(ListNum).get(type);
					break;
				case 3:
					type = "33";
					arrayList = (List)allList.get(ListNum).get(type);
					break;
				case 4:
					type = "34";
					arrayList = (List)allList.get(ListNum).get(type);
					break;
				}
				
				SharedPreferences mPrefs = getSharedPreferences(
						"Preference", Context.MODE_PRIVATE);
				// The user id is read again for each type; an absent preference gives "".
				String userId = mPrefs.getString("userId_preference", "");
					
			if(arrayList != null) {		
					for(int j=0; j<arrayList.size(); j++) {
						
						// LatLng must contain a comma; otherwise LatLng[1] throws, and the catch
						// returns only the entries built so far.
						String[] LatLng = ((String)arrayList.get(j).get("LatLng")).split(",");		
						
						if(firstTime) {
							firstTime = false;
						} else {
							photoInfo += ";"; //做此動作避免結尾有分號或分號重覆
						}
					
						photoInfo += allList.get(ListNum).get("DIGNO").toString() + ",";
						photoInfo += type + ",";//上述type
						// Slashes are removed and the first seven characters kept; a Time shorter
						// than seven characters after that throws and ends the loop the same way.
						photoInfo += ((String)arrayList.get(j).get("Time")).replace("/", "").substring(0, 7) + ",";//日期
						photoInfo += userId + ",";//登入帳號
						photoInfo += LatLng[0].trim() + ",";
						photoInfo += LatLng[1].trim() + ",";
						photoInfo += (String)arrayList.get(j).get("Memo") + ",";//備註
						
						// The same name is used for the file part below, tying each entry to its
						// image.
						photoInfo += type + "_PHOTO"+ j;
						
						String fileName = type + "_PHOTO"+ j;
						
						// Photos without bytes still get an entry, but no file part.
						if(arrayList.get(j).get("ImgbyteArray") != null) {
							conn.addFileParameter(fileName, (byte[])arrayList.get(j).get("ImgbyteArray"));
						}
						
					}		
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("bg", "combinePhotoInfo-ex::" + e.toString());
		}
		return photoInfo;
	}
	
	/**
	 * Trims the current record so that a resend carries only the photos not yet accepted. Every
	 * type list before type is removed whole, and the first stopAt photos of type are dropped.
	 * Example: type 32 with stopAt 3 removes keys "30" and "31" and the first three "32" photos,
	 * and the rest renumber from 32_PHOTO0 on resend.
	 */
	private void deleteSendedPhoto(int type, int stopAt) {
		try {
			
			boolean[] status = {false,false,false,false,false};
			String[] kind = {"30","31","32","33","34",};
			
			// Each status flag marks a type code lower than type; those lists are treated as fully
			// sent.
			if(type > 30) {
				status[0] = true;
			}
			if(type > 31) {
				status[1] = true;
			}
			if(type > 32) {
				status[2] = true;
			}
			if(type > 33) {
				status[3] = true;
			}
			
			
			
			List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
			int ListSize = dataList.size();					
			
			for(int i = 0;i<status.length;i++){
				if(status[i]){
					allList.get(ListNum).remove(kind[i]);
				}
			}

			switch (type) {
			case 30:
				// The list fetched is the one stored in the record, so the removals below change
				// the record in place.
				dataList = (List)allList.get(ListNum).get(kind[type - 30]);
				break;
			case 31:
				dataList = (List)allList.get(ListNum).get(kind[type - 30]);
				break;
			case 32:
				dataList = (List)allList.get(ListNum).get(kind[type - 30]);
				break;
			case 33:
				dataList = (List)allList.get(ListNum).get(kind[type - 30]);
				break;
			case 34:
				dataList = (List)allList.get(ListNum).get(kind[type - 30]);
				break;
			}			
			

			
			// With a type outside 30 to 34, dataList stays the empty list and the first remove
			// throws. A missing list gives null and also throws. The catch only logs, and the
			// caller's resend still goes ahead.
			for(int i=0; i<stopAt; i++) {
				dataList.remove(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("bg", "deleteSendedPhoto-ex::" + e.toString());
		}
	}
	
	/**
	 * Stores dataList under the key matching type in the current record; type codes outside 30 to
	 * 34 change nothing.
	 */
	private void putListBack(List<HashMap<String, Object>> dataList, int type){
		switch (type) {
		case 30:
			allList.get(ListNum).put("30",dataList);
			break;
		case 31:
			allList.get(ListNum).put("31",dataList);
			break;
		case 32:
			allList.get(ListNum).put("32",dataList);
			break;
		case 33:
			allList.get(ListNum).put("33",dataList);
			break;
		case 34:
			allList.get(ListNum).put("34",dataList);
			break;
		}	
	}

}
