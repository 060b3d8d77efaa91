/*
 * Runs the app's home menu: it signs the user in, checks the installed version against the server,
 * offers an APK update, and opens feature screens from image buttons. Sign-in starts in onCreate,
 * either from saved preferences or from a login dialog. ThreadWork drives this class through
 * ThreadAdapter: run makes the network call and afterRun handles its JSON result. The action field
 * picks what run and afterRun do, and jsonObject, url and prodig carry state between them. The
 * login reply and the version check share action GET_APP_VERSION and are told apart by GlobalVar's
 * login flag. Menu taps are gated by a permission check, network availability and the user's
 * priority, and many send a usage log first.
 */
package com.sellavel.tccgra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.app.constructinfo.ConstructTabActivity;
import com.sellavel.tccgra.app.emergency.EmergencyCaseActivity;
import com.sellavel.tccgra.app.gis.GisActivity;
import com.sellavel.tccgra.app.history.HistorySearchActivity;
import com.sellavel.tccgra.app.inspection.InspectionListActivity;
import com.sellavel.tccgra.app.pipeproblem.PipeProblemProjectActivity;
import com.sellavel.tccgra.app.supplyimage.SupplyPictureListActivity;
import com.sellavel.tccgra.app.upload.ReUploadActivity;
import com.sellavel.tccgra.cctv.CCTVListViewActivity;
import com.sellavel.tccgra.complete.project.CompleteTabPrjActivity;
import com.sellavel.tccgra.project.TabProjectActivity;
import com.sellavel.tccgra.pubVar.GlobalFunction;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.qrcode.QrcodeActivity;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;
import ezek.tool.ZoomScale;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener,
		ThreadAdapter, DialogInterface.OnClickListener {
	/**
	 * Codes stored in action; run and afterRun branch on GET_APP_VERSION, DOWNLOAD_APP and CAMARA.
	 */
	private static final int GET_APP_VERSION = 0, GET_LICENSE_CASE = 1,
			DOWNLOAD_APP = 2, getMarquee = 3, CAMARA = 4;
	/**
	 * Menu buttons; each is wired to onClick(View), which dispatches on the view id.
	 */
	private ImageView mainConstructImgItem, mainSupplyImgItem,
			mainEmergencyCaseItem, mainCompleteCheckItem, mainPatrolImgItem,
			mainQueryImgItem, mainGis, mainReUpdate, logout;
	/**
	 * Progress dialog shown while a ThreadWork runs; afterRun dismisses it and sets it to null so
	 * a later run can reuse the field.
	 */
	private ProgressDialog prodig;
	private View loginView;
	/**
	 * Login dialog, built once by showLoginView and shown again after each failed or empty
	 * attempt.
	 */
	private AlertDialog dialog;
	private TextView mainUser, mainUnit, version;
	// 選擇分類用
	private int kind;
	/**
	 * Set by run when action is DOWNLOAD_APP and read by afterRun to choose between opening the
	 * installer and showing the failure dialog.
	 */
	private boolean downloadSuccess;
	/**
	 * Parsed server reply, written by run and read by afterRun; a failed request leaves the
	 * previous value in place, or null before the first success.
	 */
	private JSONObject jsonObject;
	private final String TAG = "~ezekYao~";
	/**
	 * url is rebuilt only while logged out (as the login request) or for CAMARA, so later version
	 * checks reuse the last login URL. versionValue is the installed version taken from GlobalVar.
	 */
	private String url = "", apkName, versionValue;
	// action
	// 0.GET_APP_VERSION,1.GET_LICENSE_CASE,2.DOWNLOAD_APP,3.getMarquee
	private int action = 0;
	/**
	 * ver_android starts empty, so onResume keeps asking the server until a reply's version
	 * matches versionValue.
	 */
	private String ver_android = "", url_android;
	public static Object fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Loads stored records from disk only when GlobalVar holds none, whether the list is null
		// or empty.
		if (GlobalVar.getInstance().getRecords() != null) {
			if (GlobalVar.getInstance().getRecords().size() == 0)
				GlobalVar.readRecords(this);
		} else
			GlobalVar.readRecords(this);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		ZoomScale.getInstance(this);
		mainConstructImgItem = (ImageView) this
				.findViewById(R.id.mainConstructImgItem);
		mainSupplyImgItem = (ImageView) this
				.findViewById(R.id.mainSupplyImgItem);
		mainEmergencyCaseItem = (ImageView) this
				.findViewById(R.id.mainEmergencyCaseItem);
		mainCompleteCheckItem = (ImageView) this
				.findViewById(R.id.mainCompleteCheckItem);
		mainPatrolImgItem = (ImageView) this
				.findViewById(R.id.mainPatrolImgItem);
		mainQueryImgItem = (ImageView) this.findViewById(R.id.mainQueryImgItem);
		mainGis = (ImageView) this.findViewById(R.id.mainGis);
		mainReUpdate = (ImageView) this.findViewById(R.id.mainReUpdate);
		logout = (ImageView) this.findViewById(R.id.logout);
		mainUser = (TextView) this.findViewById(R.id.mainUser);
		mainUnit = (TextView) this.findViewById(R.id.mainUnit);
		version = (TextView) this.findViewById(R.id.version);
		// The millisecond-timestamp prefix gives each activity instance one download file name,
		// which run writes and afterRun opens.
		apkName = new Date().getTime() + "tccgRA.apk";

		ImageButtonTool.setButtonFocusChanged(mainConstructImgItem);
		ImageButtonTool.setButtonFocusChanged(mainSupplyImgItem);
		ImageButtonTool.setButtonFocusChanged(mainEmergencyCaseItem);
		ImageButtonTool.setButtonFocusChanged(mainCompleteCheckItem);
		ImageButtonTool.setButtonFocusChanged(mainPatrolImgItem);
		ImageButtonTool.setButtonFocusChanged(mainQueryImgItem);
		ImageButtonTool.setButtonFocusChanged(logout);
		mainConstructImgItem.setOnClickListener(this);
		mainSupplyImgItem.setOnClickListener(this);
		mainEmergencyCaseItem.setOnClickListener(this);
		mainCompleteCheckItem.setOnClickListener(this);
		mainPatrolImgItem.setOnClickListener(this);
		mainQueryImgItem.setOnClickListener(this);
		mainGis.setOnClickListener(this);
		mainGis.setVisibility(View.VISIBLE);
		mainReUpdate.setOnClickListener(this);
		logout.setOnClickListener(this);
		// Starts sign-in before onResume runs; action is still its initial GET_APP_VERSION, so
		// afterRun handles the reply in its logged-out branch.
		mainlogin();
		// Kept for comparison with the server's ver_android in onResume and afterRun.
		versionValue = GlobalVar.getInstance().getVersion();
		version.append(GlobalVar.getInstance().getVersion());
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPath_mkdirs("~onResume~");

		// Reset on every resume so a leftover DOWNLOAD_APP from an update attempt does not make
		// the next run download again.
		action = GET_APP_VERSION;
		if (GlobalVar.getInstance().isLogin()) {
			// Only asks the server while the last known server version differs from the installed
			// one; run reuses url from the login request.
			if (!versionValue.equals(ver_android)) {
				prodig = ProgressDialog.show(this, "版本確認中", "請稍候...");
				ThreadWork work = new ThreadWork(this);
				work.excute();
			}
			mainUser.setText(GlobalVar.getInstance().getUserName());
			mainUnit.setText(GlobalVar.getInstance().getUnitName());

		}

	}

	/**
	 * Pre-fills the login form from saved preferences. If both account and password are saved, it
	 * signs in at once through ThreadWork; otherwise it shows the login dialog. The form view is
	 * kept in loginView because run reads the credentials from it.
	 */
	private void mainlogin() {
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		String account = settings.getString("userId_preference", "");
		String passWord = settings.getString("password_preference", "");
		loginView = LayoutInflater.from(this).inflate(R.layout.login, null);
		((EditText) loginView.findViewById(R.id.login_account))
				.setText(account);
		((EditText) loginView.findViewById(R.id.login_password))
				.setText(passWord);
		if (!account.equals("") && !passWord.equals(""))// 密碼被記下來了
		{
			prodig = ProgressDialog.show(this, "資料讀取中", "請稍候...");
			ThreadWork myWork = new ThreadWork(this);
			myWork.excute();
		} else
			showLoginView();

	}

	private void showLoginView() {
		// Builds the dialog once; setCancelable(false) and no outside-touch cancel leave the two
		// buttons, handled by onClick(DialogInterface, int), as the only way out.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_secure).setTitle("身份驗證")
					.setView(loginView).setPositiveButton("登入", this)
					.setNegativeButton("取消", this).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
		dialog.show();
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		// Logout is handled before the permission check below so it works for any account. It
		// clears the saved password, so mainlogin shows the login dialog on the next start, keeps
		// the saved account id, clears the cached user fields and ends the process.
		case R.id.logout:
			new AlertDialog.Builder(MainActivity.this).setTitle("登出")
					.setMessage("你是否確定登出此APP?").setCancelable(false)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
							settings.edit().putString("password_preference", "").commit();
							mainUnit.setText("");
							mainUser.setText("");
							GlobalVar.getInstance().setUnitId("");
							GlobalVar.getInstance().setUnitName("");
							GlobalVar.getInstance().setUserName("");
							GlobalVar.getInstance().setUserPriority("");
							System.exit(0);
						}
					}).setNegativeButton("否", null).show();
			return;
		}
		// Every other menu item needs ShareTool to report permission "102" for this context;
		// otherwise the tap is ignored without a message.
		if (!ShareTool.hasPermission(this, "102"))
			return;
		switch (clickedView.getId()) {
		case R.id.mainConstructImgItem:
			if (TransportFactory.getInstance().haveInternet(this)) {
				sendLog("10");
				// Reporting needs a connection even to show the choice dialog; the scan button
				// checks again because the network state can change while the dialog is open.
				QRDialog("欲通報的工程案件",
						"你可以直接掃描案件「挖掘道路許可書」上的QRcode條碼，"
								+ " 或是從工程清單中來挑選欲通報的工程案件",
						1);
			} else
				ShareTool.alertMessage(this, "網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應， 目前暫時無法使用此功能");
			break;
		case R.id.mainSupplyImgItem:
			if (TransportFactory.getInstance().haveInternet(this)) {
				sendLog("20");
			}
			// Unlike the report item, this dialog opens even offline; only the usage log depends
			// on the network.
			QRDialog("欲拍照的工程案件",
					"你可以掃描「挖掘道路許可書」上的QRcode條碼，"
							+ " 直接進行該案件施工照片拍攝，"
							+ " 或是從自選工程清單中繼續未完成的照片拍攝作業", 2);
			break;
		case R.id.mainEmergencyCaseItem:
			// Only priority 3 may open emergency cases, while the completion check below needs a
			// priority under 3, so no account reaches both.
			if (Integer.valueOf(GlobalVar.getInstance().getUserPriority()) == 3) {
				sendLog("30");
				Intent intent 	= new Intent(this, EmergencyCaseActivity.class);
				startActivity(intent);
			} else
				ShareTool.alertMessage(this, "身份驗證錯誤",
						"你的帳號無使用此功能的權限");
			break;
		case R.id.mainGis:
			// Reset to match the preselected item 0, since the choice listener only fires when the
			// user changes the selection.
			kind = 0;
			String[] GIS_type = getResources().getStringArray(
					R.array.queryMapIDType);
			new AlertDialog.Builder(this).setTitle("道挖圖資查詢")
					.setSingleChoiceItems(GIS_type, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int pos) {

									kind = pos;
								}
							})
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// kind 0 opens the road-excavation map and kind 1 the other
									// package's MainActivity. Both log menu 70, and any other
									// index does nothing.
									switch (kind) {
									case 0:
										sendLog("70");
										Intent intent = new Intent(
												MainActivity.this,
												GisActivity.class);
										startActivity(intent);
										break;
									case 1:
										sendLog("70");
										Intent intent1 = new Intent(
												MainActivity.this,
												com.example.artc.MainActivity.class);
										startActivity(intent1);
										break;
									}

								}
							}).setNegativeButton("取消", null)
					.setCancelable(false).show();
			break;
		case R.id.mainCompleteCheckItem:
			if (Integer.valueOf(GlobalVar.getInstance().getUserPriority()) < 3) {
				sendLog("40");
				if (TransportFactory.getInstance().haveInternet(this)) {
					Intent intent = new Intent(this,
							CompleteTabPrjActivity.class);
					startActivity(intent);
				} else
					ShareTool.alertMessage(this, "網路驗證錯誤",
							"無法連接網路或後端數據庫沒有回應， 目前暫時無法使用此功能");
			} else
				ShareTool.alertMessage(this, "身份驗證錯誤",
						"你的帳號無使用此功能的權限");
			break;
		case R.id.mainPatrolImgItem:
			// The inspection list needs a connection but sends no usage log.
			if (TransportFactory.getInstance().haveInternet(this)) {
				Intent intent = new Intent(this, InspectionListActivity.class);
				startActivity(intent);
			} else
				ShareTool.alertMessage(this, "網路驗證錯誤",
						"無法連接網路或後端數據庫沒有回應， 目前暫時無法使用此功能");
			break;
		case R.id.mainQueryImgItem:
			// Reset for the same reason as in the map dialog: item 0 is preselected, so kind must
			// start at 0.
			kind = 0;
			String[] type = getResources().getStringArray(
					R.array.queryProjectType);
			new AlertDialog.Builder(this).setTitle("道挖資訊查詢")
					.setSingleChoiceItems(type, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int pos) {
									kind = pos;
								}
							})
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									Intent intent;
									// Indexes follow R.array.queryProjectType; cases 0 to 2 log
									// menus 61 to 63, while the camera list (3) opens without a
									// log.
									switch (kind) {
									case 0: // 管線障礙查詢
										sendLog("61");
										intent = new Intent(MainActivity.this,PipeProblemProjectActivity.class);
										startActivity(intent);
										break;
									case 1: // 歷史資料查詢
										sendLog("62");
										intent =new Intent(MainActivity.this,HistorySearchActivity.class);
										startActivity(intent);
										break;
									case 2: // 施工路況資訊
										sendLog("63");
										intent = new Intent(MainActivity.this,ConstructTabActivity.class);
										startActivity(intent);

										break;
									case 3: // 攝影機路況資訊
										intent = new Intent(MainActivity.this,CCTVListViewActivity.class);
										startActivity(intent);
										break;
									}
								}
							}).setNegativeButton("取消", null).setCancelable(false).show();
			break;
		case R.id.mainReUpdate:
			// Re-upload opens offline as well; the log is sent only when a connection exists.
			if (TransportFactory.getInstance().haveInternet(this)) {

				sendLog("80");
			}

			Intent intent = new Intent(this, ReUploadActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Reports a menu use to the log service when online and does nothing offline. The query string
	 * carries the saved account id, the time from TimeFormat, the menu code and the OS; for
	 * example code "61" ends the URL with "&MENU_ID=61&DEV_OS=android". The reply is parsed and
	 * discarded, and any error is only logged.
	 */
	private void sendLog(String Typ) {
		if (TransportFactory.getInstance().haveInternet(this)) {
			String ip = getResources().getString(R.string.IPgis);
			String url_Log = ip
					+ "/tccgraAppWebServices/uploadAppLog.aspx?";
			SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
			String account = settings.getString("userId_preference", "");
			try {
				// Only the account is URL-encoded; an id such as "a b" becomes "a+b".
				url_Log = url_Log + "USER_ID="
						+ URLEncoder.encode(account, "UTF-8") + "&LOG_TIME="
						+ TimeFormat.getTimeWest() + "&MENU_ID=" + Typ
						+ "&DEV_OS=android";
				if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				final String url = url_Log;
				// The log goes out from its own thread, so a slow server doesn't hold up the menu.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JsonTool.toJsonObject(TransportFactory
									.getInstance().transport(url));
						} catch (Exception Err) {
							Log.e(TAG, "sendLog  err = " + Err.toString());
						}
					}
				}).start();

			} catch (Exception Err) {

				Log.e(TAG, "sendLog  err = " + Err.toString());

			}

		}

	}

	/**
	 * Offers two ways to pick a project for projectId 1 (report) or 2 (photos). Scanning needs a
	 * connection and hands projectId to QrcodeActivity. Picking from a list opens
	 * TabProjectActivity with projectId 1, or SupplyPictureListActivity with no extra. For any
	 * other id the list button does nothing.
	 */
	private void QRDialog(String title, String content, final int projectId) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(content)
				.setCancelable(false)
				.setPositiveButton("掃描路證條碼",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (TransportFactory.getInstance()
										.haveInternet(MainActivity.this)) {
									Intent intent = new Intent(
											MainActivity.this,
											QrcodeActivity.class);
									intent.putExtra("projectId", projectId);
									startActivity(intent);
								} else
									ShareTool.alertMessage(MainActivity.this,
											"網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， "
													+ "目前暫時無法使用此功能");
							}
						})
				.setNeutralButton("從清單中挑選",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Intent intent;
								switch (projectId) {
								case 1: // 通報
									intent = new Intent(MainActivity.this,
											TabProjectActivity.class);
									intent.putExtra("projectId", 1);
									startActivity(intent);
									break;
								case 2: // 拍照
									intent = new Intent(MainActivity.this,
											SupplyPictureListActivity.class);
									startActivity(intent);
									break;
								}
							}
						})
				.setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				}).show();

	}

	/**
	 * Handles the login dialog's buttons. Login starts a ThreadWork only when both fields are
	 * filled and a connection exists. AlertDialog closes on any button press, which is why the
	 * empty-field path calls showLoginView again. Being offline leaves through onBackPressed, and
	 * Cancel ends the process.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (!((EditText) loginView.findViewById(R.id.login_account))
					.getText().toString().equals("")
					&& !((EditText) loginView.findViewById(R.id.login_password))
							.getText().toString().equals("")) {
				if (TransportFactory.getInstance().haveInternet(this)) {
					prodig = ProgressDialog.show(this, "資料讀取中", "請稍候...");
					ThreadWork myWork = new ThreadWork(this);
					myWork.excute();
				} else
					new AlertDialog.Builder(this)
							.setTitle("網路驗證錯誤")
							.setMessage("無法連接網路或後端數據庫沒有回應， 即將關閉程式")
							.setCancelable(false)
							.setPositiveButton(
									"知道了",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialogInterface,
												int buttonWhich) {

											MainActivity.this.onBackPressed();
										}
									}).show();
			} else
				new AlertDialog.Builder(this)
						.setTitle("資料輸入檢核錯誤")
						.setMessage("[帳號]與[密碼]皆須輸入")
						.setCancelable(false)
						.setPositiveButton("知道了",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface,
											int buttonWhich) {
										showLoginView();
									}
								}).show();
		}
		if (which == DialogInterface.BUTTON_NEGATIVE)
			System.exit(0);
	}

	/**
	 * Runs the request chosen by action. For DOWNLOAD_APP it saves url_android as apkName in the
	 * app's external Downloads dir and records success. Then, for every action, url is rebuilt as
	 * the login request while logged out, and url is fetched and parsed into jsonObject. Errors
	 * are only logged, so afterRun must cope with a stale or null jsonObject.
	 */
	@Override
	public void run() {
		String ip = getResources().getString(R.string.IPgis);

		try {
			if (action == DOWNLOAD_APP)
				downloadSuccess = TransportFactory.downLoadFile(url_android,
						apkName, getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
								+ "/");
			else if (action == CAMARA) {
				String camaraIp = getString(R.string.camaraIp);
				url = camaraIp + "/twcwm/wm14901_getWebCamList_json.jsp?login_check=PASS";
			}
			// Credentials are read from loginView on each run, so a retry after editing the form
			// sends the new values.
			if (!GlobalVar.getInstance().isLogin()) {
				String account = ((EditText) loginView
						.findViewById(R.id.login_account)).getText().toString();
				String password = ((EditText) loginView
						.findViewById(R.id.login_password)).getText()
						.toString();
				url = ip + "/tccgraAppWebServices/verifyLogin2.aspx?";
				try {
					url = url + "userId=" + URLEncoder.encode(account, "UTF-8")
							+ "&password="
							+ URLEncoder.encode(password, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// The CAMARA request is read as UTF-8; every other request uses the one-argument
			// transport call.
			if (action == 4)
				jsonObject = JsonTool.toJsonObject(TransportFactory
						.getInstance().transport(url, "UTF-8"));
			else
				jsonObject = JsonTool.toJsonObject(TransportFactory
						.getInstance().transport(url));

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("~Yao~", e.toString());
		}
	}

	/**
	 * Handles run's result: it always dismisses the progress dialog first, then branches on
	 * action. Any exception lands in the catch, including a null jsonObject in the logged-out
	 * branch. The catch marks the user logged out, shows the login dialog after the alert and
	 * resets action to GET_APP_VERSION.
	 */
	@Override
	public void afterRun() {
		try {
			if (prodig != null) {
				prodig.dismiss();
				prodig = null;

			}

			if (action == GET_APP_VERSION) {
				// When logged in, this is the version check, so only ver_android and url_android
				// are read.
				if (GlobalVar.getInstance().isLogin()) { // 已登入
					if (jsonObject != null) {
						try {
							// getString throws JSONException when the key is missing. That
							// exception is caught just below and only logged, so the version check
							// ends without a dialog.
							if (jsonObject.getString("ver_android") != null) {

								ver_android = jsonObject
										.getString("ver_android");
								if (!versionValue.equals(ver_android)) {
									url_android = jsonObject
											.getString("url_android");
									versionCheckGo();
								}
							}
						} catch (Exception err) {
							err.printStackTrace();
							Log.e("QQ", jsonObject.toString());
						}

					}
				} else { // 首次登入
					// When logged out, this is the login reply, and result "1" means the server
					// accepted it. The base data is cached in GlobalVar and on disk before
					// GlobalFunction.iniBaseData runs. The typed credentials are then saved so
					// mainlogin can sign in without the dialog next time.
					if (jsonObject.getString("result").equals("1")) {
						GlobalVar.setBaseData(jsonObject.toString());
						GlobalVar.writeBaseData(this);
						// 設定基本資料
						GlobalFunction.iniBaseData(jsonObject);
						SharedPreferences settings = getSharedPreferences(
								"Preference", MODE_PRIVATE);
						settings.edit()
								.putString(
										"userId_preference",
										((EditText) loginView
												.findViewById(R.id.login_account))
												.getText().toString()).commit();
						settings.edit()
								.putString(
										"password_preference",
										((EditText) loginView
												.findViewById(R.id.login_password))
												.getText().toString()).commit();
						mainUser.setText(GlobalVar.getInstance().getUserName());
						mainUnit.setText(GlobalVar.getInstance().getUnitName());

						// Unlike in the logged-in branch, a missing ver_android here throws to the
						// outer catch and is shown as a network error, after the credentials were
						// already saved.
						ver_android = jsonObject.getString("ver_android");
						if (!versionValue.equals(ver_android)) {
							url_android = jsonObject.getString("url_android");
							versionCheckGo();
						}
						// opt returns null for a missing key, so the camera URL falls back to a
						// fixed value.
						if (jsonObject.opt("url_camera") != null)
							GlobalVar.getInstance().setUrlCamera(
									jsonObject.getString("url_camera"));
						else
							GlobalVar
									.getInstance()
									.setUrlCamera(
											"http://203.0.113.10:8018/oview.aspx?http://127.0.0.1:8988");
					} else {
						// On rejected credentials, the alert is followed by the login dialog
						// again, still holding the entered values.
						new AlertDialog.Builder(this).setTitle("身份驗證錯誤")
								.setMessage("[帳號]或[密碼]不正確")
								.setCancelable(false)
								.setPositiveButton("知道了",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface,int which) {
												GlobalVar.getInstance().setLogin(false);
												showLoginView();
											}
										}).show();
					}

				}
			} else if (action == DOWNLOAD_APP) {
				// The file path must match the one run downloaded to: the app's external Downloads
				// dir plus apkName.
				if (downloadSuccess) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri outputFileUri;
					File tmpFile = new File(
							getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
									+ "/", apkName);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						outputFileUri = FileProvider.getUriForFile(this,
								this.getApplicationContext().getPackageName()
										+ ".provider", tmpFile);
					} else
						outputFileUri = Uri.fromFile(tmpFile);
					intent.setDataAndType(outputFileUri,
							"application/vnd.android.package-archive");
					startActivity(intent);
				} else {
					// On a failed download the user is sent back with the same slide animation
					// used elsewhere; action stays DOWNLOAD_APP until onResume resets it.
					new AlertDialog.Builder(this).setTitle("下載失敗")
							.setMessage("尚未連接網路或後端伺服主機忙碌中")
							.setCancelable(false)
							.setPositiveButton("確定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {
											onBackPressed();
											overridePendingTransition(
													android.R.anim.slide_in_left,
													android.R.anim.slide_out_right);
										}
									}).show();
				}
			}else if (action == CAMARA) { // 攝影機路況資訊
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				bundle.putString("jsonObject", jsonObject.toString());
				intent.putExtras(bundle);
				intent.setClass(this, CCTVListViewActivity.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			new AlertDialog.Builder(this)
					.setTitle("網路驗證錯誤")
					.setMessage("無法連接網路或後端數據庫沒有回應， 即將關閉程式")
					.setCancelable(false)
					.setPositiveButton("知道了",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
										GlobalVar.getInstance().setLogin(false);
										if (!GlobalVar.getInstance().isLogin()) {
											showLoginView();
										}
								}
							}).show();
			e.printStackTrace();

			Log.e("QQ", "mainactivity err " + e.toString());

			// Set back so the next login attempt from the dialog is handled by the login branch
			// rather than a download or camera branch.
			action = GET_APP_VERSION;
		}
	}

	/**
	 * Asks whether to update. Accepting switches action to DOWNLOAD_APP and starts ThreadWork,
	 * whose afterRun opens the installer. Declining leaves through onBackPressed, as the message
	 * warns.
	 */
	private void versionCheckGo() {
		new AlertDialog.Builder(this)
				.setTitle("版本更新")
				.setMessage("你目前使用的版本不是最新的,未完成更新將退出App,是否要下載更新？")
				.setCancelable(false)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						action = DOWNLOAD_APP;
						prodig = ProgressDialog.show(MainActivity.this,
								"APP更新中", "請稍候...");
						ThreadWork downld = new ThreadWork(MainActivity.this);
						downld.excute();
					}
				})
				.setNegativeButton("現在不要", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						MainActivity.this.onBackPressed();
						MainActivity.this.overridePendingTransition(
								android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Creates Android/data/<package> on external storage and the app's external files dir when
	 * either is missing; called from each onResume. A failed mkdirs is only logged.
	 */
	private void setPath_mkdirs(String when) {
		File baseDir = new File(
				Environment.getExternalStorageDirectory(),
				"/Android/data/" + getPackageName());
		if (!baseDir.exists()) { // directory is not created
			if (!baseDir.mkdirs()) {
				Log.e(TAG, "~~ mkdirs failed to create directory~~");
			}
		}
		File baseRootDir = new File(this.getExternalFilesDir(null), "");
		if (!baseRootDir.exists()) { // directory is not created
			if (!baseRootDir.mkdirs()) {
				Log.e(TAG,
						"~~ getExternalFilesDir  failed to create directory~~");
			}
		}

	}

}
