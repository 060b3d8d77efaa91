/*
 * Shows one record's photo folders, picture1 to picture9 plus a pipe-problem folder, with their
 * photo counts. It lets the user pick a route, take photos into a chosen folder and upload every
 * stored photo. Records live in GlobalVar's shared list at index itemId and are saved with
 * writeRecords after each change. The class is its own ThreadAdapter: each ThreadWork runs run()
 * for network work and then afterRun(), and the fields action and isSendData choose among three
 * jobs: loading the route list, looking up an address for a new photo, or sending one photo. An
 * upload is a chain: each afterRun that sees a good reply moves picCount, folderNum and
 * folderListNum forward and starts the next ThreadWork, until the server's count equals the local
 * total.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.LocationFormat;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for every view, as ThreadAdapter for background jobs and as item listener
 * for the route menu. All three roles share the instance fields below, so a job's inputs and
 * results pass through fields rather than parameters.
 */
public class SupplyFolderActivity extends Activity implements android.view.View.OnClickListener, ThreadAdapter,QuickAction.OnActionItemClickListener {
    /**
     * Location service handle; updates are requested in onCreate and onResume and removed in
     * onPause.
     */
    private LocationManager lm;
    /**
     * Both listeners write the same latlng array, so whichever provider reports last sets the
     * coordinates.
     */
    private LocationListener locationGpsListener;
    private LocationListener locationWifiListener;

    private final String TAG = "~ezekYao~";
    /**
     * Values of action. GET_VIDEO_LIST sends run and afterRun into the route-list branch; any
     * other value, including the 0 that afterRun leaves behind, means a photo job chosen by
     * isSendData.
     */
    private final int GET_VIDEO_LIST = 1;
    private final int SEND_DATA = 2;
    /**
     * Folder id that TurnToFolder receives for the pipe-problem folder; it opens a different
     * screen than ids 1 to 9.
     */
    private static final int PIPE_PROBLEM_ID = 12;
    /**
     * Key, inside each pipe-problem entry, of that entry's list of photo maps.
     */
    private final static String MAP_PICTURE_LIST_NAME = "map_picture_list";


    /**
     * Folder icons picture1 to picture9 and the pipe-problem folder; each opens its folder through
     * TurnToFolder.
     */
    private ImageView
            constructFolderCamera,  //相機
            picture1, picture2, picture3, picture4, picture5, picture6, picture7, picture8,
            picture9, folderPipeProblem;
    private TextView
            pictureTitle,           //資料夾名稱
            pictureInfoTitle, supplyListMeasureType;
    private Button
            pictureBack,            //返回
            pictureSend;            //上傳照片
    /**
     * Labels showing each folder's count, written by refreshNum.
     */
    private TextView
            picture1Num, picture2Num, picture3Num, picture4Num, picture5Num, picture6Num,
            picture7Num, picture8Num, picture9Num, folderPipeProblemNum;
    /**
     * Photo counts per folder, cached by refreshNum. The upload order, its folder boundaries and
     * the final completeness check all read these cached values, so they are refreshed before any
     * send or retry starts.
     */
    private int
            numberOfPicture1, numberOfPicture2, numberOfPicture3, numberOfPicture4, numberOfPicture5,
            numberOfPicture6, numberOfPicture7, numberOfPicture8, numberOfPicture9,
            numberOfPipeProblemTotal, numberOfPipeProblem;
    /**
     * 0-based position chosen in the photo-type dialog; the folder name is picture plus kind + 1.
     * Saved across recreation together with tmpFile.
     */
    private int kind;
    /**
     * Index of this screen's record in GlobalVar.getRecords(), read from the intent on every
     * resume.
     */
    private int itemId;
    /**
     * Job selector read by run and afterRun; see GET_VIDEO_LIST.
     */
    private int action;
    /**
     * Server photo-type code of the photo being uploaded; afterRun also reads it to tell whether
     * the photo just sent came from the pipe-problem folder ("8").
     */
    private String picType = "";
    /**
     * Content URI of tmpFile, handed to the camera as its output target.
     */
    private Uri outputFileUri;
    private boolean picOK = true;
    private boolean hasStop = false;
    /**
     * Progress dialog for the address lookup after a photo is taken.
     */
    private ProgressDialog dialog;
    /**
     * Progress dialog for route loading and uploading; set to null whenever dismissed so later
     * code can test it.
     */
    private ProgressDialog prodig;
    /**
     * Raw server reply of the last upload; empty after a failure, which afterRun treats as an
     * interruption.
     */
    private String resultString = "";
    private String appno;
    private String digno;
    /**
     * Current latitude and longitude as six-decimal strings, seeded from GlobalVar and overwritten
     * by both location listeners.
     */
    private String[] latlng = new String[2];
    /**
     * tmpFile is the file the camera writes to; folderRoot is its directory under the app's
     * external data folder for this digno.
     */
    private File tmpFile = null, folderRoot = null;
    /**
     * Name of the folder the current photo goes to, picture1 to picture9; set when the photo-type
     * dialog is confirmed and read by addPicture.
     */
    private String         nameOfFolder    = "";
    /**
     * Photo list of that folder, taken from the record when the dialog is confirmed; addPicture
     * appends to this same list object.
     */
    private List<HashMap<String, Object>> folderList = null;
    /**
     * False only between a successful capture and the end of its address lookup; while false, run
     * looks up an address instead of uploading and onResume does not reload the route list.
     */
    private boolean        isSendData      = true;
    /**
     * Address found for the latest photo's coordinates; a result of "0" is replaced by a
     * placeholder text in afterRun.
     */
    private String         addressFromLocation = "";
    private boolean        hasAllSend      = false;
    /**
     * 1-based position of the photo being uploaded in the overall order: picture1 to picture9,
     * then the pipe-problem photos.
     */
    private int            picCount        = 1;
    /**
     * Same value TurnToFolder sends as from_act.
     */
    private static final int FROM_NORMAL_FOLDER = 1111;//從普通資料夾進入
    /**
     * Parsed server reply handed from run to afterRun; null after any failure in run.
     */
    private JSONObject jsonObject;
    private Map bean;
    /**
     * folderNum is the photo index inside the current folder or pipe-problem entry; folderListNum
     * is the index of the current pipe-problem entry.
     */
    private int folderNum = 0;
    private int folderListNum = 0;
    /**
     * Pipe number returned by the last successful upload and sent back as PIPE_PNO_PARM with each
     * pipe-problem photo; reset to empty when a new send starts.
     */
    private String pipePno = "";
    /**
     * Address of the current pipe-problem entry; it is assigned only when a pipe-problem photo is
     * chosen, yet it is sent with every upload.
     */
    private String address = "";

    /**
     * Binds views and listeners, starts location updates and restores the capture target; record
     * data and the route list are loaded later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supply_folder);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);

        // Loads the saved records into GlobalVar before anything reads them by itemId.
        GlobalVar.readRecords(this);
        constructFolderCamera = (ImageView) findViewById(R.id.constructFolderCamera);
        pictureBack = (Button) findViewById(R.id.pictureBack);
        pictureSend = (Button) findViewById(R.id.pictureSend);
        picture1 = (ImageView) findViewById(R.id.picture1);
        picture2 = (ImageView) findViewById(R.id.picture2);
        picture3 = (ImageView) findViewById(R.id.picture3);
        picture4 = (ImageView) findViewById(R.id.picture4);
        picture5 = (ImageView) findViewById(R.id.picture5);
        picture6 = (ImageView) findViewById(R.id.picture6);
        picture7 = (ImageView) findViewById(R.id.picture7);
        picture8 = (ImageView) findViewById(R.id.picture8);
        picture9 = (ImageView) findViewById(R.id.picture9);
        folderPipeProblem = (ImageView) findViewById(R.id.folderPipeProblem);

        pictureTitle = (TextView) findViewById(R.id.pictureTitle);
        pictureInfoTitle = (TextView) findViewById(R.id.pictureInfoTitle);

        picture1Num = (TextView) findViewById(R.id.picture1Num);
        picture2Num = (TextView) findViewById(R.id.picture2Num);
        picture3Num = (TextView) findViewById(R.id.picture3Num);
        picture4Num = (TextView) findViewById(R.id.picture4Num);
        picture5Num = (TextView) findViewById(R.id.picture5Num);
        picture6Num = (TextView) findViewById(R.id.picture6Num);
        picture7Num = (TextView) findViewById(R.id.picture7Num);
        picture8Num = (TextView) findViewById(R.id.picture8Num);
        picture9Num = (TextView) findViewById(R.id.picture9Num);
        folderPipeProblemNum = (TextView) findViewById(R.id.folderPipeProblemNum);
        ImageButtonTool.setButtonFocusChanged(picture1);
        ImageButtonTool.setButtonFocusChanged(picture2);
        ImageButtonTool.setButtonFocusChanged(picture3);
        ImageButtonTool.setButtonFocusChanged(picture4);
        ImageButtonTool.setButtonFocusChanged(picture5);
        ImageButtonTool.setButtonFocusChanged(picture6);
        ImageButtonTool.setButtonFocusChanged(picture7);
        ImageButtonTool.setButtonFocusChanged(picture8);
        ImageButtonTool.setButtonFocusChanged(picture9);
        ImageButtonTool.setButtonFocusChanged(folderPipeProblem);

        supplyListMeasureType = (TextView) findViewById(R.id.supplyListMeasureType);
        supplyListMeasureType.setOnClickListener(this);

        constructFolderCamera.setOnClickListener(this);
        pictureBack.setOnClickListener(this);
        pictureSend.setOnClickListener(this);
        picture1.setOnClickListener(this);
        picture2.setOnClickListener(this);
        picture3.setOnClickListener(this);
        picture4.setOnClickListener(this);
        picture5.setOnClickListener(this);
        picture6.setOnClickListener(this);
        picture7.setOnClickListener(this);
        picture8.setOnClickListener(this);
        picture9.setOnClickListener(this);
        folderPipeProblem.setOnClickListener(this);

        // The listeners are created once here and reused by every requestLocationUpdates call.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();
        requestLocationUpdates();
        // Start from the last coordinates stored globally, so a photo can be taken before this
        // screen's first fix arrives.
        latlng[0] = GlobalVar.getInstance().getLatNow();
        latlng[1] = GlobalVar.getInstance().getLngNow();

        kind = 0;
        // When the activity is recreated while the camera is open, restore the file the camera
        // writes to so that onActivityResult can find it.
        if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
            tmpFile = new File(savedInstanceState.getString("tmpFile"));
            kind = savedInstanceState.getInt("kind");
        }
    }

    /**
     * Saves the capture target only when one exists; onCreate restores it only when the tmpFile
     * key is present.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tmpFile != null) {
            outState.putString("tmpFile", tmpFile.getPath());
            outState.putInt("kind", kind);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Extras are re-read on every resume, and the route list is reloaded unless an address
        // lookup is still running.
        itemId = getIntent().getIntExtra("itemId", 0);
        digno = getIntent().getStringExtra("digno");
        appno = getIntent().getStringExtra("appno");
        initAuto();
        // Registers the listeners again that onPause removed.
        requestLocationUpdates();
        // onActivityResult runs before onResume and clears isSendData. Skipping the route load
        // then keeps getVideoList from switching action to GET_VIDEO_LIST while the address lookup
        // is pending.
        if (isSendData) {
            getVideoList();
        }
    }

    /**
     * Stops both location listeners while the screen is not in front; onResume registers them
     * again.
     */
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

    /**
     * Registers both listeners with zero minimum time and distance, so every fix the providers
     * report is delivered. With neither fine nor coarse permission it returns without registering,
     * and latlng keeps its last value.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
        // The network provider is requested only when the device has one.
        if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
    }

    /**
     * Shows the record's PRJNAME and refreshes the counts, but only when itemId is a valid index;
     * otherwise the title and counts keep their previous values, which start at 0.
     */
    private void initAuto() {
        if (GlobalVar.getRecords() != null && GlobalVar.getRecords().size() > 0 && GlobalVar.getRecords().size() > itemId) {
            pictureInfoTitle.setText(((String) GlobalVar.getRecords().get(itemId).get("PRJNAME")).toString());
            refreshNum();
        }
    }

    /**
     * Recomputes every folder count from the stored record and shows it on the labels; a missing
     * folder list counts as 0.
     */
    private void refreshNum() {
        // 每次回到普通資料夾列表時，更新照片剩餘資料
        numberOfPicture1 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture1"));
        numberOfPicture2 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture2"));
        numberOfPicture3 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture3"));
        numberOfPicture4 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture4"));
        numberOfPicture5 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture5"));
        numberOfPicture6 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture6"));
        numberOfPicture7 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture7"));
        numberOfPicture8 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture8"));
        numberOfPicture9 = folderImgNum((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture9"));
        // 管線問題只能看到總數
        numberOfPipeProblemTotal = 0;
        // Adds up the photo lists of all pipe-problem entries, and an entry with no list adds 0.
        // Entries with 3 photos, no list and 2 photos give 5.
        if(GlobalVar.getRecords().get(itemId).get("folderPipeProblem")!=null){
            for (int i = 0; i < ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).size(); i++) {
                int size = 0;
                if(((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(i).get(MAP_PICTURE_LIST_NAME)!=null){
                    size = ((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(i).get(MAP_PICTURE_LIST_NAME)).size();
                }

                for (int j = 0; j < size; j++) {
                    numberOfPipeProblemTotal++;
                }
            }
        }

        // The count shown and used for uploading is this total over all entries.
        numberOfPipeProblem = numberOfPipeProblemTotal;

        picture1Num.setText(String.valueOf(numberOfPicture1));
        picture2Num.setText(String.valueOf(numberOfPicture2));
        picture3Num.setText(String.valueOf(numberOfPicture3));
        picture4Num.setText(String.valueOf(numberOfPicture4));
        picture5Num.setText(String.valueOf(numberOfPicture5));
        picture6Num.setText(String.valueOf(numberOfPicture6));
        picture7Num.setText(String.valueOf(numberOfPicture7));
        picture8Num.setText(String.valueOf(numberOfPicture8));
        picture9Num.setText(String.valueOf(numberOfPicture9));
        folderPipeProblemNum.setText(String.valueOf(numberOfPipeProblem));
    }

    /**
     * Dispatches view clicks: folder icons open a folder screen, the camera icon captures a new
     * photo, back leaves, send starts the upload chain, and the route label opens the route menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folderPipeProblem:
                TurnToFolder(PIPE_PROBLEM_ID);
                break;
            case R.id.picture1:
                TurnToFolder(1);
                break;
            case R.id.picture2:
                TurnToFolder(2);
                break;
            case R.id.picture3:
                TurnToFolder(3);
                break;
            case R.id.picture4:
                TurnToFolder(4);
                break;
            case R.id.picture5:
                TurnToFolder(5);
                break;
            case R.id.picture6:
                TurnToFolder(6);
                break;
            case R.id.picture7:
                TurnToFolder(7);
                break;
            case R.id.picture8:
                TurnToFolder(8);
                break;
            case R.id.picture9:
                TurnToFolder(9);
                break;
            case R.id.constructFolderCamera:
                // Like a folder's own camera: the route first, then the folder the photo goes to.
                if (routeNum == null || "".equals(routeNum)) {
                    ShareTool.alertMessage(this, "資料驗證錯誤", "請先挑選路段再進行拍照!");
                } else if (!latlng[0].equals("")) {
                    // kind is reset before the dialog, so an untouched dialog means the first
                    // type, matching the preselected item 0.
                    kind = 0;
                    new AlertDialog.Builder(this).setTitle("照片種類").setSingleChoiceItems(R.array.supplyFolderType, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            kind = pos;
                        }
                    }).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Position 2 in the type list gives folder picture3.
                            nameOfFolder = "picture" + (kind + 1);
                            folderList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get(nameOfFolder);
                            folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/" + nameOfFolder);
                            folderRoot.mkdirs();
                            // The file is named after the folder list's next index, so it matches
                            // the index addPicture will store: a last index of 4 gives 5.jpg.
                            tmpFile = new File(folderRoot, folderImgIndex(folderList) + ".jpg");
                            // The camera app receives a content URI from the app's FileProvider
                            // rather than a file path; the authority is the package name plus
                            // .provider.
                            outputFileUri = FileProvider.getUriForFile(SupplyFolderActivity.this, getPackageName() + ".provider", tmpFile);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            // Request code 0 is the one onActivityResult checks.
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
                        }
                    }).setNegativeButton("取消", null).setCancelable(false).show();
                } else {
                    ShareTool.alertMessage(this, "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
                }
                break;
            case R.id.pictureBack:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                break;
            case R.id.pictureSend:
                // An upload starts only with a network connection and at least one photo; the
                // total uses the counts cached by refreshNum.
                if (TransportFactory.getInstance().haveInternet(this)) {
                    int numberOfPicTotal = numberOfPicture1+ numberOfPicture2+ numberOfPicture3+ numberOfPicture4+
                            numberOfPicture5+ numberOfPicture6+ numberOfPicture7+ numberOfPicture8+ numberOfPicture9+
                            numberOfPipeProblem;
                    if(numberOfPicTotal != 0){
                        // Reset the upload cursors so the chain starts at the first photo of
                        // picture1 with no pipe number.
                        picCount = 1;
                        folderNum = 0;
                        folderListNum = 0;
                        pipePno = "";
                        action = SEND_DATA;
                        prodig = ProgressDialog.show(this, "資料傳送中", "請稍候...");
                        new ThreadWork(this).excute();
                    }else{
                        ShareTool.alertMessage(
                                SupplyFolderActivity.this,
                                "照片數量驗證錯誤",
                                "目前資料夾沒有照片可以傳送");
                    }
                } else {
                    ShareTool.alertMessage(
                            SupplyFolderActivity.this,
                            "網路驗證錯誤",
                            "無法連接網路或後端數據庫沒有回應，"
                                    + " 無法使用此功能");
                }

                break;
        }

        // The route label is handled outside the switch; it shows the route menu only after the
        // route list has loaded and putMesureType has built it.
        if (v == supplyListMeasureType && mesureTypeAction != null) {
            mesureTypeAction.show(supplyListMeasureType);
        }
    }
    /**
     * Finishes a capture started with request code 0: the photo is shrunk, turned upright, stamped
     * with the current time and written back over the same file, then an address lookup runs
     * before the photo is recorded. A cancelled capture does nothing, and a failure during
     * processing shows an error and records nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                // Decodes a downsampled bitmap, requested at 600 by 600.
                Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), 600, 600);
                // The rotation is read from the file before the file is overwritten.
                int rotatedeg = ImageFormat.resolveBitmapOrientation(tmpFile);
                bmp = ImageFormat.applyOrientation(bmp, rotatedeg);
                String getTime = TimeFormat.getTime();
                // The watermark is the current time without seconds.
                String watermarktime = TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(getTime));
                bmp = ImageFormat.setTextToBmp(bmp, watermarktime);
                // Overwrites tmpFile with the processed JPEG at quality 100.
                OutputStream stream = new FileOutputStream(tmpFile.getPath().toString());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.write(bytes.toByteArray());
                stream.flush();
                stream.close();
                // isSendData false makes the next run do the address lookup and makes afterRun
                // record the photo.
                isSendData = false;
                dialog = ProgressDialog.show(this, "座標轉換中", "請稍候...");
                new ThreadWork(this).excute();
            } catch (Exception e) {
                e.printStackTrace();
                ShareTool.alertMessage(this, "照片處理失敗", "照片無法處理，請重新拍照");
            }
        }
    }
    /**
     * Appends a photo entry for tmpFile to the folder chosen in the type dialog and saves the
     * records. The entry carries the next index, the capture time, the coordinates as "lat,lng",
     * the looked-up address, and the selected route number and name.
     */
    private void addPicture() {
        List<HashMap<String, Object>> oldList = new ArrayList<HashMap<String, Object>>();
        oldList = folderList;
        List<HashMap<String, Object>> newList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The first photo of a folder gets index "0"; later ones get the last entry's index plus
        // 1, the same value folderImgIndex used for the file name.
        if (oldList == null || oldList.size() == 0) {
            data.put("index", "0");
        } else {
            int index = Integer.valueOf((String) oldList.get(oldList
                    .size() - 1).get("index")) + 1;
            data.put("index", String.valueOf(index));
        }

        data.put("imgImg", tmpFile.getPath());
        data.put("imgTime", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
        data.put("imgLatLng", latlng[0] + "," + latlng[1]);
        data.put("imgLocation", addressFromLocation);
        data.put("ADD_NUM", routeNum);
        data.put("ADD_NUM_NM", routeNumNM);
        newList.add(data);

        // With no list yet, the one-entry list becomes the folder; otherwise the entry is added to
        // the list the record already holds, and put stores that same list again.
        if (oldList == null)
            GlobalVar.getRecords().get(itemId).put(nameOfFolder, newList);
        else {
            oldList.addAll(newList);
            GlobalVar.getRecords().get(itemId).put(nameOfFolder, oldList);
        }
        // Persist the change, then recount so the folder's number on screen includes the new
        // photo.
        GlobalVar.writeRecords(this);
        refreshNum();
    }

    /**
     * Network-provider listener; it formats each fix the same way as GpsInfo and stores it in
     * latlng and in GlobalVar.
     */
    private class NetInfo implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Fixes newer or older than one second are stored the same way.
                if (location.getTime() > new Date().getTime() - 1000) {
                    // Six decimals with US symbols, so the separator is always a dot. The pattern
                    // sets no minimum for integer digits, so 0.5 becomes ".500000" and 23.5
                    // becomes "23.500000".
                    DecimalFormat df1 = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
                    latlng[0] = String.valueOf((df1
                            .format(LocationFormat.getLatitude(location))));
                    latlng[1] = String.valueOf((df1
                            .format(LocationFormat.getLongitude(location))));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {

                    DecimalFormat df1 = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
                    latlng[0] = String.valueOf((df1
                            .format(LocationFormat.getLatitude(location))));
                    latlng[1] = String.valueOf((df1
                            .format(LocationFormat.getLongitude(location))));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }


    /**
     * GPS listener with the same handling as NetInfo, so whichever provider reports last sets
     * latlng.
     */
    private class GpsInfo implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                if (location.getTime() > new Date().getTime() - 1000) {
                    DecimalFormat df1 = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
                    latlng[0] = String.valueOf((df1
                            .format(LocationFormat.getLatitude(location))));
                    latlng[1] = String.valueOf((df1
                            .format(LocationFormat.getLongitude(location))));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    DecimalFormat df1 = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US));
                    latlng[0] = String.valueOf((df1
                            .format(LocationFormat.getLatitude(location))));
                    latlng[1] = String.valueOf((df1
                            .format(LocationFormat.getLongitude(location))));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private QuickAction mesureTypeAction;//路段列表
    /**
     * Entries from the server, each with NUM and APP_ROUTE; menu positions match list positions.
     */
    private LinkedList<HashMap<String, Object>> ROUTE_LIST;//路段列表
    private String routeNum = "";//選到的路段編號
    private String routeNumNM = "";//選到的路段名稱
    /**
     * Builds a new route menu from ROUTE_LIST each time the list loads; item ids and positions are
     * the list indexes.
     */
    private void putMesureType() {
        mesureTypeAction = new QuickAction(this, 1, 300, 200, "請挑選路段");
        addActionItem(mesureTypeAction, ROUTE_LIST);
        mesureTypeAction.setOnActionItemClickListener(this);
    }

    /**
     * Stores the chosen route. Its NUM becomes routeNum, and the item title, which addActionItem
     * took from APP_ROUTE of the same entry, becomes routeNumNM. Both are saved with new photos
     * and passed to folder screens.
     */
    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {

        if (source == mesureTypeAction) {
            routeNum = ROUTE_LIST.get(pos).get("NUM").toString();
            mesureTypeAction.setActionItemSelected(pos);
            routeNumNM = source.getActionItem(pos).getTitle();
            supplyListMeasureType.setText(routeNumNM);
        }
    }

    /**
     * Adds one item per map, titled with its APP_ROUTE; an empty list gives an empty menu.
     */
    public void addActionItem(QuickAction bl, List<HashMap<String, Object>> value) {
        ActionItem assetItem = null;
        for (int i = 0; i < value.size(); i++) {
            assetItem = new ActionItem(i, value.get(i).get("APP_ROUTE").toString());
            bl.addActionItem(assetItem);
        }
    }

    // 讀取路段列表
    private void getVideoList() {
        // Starts the route-list job; any earlier progress dialog is closed first so that only one
        // is shown.
        action = GET_VIDEO_LIST;
        if (prodig != null) {
            prodig.dismiss();
            prodig = null;
        }
        prodig = ProgressDialog.show(this, "資料讀取中", "請稍候...");
        new ThreadWork(this).excute();
    }

    // 轉向自訂資料夾
    private void TurnToFolder(int folderId) {
        // Folder screens need a route; without one an alert is shown and nothing opens.
        if(routeNum != null && !"".equals(routeNum)){
            Intent intent = null;
            if (folderId != PIPE_PROBLEM_ID) {
                intent = new Intent(this,
                        FolderDetailActivity.class);
            } else {//如果是管線問題的資料夾，那用不同的行為。
                intent = new Intent(this,
                        FolderListDetailActivity.class);
            }
            intent.putExtra("folderId", folderId);
            intent.putExtra("itemId", itemId);
            intent.putExtra("digno", digno);
            intent.putExtra("appno", appno);
            // listPos 0 and from_act 1111, the FROM_NORMAL_FOLDER value, are fixed for this
            // screen.
            intent.putExtra("listPos", 0);
            intent.putExtra("from_act", 1111);//從普通資料夾進入
            intent.putExtra("ADD_NUM", routeNum);
            intent.putExtra("ADD_NUM_NM", routeNumNM);
            startActivity(intent);
        }else{
            ShareTool.alertMessage(
                    SupplyFolderActivity.this,
                    "資料驗證錯誤", "請先挑選路段再進行拍照!");
        }
    }

    // 列出該資料夾圖片數,為空列表則返回0
    private int folderImgNum(List<HashMap<String, Object>> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * 列出該資料夾下一筆圖片新增所應有的索引編號
     */
    private int folderImgIndex(List<HashMap<String, Object>> list) {
        // Uses the last entry's index, not the list size, so numbering continues after photos are
        // removed from the front: entries with indexes 3 and 4 give 5, not 2, and a new file does
        // not reuse the name of a kept entry's file.
        int index = list == null ? 0 : list.size() == 0 ? 0
                : Integer.valueOf((String) list.get(list.size() - 1).get(
                "index")) + 1;
        return index;
    }

    /**
     * Background step of every ThreadWork; which job it does depends on action and isSendData.
     * Results go to jsonObject, resultString or addressFromLocation, where afterRun reads them.
     */
    @Override
    public void run() {
        // The default target is the upload page; the route-list job replaces it.
        String serverUrl = getResources().getString(R.string.IPgis) + "/tccgraAppWebServices/uploadPicture2.aspx";
        if (GET_VIDEO_LIST == action) {
            serverUrl = getResources().getString(R.string.IPgis)
                    + "/tccgraAppWebServices/getUploadVideoList.aspx?";
            // The route list is requested for this appno.
            serverUrl += "APP_NO=" + appno;
            try {
                String source = TransportFactory.getInstance()
                        .transport(serverUrl);
                jsonObject = JsonTool.toJsonObject(source);
            } catch (Exception e) {
                resultString = "";
                jsonObject = null;
                e.printStackTrace();
                Log.e(TAG, "~~run err~~" + e.toString());
            }
        } else {
            // Uploads one photo per call; the photo is picked by picCount, folderNum and
            // folderListNum.
            if (isSendData) {
                SharedPreferences setting = getSharedPreferences(
                        "Preference", MODE_PRIVATE);
                String getCapTime;

                // Account sent with each photo, read from the Preference settings; empty if not
                // set.
                String ACCOUNT = setting.getString("userId_preference", "");
                HttpPostUtil conn = null;
                try {
                    conn = new HttpPostUtil(serverUrl);
                    List<HashMap<String, Object>> picArray;
                    // Picks the folder by where picCount falls in the running totals; an empty
                    // folder is skipped by its != 0 test. With 2, 0 and 3 photos in picture1 to
                    // picture3, picCount 1 and 2 give picture1, and 3 to 5 give picture3. Each
                    // folder has its own type code.
                    if (picCount <= numberOfPicture1 && numberOfPicture1 != 0) {
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture1");
                        picType = "41";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2) && numberOfPicture2 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture2");
                        picType = "59";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3) && numberOfPicture3 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture3");
                        picType = "49";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4) && numberOfPicture4 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture4");
                        picType = "46";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5) && numberOfPicture5 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture5");
                        picType = "47";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6) && numberOfPicture6 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture6");
                        picType = "52";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6 + numberOfPicture7 )&& numberOfPicture7 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture7");
                        picType = "53";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6 + numberOfPicture7 + numberOfPicture8)&& numberOfPicture8 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture8");
                        picType = "60";
                    }
                    else if(picCount <= (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6 + numberOfPicture7 + numberOfPicture8 + numberOfPicture9)&& numberOfPicture9 != 0){
                        picArray = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture9");
                        picType = "61";
                    }
                    else{
                        picArray = (List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(folderListNum).get(MAP_PICTURE_LIST_NAME);
                        picType = "8";
                        address = ShareTool.object2String(((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(folderListNum).get("address"));
                    }
                    String ADD_NUM = "";
                    if (!picType.equals("8")) {
                        Bitmap image;
                        byte[] imgbyte;
                        // folderNum indexes the photo inside the chosen list.
                        getCapTime = picArray.get(folderNum).get("imgTime").toString();
                        if(picArray.get(folderNum).get("ADD_NUM")!=null){
                            ADD_NUM = picArray.get(folderNum).get("ADD_NUM").toString();
                        }
                        String[] imgLatLng = picArray.get(folderNum).get("imgLatLng").toString().split(",");
                        // The stored file is decoded and compressed again to JPEG at quality 100
                        // for the BYTES part.
                        image = BitmapFactory.decodeFile(picArray.get(folderNum).get("imgImg").toString());
                        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 100, outstr);// 将Bitmap压缩成JPG编码，质量为100%存储
                        imgbyte = outstr.toByteArray();
                        conn.addTextParameter("PHOTOTYPE", picType);
                        conn.addFileParameter("BYTES", imgbyte);
                        // CAPTURETIME is the first seven characters of imgTime once every '/' is
                        // removed. A shorter value throws, and the catch then treats the send as
                        // failed.
                        getCapTime = getCapTime.replace("/", "").substring(0, 7);
                        long timestamp = new Date().getTime();

                        conn.addTextParameter("date", timestamp + "");
                        conn.addTextParameter("DIGNO", digno);
                        conn.addTextParameter("APPNO", appno);
                        conn.addTextParameter("ADD_NUM", ADD_NUM);
                        conn.addTextParameter("CAPTURETIME", getCapTime);
                        conn.addTextParameter("USER_ACCOUNT", ACCOUNT);
                        // imgLatLng is stored as "lat,lng", so "23.500000,120.400000" sends X
                        // 120.400000 and Y 23.500000.
                        conn.addTextParameter("LOCATION_X", imgLatLng[1].trim());
                        conn.addTextParameter("LOCATION_Y", imgLatLng[0].trim());
                        conn.addTextParameter("picCount", String.valueOf(picCount));
                        conn.addTextParameter("address", address);
                    }else{
                        Bitmap image;
                        byte[] imgbyte;
                        getCapTime = picArray.get(folderNum).get("imgTime").toString();
                        if(picArray.get(folderNum).get("ADD_NUM")!=null){
                            ADD_NUM = picArray.get(folderNum).get("ADD_NUM").toString();
                        }
                        String[] imgLatLng = picArray.get(folderNum).get("imgLatLng").toString().split(",");
                        image = BitmapFactory.decodeFile(picArray.get(folderNum).get("imgImg").toString());
                        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 100, outstr);// 将Bitmap压缩成JPG编码，质量为100%存储
                        imgbyte = outstr.toByteArray();
                        // Pipe-problem photos are sent with type "2" plus picType, that is "28".
                        conn.addTextParameter("PHOTOTYPE", "2" + picType);
                        conn.addFileParameter("BYTES", imgbyte);
                        getCapTime = getCapTime.replace("/", "").substring(0, 7);
                        long timestamp = new Date().getTime();

                        conn.addTextParameter("date", timestamp + "");
                        conn.addTextParameter("DIGNO", digno);
                        conn.addTextParameter("APPNO", appno);
                        conn.addTextParameter("ADD_NUM", ADD_NUM);
                        conn.addTextParameter("CAPTURETIME", getCapTime);
                        conn.addTextParameter("USER_ACCOUNT", ACCOUNT);
                        conn.addTextParameter("LOCATION_X", imgLatLng[1].trim());
                        conn.addTextParameter("LOCATION_Y", imgLatLng[0].trim());
                        conn.addTextParameter("picCount", String.valueOf(picCount));
                        conn.addTextParameter("address", address);
                        //多一個管線問題項目
                        if(picType.equals("8")&&(GlobalVar.getRecords().get(itemId).get("folderPipeProblem")!=null)) {
                            // UNITID is the entry's objectid, with "(不明)" sent as "NA".
                            String myObjectId = ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(folderListNum).get("objectid").toString();
                            if (myObjectId.equals("(不明)")) {
                                myObjectId = "NA";
                            }
                            conn.addTextParameter("UNITID", myObjectId);

                            //管線問題資料夾裡面所存的欄位
                            String unkind = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "layerName");
                            conn.addTextParameter("UNKIND", unkind);
                            String material = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "material");
                            conn.addTextParameter("MATAL", material);
                            String maxDp = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "maxDp");
                            conn.addTextParameter("MAXDEP", maxDp);
                            String minDp = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "minDp");
                            conn.addTextParameter("MINDEP", minDp);
                            String realMinDp = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "realMinDp");
                            conn.addTextParameter("ACTMINDEP", realMinDp);
                            String odiameter = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "odiameter");
                            conn.addTextParameter("odiameter", odiameter);
                            String selfDepth = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "selfDepth");
                            conn.addTextParameter("selfDepth", selfDepth);
                            String parallel = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "parallel");
                            conn.addTextParameter("parallel", parallel);
                            String vertical = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "vertical");
                            conn.addTextParameter("vertical", vertical);
                            String facility = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "facility");
                            conn.addTextParameter("facility", facility);
                            String measureTypeNo = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "measureTypeNo");
                            conn.addTextParameter("measureTypeNo", measureTypeNo);
                            String pipeMeasure = ShareTool.getTwoTierObj2Str(GlobalVar.getRecords(), itemId, "folderPipeProblem", folderListNum, "pipeMeasure");
                            conn.addTextParameter("pipeMeasure", pipeMeasure);
                            /*管線編號*/
                            conn.addTextParameter("PIPE_PNO_PARM", pipePno);
                        }
                    }
                    // Sends the request, then copies every text parameter into bean alongside the
                    // Features marker.
                    resultString = conn.send();
                    bean = new HashMap<String, String>();
                    Set<String> keySet = conn.textParams.keySet();
                    bean.put("Features", "SupplyFolder");
                    for (Iterator<String> it = keySet.iterator(); it.hasNext(); ) {
                        String name = it.next();
                        String value = conn.textParams.get(name);
                        Log.e("bg", "name::" + name + " value::" + value);
                        bean.put(name, value);
                    }
                    // The reply is parsed as JSON; a parse failure lands in the catch just like a
                    // send failure.
                    InputStream is = new ByteArrayInputStream(resultString.getBytes());
                    jsonObject = JsonTool.toJsonObject(is);
                } catch (Exception e) {
                    // Any failure leaves resultString empty and jsonObject null, which afterRun
                    // reads as an interrupted upload.
                    e.printStackTrace();
                    Log.e("~~run~~", e.toString());
                    Log.e(TAG, resultString);
                    resultString = "";
                    jsonObject = null;
                }
            } else {
                // Address lookup job for a new photo, using the current coordinates.
                addressFromLocation = ShareTool.getAddressFrom(
                        latlng[0], latlng[1]);
            }
        }
    }

    /**
     * Follow-up step of each ThreadWork, reading what run left in the shared fields. It builds the
     * route menu, records a new photo, or handles an upload reply by moving to the next photo,
     * finishing, or offering a retry after an interruption.
     */
    @Override
    public void afterRun() {
        try {
            if (GET_VIDEO_LIST == action) {
                if (prodig != null) {
                    prodig.dismiss();
                    prodig = null;
                }
                // Only a reply with result "1" replaces ROUTE_LIST and rebuilds the menu;
                // otherwise any earlier menu stays.
                if (jsonObject != null && jsonObject.getString("result").equals("1")) {
                    ROUTE_LIST = (LinkedList<HashMap<String, Object>>) JsonTool
                            .convertJSONArrayToList(jsonObject.getJSONArray("ROUTE_LIST"), 0);
                    putMesureType();
                }
                // The finally block still resets action to 0.
                return;
            }

            if (!isSendData) {
                // The lookup's "0" becomes a placeholder text stored with the photo.
                if (addressFromLocation.equals("0")) {
                    addressFromLocation = "(座標無法轉換為地址)";
                }

                if (dialog != null)
                    dialog.dismiss();
                // Records the photo, then switches back to upload mode.
                addPicture();
                isSendData = true;
            } else {
                try {
                    // A missing reply, empty raw text or a result other than "1" stops the chain.
                    if((jsonObject == null)||(resultString.equals("")) || (!jsonObject.getString("result").equals("1"))){
                        if (prodig != null) {
                            prodig.dismiss();
                            prodig = null;
                        }
                        final int receivedPic;
                        // The server's count says how many photos it already holds; with no reply
                        // it is taken as 0.
                        if(jsonObject != null){
                            receivedPic = Integer.valueOf(jsonObject.getString("count"));
                        }else{
                            receivedPic = 0;
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                .setTitle("照片傳送中斷")
                                .setMessage("照片傳送中斷，是否要重新傳送尚未送出的照片")
                                .setCancelable(false);

                        dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the photos the server already has, recounts, resets the
                                // cursors and restarts the chain from the first remaining photo;
                                // pipePno keeps its last value.
                                deleteSendedPhoto(receivedPic);
                                refreshNum();
                                picCount = 1;
                                folderNum = 0;
                                folderListNum = 0;
                                prodig = ProgressDialog.show(SupplyFolderActivity.this, "資料傳送中", "請稍候...");
                                new ThreadWork(SupplyFolderActivity.this).excute();
                            }
                        });
                        dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a retry, the photos already sent are still removed
                                // locally.
                                deleteSendedPhoto(receivedPic);
                                refreshNum();
                            }
                        });
                        dialog.show();
                        hasStop = true;
                    }else if (jsonObject.getString("result").equals("1")) {
                        // Completion is declared when the server count equals the total of
                        // picture1 to picture9 and the pipe-problem photos.
                        int picNum = numberOfPicture1+ numberOfPicture2+ numberOfPicture3+ numberOfPicture4+
                                numberOfPicture5+ numberOfPicture6+ numberOfPicture7+ numberOfPicture8+ numberOfPicture9+
                                numberOfPipeProblem;
                        pipePno = jsonObject.getString("PIPE_PNO");//回傳新的管線編號
                        if(jsonObject.getString("count").equals(String.valueOf(picNum))){//確認照片實際上傳數和現有數量是否相等

                            if (prodig != null) {
                                prodig.dismiss();
                                prodig = null;
                            }
                            // Every photo is on the server: the record is removed from the list,
                            // the photo folders for this digno are deleted from storage, and then
                            // the records are saved.
                            GlobalVar.getRecords().remove(itemId);

                            String nameOfFolder[] = {"picture1", "picture2",
                                    "picture3", "picture4", "picture5", "picture6",
                                    "picture7", "picture8", "picture9", "picture10",
                                    "picture11","folderPipeProblem"};
                            // deleteDirectory is called for each name; a folder that does not
                            // exist is left as it is.
                            for (int i = 0; i < nameOfFolder.length; i++) {
                                deleteDirectory(new File(Environment
                                        .getExternalStorageDirectory(), "/Android/data/"
                                        + getPackageName() + File.separator + digno
                                        + File.separator + nameOfFolder[i]
                                        + File.separator));
                            }


                            GlobalVar.writeRecords(this);
                            if (prodig != null) {
                                prodig.dismiss();
                                prodig = null;
                            }

                            new AlertDialog.Builder(this)
                                    .setTitle("傳送成功")
                                    .setMessage("所有施工照片已成功傳送")
                                    .setCancelable(false)
                                    .setPositiveButton("知道了",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    onBackPressed();
                                                    overridePendingTransition(
                                                            android.R.anim.slide_in_left,
                                                            android.R.anim.slide_out_right);
                                                }
                                            }).show();
                        }else{
                            // Not done yet: move the cursors to the next photo and start the next
                            // upload.
                            if(!picType.equals("8")){
                                // Within picture1 to picture9, folderNum advances, and it goes
                                // back to 0 when picCount is the last photo of a non-empty folder.
                                // With 2 photos in picture1, after picCount 2 folderNum becomes 0
                                // and picCount 3 starts the next non-empty folder.
                                folderNum++;
                                if (picCount == numberOfPicture1 && numberOfPicture1 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2) && numberOfPicture2 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3) && numberOfPicture3 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4) && numberOfPicture4 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5) && numberOfPicture5 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6) && numberOfPicture6 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6 + numberOfPicture7 )&& numberOfPicture7 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6 + numberOfPicture7 + numberOfPicture8)&& numberOfPicture8 != 0){
                                    folderNum = 0;
                                }
                                else if(picCount == (numberOfPicture1 + numberOfPicture2 + numberOfPicture3 + numberOfPicture4 +  numberOfPicture5 + numberOfPicture6 + numberOfPicture7 + numberOfPicture8 + numberOfPicture9)&& numberOfPicture9 != 0){
                                    folderNum = 0;
                                }
                                picCount++;
                                new ThreadWork(this).excute();
                            }else{
                                // Pipe-problem photos: go to the next photo of the same entry, or
                                // else to the first photo of the next entry.
                                if(folderNum < (((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(folderListNum).get(MAP_PICTURE_LIST_NAME)).size() - 1) ) {
                                    folderNum++;
                                    picCount++;
                                    new ThreadWork(this).excute();
                                }
                                else if(folderNum == (((List<HashMap<String, Object>>) ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).get(folderListNum).get(MAP_PICTURE_LIST_NAME)).size() - 1) &&
                                        folderListNum < ((List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem")).size()-1){
                                    folderNum = 0;
                                    folderListNum++;
                                    picCount++;
                                    new ThreadWork(this).excute();
                                } else {
                                    if (prodig != null) {
                                        prodig.dismiss();
                                        prodig = null;
                                    }
                                    ShareTool.alertMessage(this, "照片傳送中斷", "照片數量與伺服器不符，請重新傳送");
                                }
                            }


                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "after run-JSONException::" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "after run-Exception::" + e.toString());
        } finally {
            // Always clears action, so chained uploads and later lookups run with action 0 and
            // take run's photo branch.
            action = 0;
        }
    }

    /**
     * receivedPic counts photos from the start of the upload order. Whole folders before the one
     * where the count falls are removed, and that folder loses the remainder from its front. With
     * 2 photos in picture1 and 3 in picture2, receivedPic 4 removes picture1 and the first 2
     * photos of picture2. Past picture9 the count runs on through the pipe-problem entries' photos.
     * A value of 0 or less removes nothing.
     */
    private void deleteSendedPhoto(int receivedPic){
        try {
            // The counts are copied before any folder is removed. They are the values cached by
            // refreshNum, and deleteSendedFolderPhoto does not change them, so every threshold
            // comes from the send that just stopped.
            int num_pic1 = numberOfPicture1;
            int num_pic2 = numberOfPicture2;
            int num_pic3 = numberOfPicture3;
            int num_pic4 = numberOfPicture4;
            int num_pic5 = numberOfPicture5;
            int num_pic6 = numberOfPicture6;
            int num_pic7 = numberOfPicture7;
            int num_pic8 = numberOfPicture8;
            int num_pic9 = numberOfPicture9;
            // Each branch tests whether the count goes past the first n folders, from nine down,
            // so the largest such n is the branch taken.
            if(receivedPic > (num_pic1 + num_pic2 + num_pic3 + num_pic4 +
                    num_pic5 + num_pic6 + num_pic7 + num_pic8 + num_pic9)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3
                        + num_pic4 + num_pic5 + num_pic6 + num_pic7 + num_pic8 + num_pic9);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");
                deleteSendedFolderPhoto("picture4");
                deleteSendedFolderPhoto("picture5");
                deleteSendedFolderPhoto("picture6");
                deleteSendedFolderPhoto("picture7");
                deleteSendedFolderPhoto("picture8");
                deleteSendedFolderPhoto("picture9");

                // The rest are pipe-problem photos, sent entry by entry: entries sent in full are
                // removed, and the next one loses its sent photos from the front.
                List<HashMap<String, Object>> pipeProblems = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("folderPipeProblem");
                // Entries are always taken from the front because the one before was just removed;
                // an entry with exactly the remaining count is removed whole.
                while (receivedPic > 0) {
                    List<HashMap<String, Object>> pictures = (List<HashMap<String, Object>>) pipeProblems.get(0).get(MAP_PICTURE_LIST_NAME);
                    if (receivedPic < pictures.size()) {
                        pictures.subList(0, receivedPic).clear();
                        receivedPic = 0;
                    } else {
                        receivedPic -= pictures.size();
                        pipeProblems.remove(0);
                    }
                }
                // Saves the trimmed pipe-problem list; the folder removals above were saved by
                // their own calls.
                GlobalVar.writeRecords(this);
            }else if(receivedPic > (num_pic1 + num_pic2 + num_pic3
                    + num_pic4 + num_pic5 + num_pic6 + num_pic7 + num_pic8)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3
                        + num_pic4 + num_pic5 + num_pic6 + num_pic7 + num_pic8);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");
                deleteSendedFolderPhoto("picture4");
                deleteSendedFolderPhoto("picture5");
                deleteSendedFolderPhoto("picture6");
                deleteSendedFolderPhoto("picture7");
                deleteSendedFolderPhoto("picture8");

                // What is left over falls inside picture9: with 10 photos in picture1 to picture8,
                // receivedPic 13 removes picture9's first 3 photos.
                deleteFolderCountTo("picture9", receivedPic);
            }else if(receivedPic > (num_pic1 + num_pic2 + num_pic3
                    + num_pic4 + num_pic5 + num_pic6 + num_pic7)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3
                        + num_pic4 + num_pic5 + num_pic6 + num_pic7);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");
                deleteSendedFolderPhoto("picture4");
                deleteSendedFolderPhoto("picture5");
                deleteSendedFolderPhoto("picture6");
                deleteSendedFolderPhoto("picture7");

                deleteFolderCountTo("picture8", receivedPic);
            }else if(receivedPic > (num_pic1 + num_pic2 + num_pic3
                    + num_pic4 + num_pic5 + num_pic6)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3
                        + num_pic4 + num_pic5 + num_pic6);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");
                deleteSendedFolderPhoto("picture4");
                deleteSendedFolderPhoto("picture5");
                deleteSendedFolderPhoto("picture6");

                deleteFolderCountTo("picture7", receivedPic);
            }else if(receivedPic > (num_pic1 + num_pic2 + num_pic3
                    + num_pic4 + num_pic5)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3
                        + num_pic4 + num_pic5);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");
                deleteSendedFolderPhoto("picture4");
                deleteSendedFolderPhoto("picture5");

                deleteFolderCountTo("picture6", receivedPic);
            }else if(receivedPic > (num_pic1 + num_pic2 + num_pic3
                    + num_pic4)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3
                        + num_pic4);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");
                deleteSendedFolderPhoto("picture4");

                deleteFolderCountTo("picture5", receivedPic);
            }else if(receivedPic > (num_pic1 + num_pic2 + num_pic3)){
                receivedPic = receivedPic - (num_pic1 + num_pic2 + num_pic3);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");
                deleteSendedFolderPhoto("picture3");

                deleteFolderCountTo("picture4", receivedPic);
            }else if(receivedPic > (num_pic1 + num_pic2)){
                receivedPic = receivedPic - (num_pic1 + num_pic2);
                deleteSendedFolderPhoto("picture1");
                deleteSendedFolderPhoto("picture2");

                deleteFolderCountTo("picture3", receivedPic);
            }else if(receivedPic > (num_pic1)){
                receivedPic = receivedPic - (num_pic1);
                deleteSendedFolderPhoto("picture1");

                deleteFolderCountTo("picture2", receivedPic);
            }else if(receivedPic > 0){
                // The count ends inside picture1, so only its first receivedPic photos are
                // removed.
                deleteFolderCountTo("picture1", receivedPic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the folder's whole list from the record and saves; the files on storage stay.
     */
    private void deleteSendedFolderPhoto(String nameOfFolder){
        GlobalVar.getRecords().get(itemId).remove(nameOfFolder);
        GlobalVar.writeRecords(this);
    }
    /**
     * Removes the first deletePhotoCount entries from the folder's list, keeping the rest in
     * order, and saves. Only list entries are removed; their files stay on storage.
     */
    private void deleteFolderCountTo(String nameOfFolder,int deletePhotoCount){
        List<HashMap<String, Object>> listItem = (List<HashMap<String, Object>>) GlobalVar.getRecords()
                .get(itemId).get(nameOfFolder);
        for (int j = 0; j < deletePhotoCount; j++) {
            listItem.remove(0);
        }
        GlobalVar.getRecords().get(itemId).put(nameOfFolder, listItem);
        GlobalVar.writeRecords(this);
    }

    /**
     * Deletes a directory's files and subdirectories depth first, then the directory itself, and
     * returns whether that last delete worked; a path that does not exist returns false.
     */
    public static boolean deleteDirectory(File path) {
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
}
