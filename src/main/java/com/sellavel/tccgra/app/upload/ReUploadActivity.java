/*
 * Lists the locally stored upload records that still need sending, lets the user delete any of
 * them, and sends them to the server one at a time. refreshProjectList loads the records into
 * allList and builds the swipe list rows. The send button calls goUpLoad, which hands the activity
 * to ThreadWork; run posts the record at ListNum and stores the reply in resultString and
 * jsonObject, and afterRun reads those two fields. After each success the stored record is
 * deleted, the list is reloaded and goUpLoad runs again until no records remain. A partial failure
 * that reports a stopAt value removes the photos the server already took before offering to
 * resend.
 */
package com.sellavel.tccgra.app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.swipelistview.SettingsManager;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReUploadActivity extends Activity implements ThreadAdapter,
		View.OnClickListener {

	/**
	 * Index into allList of the record being sent; goUpLoad resets it to 0, so the send loop
	 * always works on the first remaining record.
	 */
	private int ListNum;
	/**
	 * Records loaded by refreshProjectList; the row order, the delete handler and the upload all
	 * index into this same list.
	 */
	private ArrayList<Map> allList = null;
	private Button reUploadBack, reUploadSend;
	private TextView reUploadNoData;
	private SwipeListView reUploadList;
	private SimpleAdapter listaAdapter;
	private ProgressDialog prodig;
	/**
	 * Parsed server reply; run sets it, and afterRun reads it only when resultString is not empty.
	 */
	private JSONObject jsonObject;
	private static int deviceWidth;

	// 列表設定
	private ListView completeList;
	private ArrayList<Map> CompliteReUploadList = new ArrayList<Map>();
	private ImageView completeImageView;

	/**
	 * Raw server reply; run resets it to an empty string on any exception, which makes afterRun
	 * show the connection error.
	 */
	private String resultString = "";

	// 不作為上傳參數的欄位
	private static final String[] EXCLUDE_COLUMNS = {"records_type",
        "records_type_name",
        "from_1",
        "from_2",
        "from_3"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_list);

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		reUploadBack = (Button) findViewById(R.id.reUploadBack);
		reUploadSend = (Button) findViewById(R.id.reUploadSend);
		reUploadList = (SwipeListView) findViewById(R.id.reUploadList);
		reUploadNoData = (TextView) findViewById(R.id.reUploadNoData);
		reUploadList.setEmptyView(reUploadNoData);

		ImageButtonTool.setButtonFocusChanged(reUploadBack);
		ImageButtonTool.setButtonFocusChanged(reUploadSend);
		reUploadBack.setOnClickListener(this);
		reUploadSend.setOnClickListener(this);

        String[] reUploadTypes = { "ConstructReport", "CompleteCheck",
                "SupplyFolder", "InspectionFolder", "EmergencyCase" };

		// onResume also calls refreshProjectList, so on first start the list is built twice; each
		// build replaces the adapter.
		refreshProjectList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity registers with the event bus each time it resumes.
		BusProvider.getInstance().register(this);

		refreshProjectList();
	}

	/**
	 * Rebuilds the rows from the stored records and reapplies the swipe settings; if no records
	 * come back, allList is null and the old adapter stays in place.
	 */
	private void refreshProjectList() {
		GlobalVar.readUploadRecords(this);

		String[] from = { "KIND", "DIGNO", "DATE", "ADDR" };
		int[] to = { R.id.uploadListKind, R.id.uploadListNum,
				R.id.uploadListDate, R.id.uploadListLocation };
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		GlobalVar.getInstance();
		allList = GlobalVar.getCompliteRecords();
        String recodeType;
        String case_no = "", case_date = "", case_addr = "";
		if (allList != null) {
			for (int i = 0; i < allList.size(); i++) {
				HashMap<String, Object> data1 = new HashMap<String, Object>();

				//判斷案件類型設定編號等
				Map map = allList.get(i);
				// A missing records_type is treated as an empty string, so the record keeps the
				// default labels.
				if (map.get("records_type") == null) {
					recodeType = "";
				} else {
					recodeType = map.get("records_type").toString();
				}
                // Default labels (permit number, upload time, excavation site) are used for record
                // types 0 and 1 and for any type that matches no entry.
                case_no = "許可證號：";
                case_date = "上傳時間：";
                case_addr = "挖掘地點：";

				//案件類型設定
                if (GlobalVar.RECORDS_TYPE[2].equals(recodeType)
                        || GlobalVar.RECORDS_TYPE[3].equals(recodeType)
                        || GlobalVar.RECORDS_TYPE[4].equals(recodeType)) {
                    // Types 2 to 4 show a case number and a construction site; type 5 shows a
                    // public intake number and an emergency repair site.
                    case_no = "案件編號：";
                    case_addr = "施工地點：";
                } else if (GlobalVar.RECORDS_TYPE[5].equals(recodeType)) {
                    case_no = "民眾受理編號：";
                    case_addr = "搶修地點：";
				}

				data1.put(from[0], map.get("records_type_name"));
				// from_1, from_2 and from_3 are the display fields that EXCLUDE_COLUMNS keeps out
				// of the upload; from_2 is passed through TimeFormat.dateFormat before display.
				data1.put(from[1], case_no + allList.get(i).get("from_1").toString());
				data1.put(from[2],
						case_date
								+ TimeFormat.dateFormat(allList.get(i).get(
										"from_2").toString()));
				data1.put(from[3], case_addr
						+ allList.get(i).get("from_3").toString());
				data.add(data1);
			}
			DataAdapter adapter = new DataAdapter(ReUploadActivity.this, data,
					R.layout.list_uploadlist, from, to);
			listaAdapter = adapter;

			reUploadList.setAdapter(adapter);
			reUploadList
					.setSwipeListViewListener(new BaseSwipeListViewListener() {
						@Override
						public void onClickFrontView(int position) {
							super.onClickFrontView(position);
						}
					});
			// The swipe settings are applied again after each new adapter is set.
			reload();
		}

	}

	private void reload() {
		deviceWidth = getDeviceWidth();
		SettingsManager settings = SettingsManager.getInstance();

		reUploadList.setSwipeMode(settings.getSwipeMode());
		reUploadList.setSwipeActionLeft(settings.getSwipeActionLeft());
		reUploadList.setSwipeActionRight(settings.getSwipeActionRight());
		// The left offset leaves one fifth of the screen width visible; on a 1080-pixel-wide
		// screen the offset is 864 pixels.
		reUploadList.setOffsetLeft(deviceWidth * 4 / 5);
		reUploadList.setAnimationTime(settings.getSwipeAnimationTime());
		reUploadList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Fills each row from the KIND, DIGNO, DATE and ADDR entries and attaches a delete handler to
	 * its delete icon.
	 */
	public class DataAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String, Object>> mData;

		public DataAdapter(Context context,
				ArrayList<HashMap<String, Object>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The position is copied into a final local so that the delete dialog can use it
			// later; rows are built in allList order, so pos also indexes allList.
			final int pos = position;
			View rowView;
			rowView = super.getView(position, convertView, parent);
			TextView uploadListKind = (TextView) rowView
					.findViewById(R.id.uploadListKind);
			TextView uploadListNum = (TextView) rowView
					.findViewById(R.id.uploadListNum);
			TextView uploadListDate = (TextView) rowView
					.findViewById(R.id.uploadListDate);
			TextView uploadListLocation = (TextView) rowView
					.findViewById(R.id.uploadListLocation);
			ImageView delete = (ImageView) rowView
					.findViewById(R.id.supplyListDelete);
			uploadListKind.setText((String) mData.get(position).get("KIND"));
			// The kind label always gets the same green background, whatever the record type.
			uploadListKind.setBackgroundColor(0xFF008116);

			uploadListNum.setText((String) mData.get(position).get("DIGNO"));
			uploadListDate.setText((String) mData.get(position).get("DATE"));
			uploadListLocation.setText((String) mData.get(position)
					.get("ADDR"));

            delete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ReUploadActivity.this).setTitle("刪除紀錄")
                            .setMessage("是否確定要刪除此筆紀錄").setCancelable(false)
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
									// The storage key is "reUpload_" + records_type + "_" +
									// uploadTime; the success path in afterRun builds the same key
									// to delete a sent record.
									String key = "reUpload_"
											+ allList.get(pos).get("records_type")
											.toString()
											+ "_"
											+ allList.get(pos).get("uploadTime")
											.toString();
                                    GlobalVar.writeFiles(ReUploadActivity.this,  key, null, "DEL");
                                    // Reloading after the delete rebuilds rows and positions, so
                                    // the positions captured in older rows are replaced.
                                    refreshProjectList();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                }
            });

			return rowView;

		}
	}

	// 處裡按鈕點選事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reUploadBack:
			this.onBackPressed();
			this.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.reUploadSend:
			// Sending starts only when TransportFactory reports a connection; otherwise a message
			// says the network or the backend cannot be reached.
			if (TransportFactory.getInstance().haveInternet(this)) {
				goUpLoad();
			} else {
				ShareTool.alertMessage(ReUploadActivity.this, "網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應， 目前暫時無法使用此功能");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a send of the record at index 0 with a progress dialog; afterRun dismisses the
	 * dialog, and a successful send calls this method again for the next record.
	 */
	private void goUpLoad() {

		if (allList != null) {
			ListNum = 0;
			prodig = ProgressDialog.show(ReUploadActivity.this, "資料傳送中",
					"請稍候...");
			new ThreadWork(this).excute();
		}
	}

	@Override
	public void run() {
		String IP = this.getResources().getString(R.string.IPgis);
		String urlString = IP + "/tccgraAppWebServices/uploadCompleteReport2.aspx";
		//判斷檔案類型取得URL
		String[] records_types = GlobalVar.RECORDS_TYPE;
		// The send URL is chosen by looking up the record's type in GlobalVar.RECORDS_TYPE and
		// using the same index in RECORDS_SEND_URL.
		int i = Arrays.asList(records_types).indexOf(allList.get(ListNum).get("records_type").toString());
		String sendUrl = IP + GlobalVar.RECORDS_SEND_URL[i];

		try {
			HttpPostUtil conn;
			Map<String, String> map = new HashMap<String, String>();

			conn = new HttpPostUtil(sendUrl);

			Map<String, Object> bean = allList.get(ListNum);

			// Each record field becomes one multipart part: excluded display fields are skipped,
			// keys starting with "upPhoto_" are sent as file bytes under the key with that prefix
			// removed, and other non-empty values are sent as text.
			for (Object key : bean.keySet()) {
				final String keyName = key.toString();
				if (Arrays.asList(EXCLUDE_COLUMNS).indexOf(keyName) != -1) {
					// 略過不上傳的欄位
				} else if(keyName.startsWith("upPhoto_")) {
					conn.addFileParameter(keyName.replace("upPhoto_", ""), (byte[]) bean.get(key));
				} else if(!bean.get(key).toString().isEmpty()) {
					conn.addTextParameter(keyName, (String) bean.get(key));
				}
			}

			resultString = conn.send();
			InputStream inputStream;

			inputStream = new ByteArrayInputStream(resultString.getBytes());
			jsonObject = JsonTool.toJsonObject(inputStream);
		} catch (Exception ex) {
			resultString = "";
			jsonObject = null;
			ex.printStackTrace();
			Log.e("bg", "run-ex::" + ex.toString());
		}
	}

	@Override
	public void afterRun() {
		// The progress dialog is dismissed first, so it closes on every outcome, including errors.
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}

		try {
			// The empty-string test comes first, so jsonObject is never read after run has failed;
			// a non-empty reply with no "result" key throws and lands in the outer catch.
			if (!resultString.equals("")
					&& jsonObject.getString("result").equals("1")) // 成功上傳
			{

				// 刪除List
				String key = "reUpload_"
						+ allList.get(0).get("records_type").toString()
						+ "_" + allList.get(0).get("uploadTime").toString();
				// Index 0 is the record just sent, because goUpLoad always resets ListNum to 0.
				GlobalVar.writeFiles(ReUploadActivity.this,  key, null, "DEL");

				refreshProjectList();

				// After the reload, any records left are sent in turn; the success dialog appears
				// only once the list is empty.
				if (allList != null && allList.size() > 0) {
					goUpLoad();
				} else {
					new AlertDialog.Builder(ReUploadActivity.this)
							.setTitle("傳送成功")
							.setMessage("補傳紀錄已成功傳送").setCancelable(false)
							.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ReUploadActivity.this.onBackPressed();
									ReUploadActivity.this.overridePendingTransition(android.R.anim.slide_in_left,
											android.R.anim.slide_out_right);
								}
							}).show();
				}
			} else if (!resultString.equals("")
					&& !jsonObject.getString("result").equals("1")) // 上傳有問題
			{

				// The reply's "type" is the photo kind at which the server stopped, and
				// deleteSendedPhoto receives it as its kind argument.
				Integer detial = Integer.valueOf(jsonObject.getString("type")
						.toString()).intValue();

				// A stopAt other than -1 means the server stopped partway: the photos it took are
				// dropped from the record, and "Yes" resends the rest with ListNum unchanged. A
				// non-numeric stopAt throws and ends in the outer catch, which shows an error message.
				final int stopAt = Integer.valueOf(jsonObject.getString("stopAt").toString())
						.intValue();
				if (stopAt != -1) {
					deleteSendedPhoto(detial, stopAt);
					new AlertDialog.Builder(ReUploadActivity.this)
							.setTitle("資料傳送中斷")
							.setMessage("查驗照片數目過多，是否要重新傳送尚未送出的照片")
							.setCancelable(false)
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										prodig = ProgressDialog.show(
												ReUploadActivity.this,
												"資料傳送中", "請稍候...");
										new ThreadWork(ReUploadActivity.this)
												.excute();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}).setNegativeButton("否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Declining the resend only reloads the list; the shortened
									// record is already saved, so a later send uploads only the
									// remaining photos.
									refreshProjectList();
								}
							}).show();

				} else {
					ShareTool
							.alertMessage(ReUploadActivity.this, "網路驗證錯誤",
									"無法連接網路或後端數據庫沒有回應");

				}
			} else
			// 根本沒傳到後端
			{
				ShareTool
						.alertMessage(ReUploadActivity.this, "網路驗證錯誤",
								"無法連接網路或後端數據庫沒有回應");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("bg", "after-ex::" + ex.toString());
			ShareTool.alertMessage(ReUploadActivity.this, "網路驗證錯誤",
					"無法連接網路或後端數據庫沒有回應");
		}

	}

	/**
	 * Builds a PHOTOINFO string from the photo lists stored under keys "30" to "34" of the current
	 * record and adds each photo's bytes to conn as a file part.
	 */
	private String combinePhotoInfo(HttpPostUtil conn) {
		String photoList = "";
		boolean i_First = true;
		String photoKind = "";
		List<HashMap<String, Object>> photoData = null;
		try {
			// Kinds are visited in ascending order from 30 to 34, which is also the order that
			// deleteSendedPhoto uses when it counts sent photos.
			for (int i = 0; i < 5; i++) {
				switch (i) {
				case 0:
					photoKind = "30";
					photoData = (List<HashMap<String, Object>>) allList
							.get(ListNum).get(photoKind);
					break;
				case 1:
					photoKind = "31";
					photoData = (List<HashMap<String, Object>>) allList
							.get(ListNum).get(photoKind);
					break;
				case 2:
					photoKind = "32";
					photoData = (List<HashMap<String, Object>>) allList
							.get(ListNum).get(photoKind);
					break;
				case 3:
					photoKind = "33";
					photoData = (List<HashMap<String, Object>>) allList
							.get(ListNum).get(photoKind);
					break;
				case 4:
					photoKind = "34";
					photoData = (List<HashMap<String, Object>>) allList
							.get(ListNum).get(photoKind);
					break;
				}
				SharedPreferences pref = this.getSharedPreferences("Preference",
						Context.MODE_PRIVATE);
				// The user id is read from the "Preference" store and written into every photo
				// entry.
				final String userId = pref.getString("userId_preference", "");
				if (photoData != null) {
					for (int j = 0; j < photoData.size(); j++) {
						String[] LatLng = ((String) photoData.get(j)
								.get("LatLng")).split(",");
						// Entries are joined with ";" and their fields with ","; the first entry
						// has no leading separator.
						if (i_First) {
							i_First = false;
						} else {
							photoList += ";";
						}
						photoList += allList.get(ListNum).get("DIGNO").toString() + ",";
						photoList += photoKind + ",";
						// The Time value has its slashes removed and is cut to 7 characters; a
						// shorter value throws, and the catch then returns the entries built so
						// far.
						photoList += (((String) photoData.get(j)
								.get("Time")).replace("/", "")).substring(0, 7)
								+ ",";
						photoList += userId + ",";
						photoList += LatLng[0].trim() + ",";
						photoList += LatLng[1].trim() + ",";
						photoList += (String) photoData.get(j).get("Memo") + ",";
						// The last field matches the file part key added below, kind + "_PHOTO" +
						// j; j restarts at 0 for each kind, so keys are unique only together with
						// the kind.
						photoList += photoKind + "_PHOTO" + j;

						String key = photoKind + "_PHOTO" + j;
						if (photoData.get(j).get("ImgbyteArray") != null) {
							conn.addFileParameter(key,
									(byte[]) photoData.get(j).get("ImgbyteArray"));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("bg", "combinePhotoInfo-ex::" + ex.toString());
		}

		return photoList;
	}

	/**
	 * Drops what the server already took: the photos of every kind below kind, then the first
	 * stopAt photos of kind itself (their PHOTOINFO entries and "upPhoto_" parts), and saves the
	 * rest of the record. For example, kind 32 with stopAt 3 drops the 30 and 31 photos plus three
	 * 32 photos.
	 */
	private void deleteSendedPhoto(int kind, int stopAt) {
		try {
			Map bean = allList.get(ListNum);
			String photoList = "";
			int sent = 0;
			// PHOTOINFO entries are ";"-separated and their fields ","-separated; the second field
			// is the photo kind.
			for (String info : bean.get("PHOTOINFO").toString().split(";")) {
				String[] item = info.split(",");
				int type = Integer.valueOf(item[1]).intValue();
				// Because && binds tighter than || and evaluates lazily, sent counts only entries
				// of this exact kind. With kinds 30,32,32,32,32,33, kind 32 and stopAt 3, the 30
				// entry and three 32 entries are dropped, while the fourth 32 entry (sent is 3)
				// and the 33 entry are kept.
				if (type < kind || type == kind && sent++ < stopAt) {
					// 已上傳的照片
					for (String part : item) {
						// Every field of a dropped entry is tried as an "upPhoto_" key, so the
						// entry's photo-key field removes its matching file part.
						bean.remove("upPhoto_" + part);
					}
				} else {
					photoList += (photoList.isEmpty() ? "" : ";") + info;
				}
			}
			// The reduced record is saved through GlobalVar.updateRecords, so the photos removed
			// here are also gone from storage.
			bean.put("PHOTOINFO", photoList);
			GlobalVar.updateRecords(this, bean);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("bg", "deleteSendedPhoto-ex::" + ex.toString());
		}
	}

	/**
	 * Stores a photo list back on the current record under the key for its kind; kinds other than
	 * 30 to 34 are ignored.
	 */
	private void putListBack(List<HashMap<String, Object>> photoList, int kind) {

		switch (kind) {
		case 30:
			allList.get(ListNum).put("30", photoList);
			break;
		case 31:
			allList.get(ListNum).put("31", photoList);
			break;
		case 32:
			allList.get(ListNum).put("32", photoList);
			break;
		case 33:
			allList.get(ListNum).put("33", photoList);
			break;
		case 34:
			allList.get(ListNum).put("34", photoList);
			break;
		default:
			break;
		}
	}
}
