/*
 * Lets a user choose a route segment loaded from a web service and then take geotagged photos of
 * five kinds, saving each photo to a folder for its kind and recording it in shared lists held by
 * the GlobalVar singleton. onResume reads the digno and appno extras, refreshes the per-kind
 * counts, restarts location updates and, through ThreadWork, runs run and then afterRun to fetch
 * the route list and build a popover whose selection sets routeNum. A camera tap needs a selected
 * route and a known latitude. It asks for the kind, and getLocalList picks the folder and list.
 * onActivityResult rewrites the photo, infoDialog collects a memo, and addPicture and saveToLocal
 * store the entry. Two location listeners keep latlng and the singleton's last position current.
 */
package com.sellavel.tccgra.app.complete;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteFolderActivity extends Activity implements View.OnClickListener, ThreadAdapter, QuickAction.OnActionItemClickListener {
    /**
     * Read from the launching intent on every resume; digno names the per-record storage folder
     * and appno is sent to the route-list service.
     */
    private String digno;
    private String appno;
    /**
     * Selects the job run performs; set to GET_ROUTE_LIST just before the background work starts
     * and reset to 0 in afterRun's finally block.
     */
    private int action;

    private Uri outputFileUri;
    private ImageView completeFolderCamera;
    private ImageView completeFolderLoc;
    private ImageView completeFolderFlat;
    private ImageView completeFolderSize;
    private ImageView completeFolderLack;
    private ImageView completeFolderCenter;

    private TextView completeFolderLocNum;
    private TextView completeFolderFlatNum;
    private TextView completeFolderSizeNum;
    private TextView completeFolderLackNum;
    private TextView completeFolderCenterNum;

    private EditText itemMemo;
    private Button completeFolderBack;

    private LocationManager lm;
    private LocationListener locationGpsListener;
    private LocationListener locationWifiListener;

    /**
     * Index 0 holds the latitude and index 1 the longitude, both as six-decimal strings; an empty
     * latitude means no fix yet and blocks the camera.
     */
    private String[] latlng = new String[2];
    /**
     * List for the photo kind last chosen, set by getLocalList; addPicture reads its last index
     * and appends to it.
     */
    private List<HashMap<String, Object>> pictureList = null;
    /**
     * Parsed reply written by run and read by afterRun; null when the request failed.
     */
    private JSONObject jsonObject;

    private LayoutInflater inflater;
    /**
     * One inflated memo view reused by every memo dialog; it must be detached from its parent
     * after each dialog, since a view can belong to only one parent at a time.
     */
    private View alert_view;
    /**
     * Target file of the capture in progress; it is kept in the saved state so the path survives
     * the activity being recreated while the camera app is in front.
     */
    private File tmpFile = null;
    private File folderRoot = null;
    /**
     * Chosen photo kind, 0 to 4, used by getLocalList and saveToLocal; saveToLocal resets it to 0.
     */
    private int kind;

    /**
     * Route popover; it stays null until the route list has loaded, so tapping the route field
     * does nothing before then.
     */
    private QuickAction mesureTypeAction;
    private TextView supplyListMeasureType;
    private final int GET_ROUTE_LIST = 1;
    /**
     * Routes returned by the service; getVideoList fetches again only while this is null or empty.
     */
    private LinkedList<HashMap<String, Object>> ROUTE_LIST = null;
    /**
     * NUM of the selected route; while it is empty, both the camera and the folder buttons only
     * show an alert.
     */
    private String routeNum = "";
    private String routeNumNM = "";
    private ProgressDialog prodig;
    private final String TAG = "~appLog~";
    private String resultString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_folder);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        completeFolderCamera = findViewById(R.id.completeFolderCamera);
        completeFolderBack = findViewById(R.id.completeFolderBack);
        completeFolderLoc = findViewById(R.id.completeFolderLoc);
        completeFolderFlat = findViewById(R.id.completeFolderFlat);
        completeFolderSize = findViewById(R.id.completeFolderSize);
        completeFolderLack = findViewById(R.id.completeFolderLack);
        completeFolderCenter = findViewById(R.id.completeFolderCenter);

        completeFolderLocNum = findViewById(R.id.completeFolderLocNum);
        completeFolderFlatNum = findViewById(R.id.completeFolderFlatNum);
        completeFolderSizeNum = findViewById(R.id.completeFolderSizeNum);
        completeFolderLackNum = findViewById(R.id.completeFolderLackNum);
        completeFolderCenterNum = findViewById(R.id.completeFolderCenterNum);

        ImageButtonTool.setButtonFocusChanged(completeFolderBack);
        ImageButtonTool.setButtonFocusChanged(completeFolderLoc);
        ImageButtonTool.setButtonFocusChanged(completeFolderFlat);
        ImageButtonTool.setButtonFocusChanged(completeFolderSize);
        ImageButtonTool.setButtonFocusChanged(completeFolderLack);
        ImageButtonTool.setButtonFocusChanged(completeFolderCenter);

        completeFolderCamera.setOnClickListener(this);
        completeFolderBack.setOnClickListener(this);
        completeFolderLoc.setOnClickListener(this);
        completeFolderFlat.setOnClickListener(this);
        completeFolderSize.setOnClickListener(this);
        completeFolderLack.setOnClickListener(this);
        completeFolderCenter.setOnClickListener(this);

        supplyListMeasureType = findViewById(R.id.supplyListMeasureType);
        supplyListMeasureType.setOnClickListener(this);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();
        requestLocationUpdates();
        // Seed the position from the last fix stored in GlobalVar, so a photo can be taken before
        // this screen's listeners report anything.
        if (!(GlobalVar.getInstance().getLatNow() == null) && !"".equals(GlobalVar.getInstance().getLatNow())) {
            latlng[0] = GlobalVar.getInstance().getLatNow();
            latlng[1] = GlobalVar.getInstance().getLngNow();
        } else {
            latlng[0] = "";
            latlng[1] = "";
        }

        kind = 0;
        inflater = LayoutInflater.from(this);
        alert_view = inflater.inflate(R.layout.add_folder_detail_dialog, null);
        itemMemo = alert_view.findViewById(R.id.itemMemo);
        // Restore the pending capture only when a file path was saved, which onSaveInstanceState
        // does only while tmpFile is set.
        if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
            tmpFile = new File(savedInstanceState.getString("tmpFile"));
            kind = savedInstanceState.getInt("kind");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tmpFile != null) {
            outState.putString("tmpFile", tmpFile.getPath());
            outState.putInt("kind", kind);
        }
    }

    protected void onResume(){
        super.onResume();
        // The extras are read here rather than in onCreate, so every resume uses the current
        // intent's values.
        digno = getIntent().getStringExtra("digno");
        appno = getIntent().getStringExtra("appno");
        // Counts are recomputed on each resume so they reflect photos added or changed in the
        // camera app or the folder screen.
        initAuto();
        requestLocationUpdates();
        getVideoList();
    }

    /**
     * Registers both listeners. Without either location permission it returns silently and latlng
     * keeps its seeded value. The GPS provider is always requested and the network provider only
     * when the device has one; zero time and distance ask for every update.
     */
    private void requestLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                locationGpsListener);

        if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                locationWifiListener);
    }

    /**
     * Updates stop while the screen is hidden and are requested again in onResume.
     */
    protected void onPause() {
        super.onPause();
        if (locationWifiListener != null)
            lm.removeUpdates(locationWifiListener);
        if (locationGpsListener != null)
            lm.removeUpdates(locationGpsListener);
    }

    /**
     * Shows how many photos each of the five kinds holds; a null list counts as 0.
     */
    private void initAuto() {
        int numOfLoc = folderImgNum(GlobalVar.getInstance().getCompleteLocList());
        int numOfFlat = folderImgNum(GlobalVar.getInstance().getCompleteFlatList());
        int numOfSize = folderImgNum(GlobalVar.getInstance().getCompleteSizeList());
        int numOfLack = folderImgNum(GlobalVar.getInstance().getCompleteLackList());
        int numOfCenter = folderImgNum(GlobalVar.getInstance().getCompleteCenterList());

        completeFolderLocNum.setText(String.valueOf(numOfLoc));
        completeFolderFlatNum.setText(String.valueOf(numOfFlat));
        completeFolderSizeNum.setText(String.valueOf(numOfSize));
        completeFolderLackNum.setText(String.valueOf(numOfLack));
        completeFolderCenterNum.setText(String.valueOf(numOfCenter));
    }

    private int folderImgNum(List<HashMap<String, Object>> list) {
        int number;

        if (list == null) {
            number = 0;
        } else {
            number = list.size();
        }
        return number;
    }

    /**
     * Gives the number for the next photo file: the last entry's "index" plus one, not the list
     * size, so a list whose last index is "4" yields 5 whatever its length. A null or empty list
     * yields 0. Each entry's "index" must be a numeric String.
     */
    private int folderImgIndex(List<HashMap<String, Object>> list) {
        int number;

        if (list == null) {
            number = 0;
        } else {
            if (list.size() == 0) {
                number = 0;
            } else {
                number = Integer.valueOf(((String)list.get(list.size() - 1).get("index"))) + 1;
            }
        }
        return number;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.completeFolderCamera:
                // No route selected: the photo would have no ADD_NUM, so only an alert is shown.
                if(routeNum == null || "".equals(routeNum)){
                    ShareTool.alertMessage(this, "資料驗證錯誤", "請先挑選路段再進行拍照!");
                } else {
                    if (!latlng[0].equals("")) {
                        String[] type = getResources().getStringArray(R.array.completeImgType);
                        // Reset to match item 0, which the choice dialog shows as checked; if the
                        // user confirms without tapping, kind stays 0.
                        kind = 0;
                        new AlertDialog.Builder(this).setTitle("照片種類").setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                kind = pos;
                            }
                        }).setPositiveButton("確定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getLocalList must run first, because it sets folderRoot and
                                // pictureList, which the file number and path below depend on.
                                getLocalList(kind);
                                int num = folderImgIndex(pictureList);

                                // Files are named by number, such as 0.jpg or 1.jpg, inside the
                                // folder for the chosen kind.
                                tmpFile = new File(folderRoot.getPath().toString() + "/" + num + ".jpg");
                                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    outputFileUri = FileProvider.getUriForFile(CompleteFolderActivity.this, getApplicationContext().getPackageName() + ".provider", tmpFile);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    outputFileUri = Uri.fromFile(tmpFile);
                                }
                                intent.putExtra("android.intent.extra.screenOrientation", false);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); //輸入檔案名稱
                                // Request code 0 is the only code onActivityResult handles.
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
                            }
                        }).setNegativeButton("取消", null).setCancelable(false).show();
                    } else {
                        ShareTool.alertMessage(this, "位置座標取得失敗", "無法取得目前GPS座標， "+"請確認網路定位或GPS定位已開啟");
                    }
                }
                break;
            case R.id.completeFolderBack:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            // Folder ids run 1 to 5 while photo kinds run 0 to 4, so each id is one more than its
            // kind: Loc is kind 0 and folder 1.
            case R.id.completeFolderLoc:
                TurnToFolder(1);
                break;
            case R.id.completeFolderFlat:
                TurnToFolder(2);
                break;
            case R.id.completeFolderSize:
                TurnToFolder(3);
                break;
            case R.id.completeFolderLack:
                TurnToFolder(4);
                break;
            case R.id.completeFolderCenter:
                TurnToFolder(5);
                break;
            case R.id.supplyListMeasureType:
                if (mesureTypeAction != null)
                    mesureTypeAction.show(supplyListMeasureType);
                break;

        }
    }

    /**
     * Sets the private mShowing field of the dialog's superclass to true by reflection, printing
     * and ignoring any exception. It then detaches the shared memo view so the next infoDialog can
     * attach it again, and clears the memo text.
     */
    private void dialogDismiss(DialogInterface dialog) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ViewGroup) alert_view.getParent()).removeView(alert_view);
        clearDialog();
    }

    private void clearDialog() {
        itemMemo.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture or any other request code does nothing, and tmpFile keeps its path.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            try {
                // Loads a sampled copy of the photo with 600 by 600 as its size target, turns it
                // upright using the file's orientation, and stamps the current time on it before
                // writing it back over the same file as a JPEG at quality 100.
                Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), 600, 600);
                bmp = ImageFormat.applyOrientation(bmp, ImageFormat.resolveBitmapOrientation(tmpFile));
                bmp = ImageFormat.setTextToBmp(bmp, TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));

                OutputStream outStream;
                outStream = new FileOutputStream(tmpFile.getPath().toString());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.write(baos.toByteArray());
                outStream.flush();
                outStream.close();

                // The memo dialog opens only after the file has been rewritten; any failure above
                // shows an alert and asks for a new photo instead.
                infoDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ShareTool.alertMessage(this, "照片處理失敗", "照片儲存失敗，請重新拍照");
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its button. The order matters:
     * addPicture must read the memo before dialogDismiss clears it, and initAuto refreshes the
     * counts once the entry is stored.
     */
    private void infoDialog() {
        new AlertDialog.Builder(this).setTitle("照片備註").setView(alert_view).setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                addPicture();
                initAuto();
                dialogDismiss(dialog);
            }
        }).show();
    }

    /**
     * Builds one entry for the photo just taken and stores it in the list for the current kind.
     * Its index is worked out the same way as in folderImgIndex, so it matches the number in
     * tmpFile's name as long as pictureList has not changed since the capture began.
     */
    private void addPicture() {
        ArrayList<HashMap<String, Object>> listMain = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> listNow = (ArrayList<HashMap<String, Object>>) pictureList;
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (listNow == null || listNow.size() == 0) {
            map.put("index", "0");
        } else {
            map.put("index", String.valueOf(Integer.valueOf((String) listNow.get(listNow.size() - 1).get("index")) + 1));
        }
        // The whole JPEG is read back and kept as bytes in the entry, along with its path.
        Bitmap bitmap = BitmapFactory.decodeFile(tmpFile.getPath());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        map.put("Img", tmpFile.getPath().toString());
        map.put("ImgbyteArray", byteArray);
        map.put("Time", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
        map.put("LatLng", latlng[0] + "," + latlng[1]);
        map.put("Memo", itemMemo.getText().toString());

        map.put("ADD_NUM", routeNum);
        map.put("ADD_NUM_NM", routeNumNM);

        listMain.add(map);
        // An empty or missing list is replaced by a new one-entry list; otherwise the entry is
        // appended in place and the same list is passed back to the setter.
        if ((listNow == null) || (listNow.size() == 0))
            saveToLocal(listMain);
        else {
            listNow.addAll(listMain);
            saveToLocal(listNow);
        }
    }

    /**
     * Kinds 0 to 4 map to the Loc, Flat, Size, Lack and Center lists, the same order as in
     * getLocalList. Any other value stores nothing, and kind goes back to 0 in every case.
     */
    private void saveToLocal(List<HashMap<String, Object>> list) {
        switch (kind) {
            case 0:
                GlobalVar.getInstance().setCompleteLocList(list);
                break;
            case 1:
                GlobalVar.getInstance().setCompleteFlatList(list);
                break;
            case 2:
                GlobalVar.getInstance().setCompleteSizeList(list);
                break;
            case 3:
                GlobalVar.getInstance().setCompleteLackList(list);
                break;
            case 4:
                GlobalVar.getInstance().setCompleteCenterList(list);
                break;
        }
        kind = 0;
    }

    /**
     * Points folderRoot at external storage under Android/data/<package>/<digno>/ plus one
     * subfolder per kind, and loads the matching list from GlobalVar. Values outside 0 to 4 leave
     * both fields unchanged.
     */
    private void getLocalList(int sort) {
        switch (sort) {
            case 0:
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/folderLoc");
                pictureList = GlobalVar.getInstance().getCompleteLocList();
                break;
            case 1:
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/folderFlat");
                pictureList = GlobalVar.getInstance().getCompleteFlatList();
                break;
            case 2:
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/folderSize");
                pictureList = GlobalVar.getInstance().getCompleteSizeList();
                break;
            case 3:
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/folderLack");
                pictureList = GlobalVar.getInstance().getCompleteLackList();
                break;
            case 4:
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/folderCenter");
                pictureList = GlobalVar.getInstance().getCompleteCenterList();
                break;
        }
        // mkdirs also creates any missing parent folders, such as the digno folder the first time
        // a record is used.
        if (!folderRoot.exists()) {
            folderRoot.mkdirs();
        }
    }

    /**
     * Opens the detail screen for one folder id (1 to 5) together with the selected route; this
     * too needs a route first.
     */
    private void TurnToFolder(int i) {
        if(routeNum == null || "".equals(routeNum)){
            ShareTool.alertMessage(this, "資料驗證錯誤", "請先挑選路段再進行拍照!");
        } else {
            Intent intent = new Intent(this, CompleteFolderDetailActivity.class);
            intent.putExtra("folderId", i);
            intent.putExtra("digno", digno);
            intent.putExtra("ADD_NUM",routeNum);
            intent.putExtra("ADD_NUM_NM",routeNumNM);
            startActivity(intent);
        }
    }

    /**
     * Receives GPS fixes. Only onLocationChanged does work; the other callbacks are empty.
     */
    private class GpsInfo implements LocationListener {
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }


        //位置別改變時會執行此method.
        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {
                // Both branches of the age test store the fix the same way, so any non-null
                // location is used, however old it is.
                if (location.getTime() > (new Date()).getTime() - 1000) {
                    // The ".000000" pattern with US symbols always uses a dot as the decimal mark
                    // and drops a leading zero digit: 25.04 becomes "25.040000" and 0.5 becomes
                    // ".500000".
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
                    // The fix is also saved in GlobalVar, which onCreate reads to seed the next
                    // screen.
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                }
            }
        }
    }

    /**
     * Network-provider twin of GpsInfo with the same formatting and storage, so whichever provider
     * reports last sets latlng.
     */
    private class NetInfo implements LocationListener {
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        //位置別改變時會執行此method.
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                if (location.getTime() > (new Date()).getTime() - 1000) {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                }
            }
        }
    }

    /**
     * Starts the route-list request only while no routes are loaded; an earlier progress dialog is
     * closed before a new one is shown.
     */
    private void getVideoList(){
        if (ROUTE_LIST == null || ROUTE_LIST.size() < 1) {
            action = GET_ROUTE_LIST;
            if (prodig != null) {
                prodig.dismiss();
                prodig = null;
            }
            prodig = ProgressDialog.show(this, "資料讀取中", "請稍候...");
            // The activity is passed in as the ThreadAdapter; run performs the request and
            // afterRun reads what run stored.
            ThreadWork threadWork = new ThreadWork(this);
            threadWork.excute();
        }
    }

    @Override
    public void run() {
        // The base address comes from the IPgis string resource. The upload address set first is
        // used only when action is not GET_ROUTE_LIST, and in that case nothing is sent.
        String imgUrl = this.getResources().getString(R.string.IPgis);
        String url = imgUrl + "/tccgraAppWebServices/uploadPicture2.aspx";
        if(action == GET_ROUTE_LIST) {
            url = imgUrl + "/tccgraAppWebServices/getUploadVideoList.aspx?";
            url += "APP_NO="+ appno;
            try {
                // Any failure leaves jsonObject null, so afterRun skips parsing and ROUTE_LIST
                // stays empty, which lets the next resume try again.
                String resultData = TransportFactory.getInstance().transport(url);
                jsonObject = JsonTool.toJsonObject(resultData);
            } catch (Exception e) {
                resultString = "";
                jsonObject = null;
                e.printStackTrace();
                Log.e(TAG, "~~run err~~" + e.toString());
            }
        }
    }

    @Override
    public void afterRun() {
        try {
            if (action == GET_ROUTE_LIST) {
                if (prodig != null) {
                    prodig.dismiss();
                    prodig = null;
                }
                if (jsonObject != null) {
                    // Routes are taken only when "result" is "1". A missing key throws
                    // JSONException, which is caught and logged, and the conversion must return a
                    // LinkedList to pass the cast.
                    if (jsonObject.getString("result").equals("1")) {
                        ROUTE_LIST = (LinkedList<HashMap<String, Object>>) JsonTool.convertJSONArrayToList(jsonObject.getJSONArray("ROUTE_LIST"), 0);
                        putMesureType();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "after run-JSONException::" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "after run-Exception::" + e.toString());
        } finally {
            // Clears the job selector whether parsing succeeded or failed.
            action = 0;
        }
    }

    /**
     * Builds a new popover from ROUTE_LIST on every successful load and sends its clicks to
     * onItemClick.
     */
    private void putMesureType(){
        mesureTypeAction = new QuickAction(CompleteFolderActivity.this, 1, 300,200, "請挑選路段");
        addActionItem(mesureTypeAction, ROUTE_LIST);
        mesureTypeAction.setOnActionItemClickListener(this);
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        if(source == mesureTypeAction) {
            // pos indexes ROUTE_LIST directly, because addActionItem adds one item per route in
            // list order.
            routeNum = ROUTE_LIST.get(pos).get("NUM").toString();
            mesureTypeAction.setActionItemSelected(pos);
            routeNumNM = source.getActionItem(pos).getTitle();
            supplyListMeasureType.setText(routeNumNM);
        }
    }

    /**
     * Adds one item per route, using its position as the id and its APP_ROUTE value as the title;
     * a route without APP_ROUTE throws a NullPointerException from toString.
     */
    public void addActionItem(QuickAction mesureTypeAction,	List<HashMap<String, Object>> local_list){
        for(int i=0; i<local_list.size();i++){
            ActionItem actionItem = new ActionItem(i, local_list.get(i).get("APP_ROUTE").toString());
            mesureTypeAction.addActionItem(actionItem);
        }
    }
}
