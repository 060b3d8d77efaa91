/*
 * Lists, adds and deletes geotagged photos for one of nine picture folders of a record held in
 * GlobalVar. onResume reads the intent extras; initTitle then picks the folder directory and the
 * stored list, and refreshList turns that list into rows for the ImageAdapter. A camera click
 * names the next file after the next index and opens PhotoActivity or a capture chooser.
 * onActivityResult rotates the photo, stamps the time on it and rewrites it, then hands this
 * activity to ThreadWork, whose run() looks up an address and whose afterRun() saves the new
 * entry. Both location listeners keep latlng current, and the camera is refused while the latitude
 * is empty.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.swipelistview.SettingsManager;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.image.ImageLoader;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;
import ezek.ui.PhotoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ThreadAdapter so this activity supplies the run/afterRun pair given to ThreadWork
 * after each photo. The fields below are shared by the click handler, the result handler, the
 * location listeners and the adapter.
 */
public class FolderDetailActivity extends Activity implements View.OnClickListener, ThreadAdapter {


    // load layout
    private TextView folderName;

    private Button folderBack;
    private SwipeListView folderList;
    private ImageView folderCamera;

    // get argument from the intent
    private int folderId;
    /**
     * Read in onResume and defaults to 0 when the extra is absent; every read or write of a
     * picture list goes through GlobalVar.getRecords().get(itemId).
     */
    private int itemId; // index of the item in GlobalVar records

    // for camera function
    private File folderRoot = null;
    private Uri outputFileUri;
    /**
     * Set on the camera click and read in onActivityResult and addPicture. It is saved in
     * onSaveInstanceState and restored in onCreate because the activity can be recreated while the
     * camera is in front.
     */
    private File tmpFile = null;
    /**
     * Index of the next photo, used as its file name, e.g. 3 gives 3.jpg.
     */
    private int num = 0;

    private String digno = ""; // from the intent, used as folder name
    private String appno = ""; // from the intent
    /**
     * ADD_NUM and ADD_NUM_NM come from the intent and are copied into every new picture entry;
     * ADD_NUM_NM is also shown in the row's route field.
     */
    private String ADD_NUM = "";
    private String ADD_NUM_NM = "";
    /**
     * Key, "picture1" to "picture9", under which this folder's list is stored in the record;
     * addPicture and the delete button write the list back under it.
     */
    private String nameOfFolder = "";
    /**
     * Entries carry "index", "imgImg", "imgTime", "imgLatLng", "imgLocation", "ADD_NUM" and
     * "ADD_NUM_NM", all as strings. It is null when the record has no list for this folder yet.
     */
    private List<HashMap<String, Object>> pictureList = null;
    private ImageAdapter adapter;

    // size changed
    private static int deviceWidth;

    // dialog while resolving the address of the location
    private ProgressDialog dialog;

    // GPS or Wifi location
    private LocationManager lm;
    private LocationListener locationWifiListener;
    private LocationListener locationGpsListener;
    /**
     * Latitude in [0] and longitude in [1] as strings. They are seeded from GlobalVar in onCreate
     * and overwritten by either listener, and an empty latitude blocks the camera button.
     */
    private String[] latlng = new String[2];
    /**
     * Filled by run() from latlng, replaced with a fixed message in afterRun when the lookup
     * returns "0", and stored as imgLocation.
     */
    private String addressFromLocation = "";

    // for crossPhoto
    private boolean crossPhoto = false;


    /**
     * Sets up views, listeners and location updates only. The intent extras are read in onResume
     * instead, so they are read again on every resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_detail);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // data
        GlobalVar.readRecords(this);

        // view
        folderName = (TextView) findViewById(R.id.folderName);
        folderBack = (Button) findViewById(R.id.folderBack);
        folderList = (SwipeListView) findViewById(R.id.folderList);
        folderCamera = (ImageView) findViewById(R.id.folderCamera);

        // view change
        ImageButtonTool.setButtonFocusChanged(folderBack);
        folderBack.setOnClickListener(this);
        folderCamera.setOnClickListener(this);

        // GPS WIFI
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Separate listener objects let each provider be registered on its own and removed in
        // onPause.
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();
        // Request Location Updates
        requestLocationUpdates();
        // Starts from the last coordinates kept in GlobalVar, so a photo can be taken before any
        // new fix arrives.
        latlng[0] = GlobalVar.getInstance().getLatNow();
        latlng[1] = GlobalVar.getInstance().getLngNow();
        // Without this restore, onActivityResult would have no file to read after the activity is
        // recreated during capture.
        if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
            tmpFile = new File(savedInstanceState.getString("tmpFile"));
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        folderId = getIntent().getIntExtra("folderId", 0);
        itemId = getIntent().getIntExtra("itemId", 0);
        digno = getIntent().getStringExtra("digno");
        appno = getIntent().getStringExtra("appno");
        ADD_NUM = getIntent().getStringExtra("ADD_NUM");
        ADD_NUM_NM = getIntent().getStringExtra("ADD_NUM_NM");

        // Creates the per-record base directory named by digno; initTitle adds the pictureN
        // subfolder under it.
        File approot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno);
        if (!approot.exists())
            approot.mkdirs();
        // GPS WIFI
        requestLocationUpdates();
        // initTitle runs before refreshList, and refreshList calls it again, so the folder and
        // list are taken afresh from GlobalVar.
        initTitle(folderId);
        refreshList(folderId);
    }

    /**
     * Request GPS and network location updates if location permission is granted
     */

    private void requestLocationUpdates() {
        // Returns without registering when neither fine nor coarse location permission is held;
        // latlng then keeps the GlobalVar values.
        if (ActivityCompat.checkSelfPermission(FolderDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(FolderDetailActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A minTime and minDistance of 0 ask for every update. The network provider is added only
        // when the device lists it.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
        if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
    }

    /**
     * based on the folderId, sets the title, the image folder and the pictureList of the record;
     * nameOfFolder is the key for writing the list back to the record
     */
    private void initTitle(int folderId) {
        // Only folders 6, 7 and 8 set crossPhoto, which switches the camera click to PhotoActivity
        // and the result decode to full size. Nothing here sets it back to false. Each case reads
        // the list with an unchecked cast from the record map.
        switch (folderId) {
            case 1:
                folderName.setText(getResources().getString(R.string.supply_folder_pic1));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture1");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture1");
                nameOfFolder = "picture1";
                break;
            case 2:
                folderName.setText(getResources().getString(R.string.supply_folder_pic2));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture2");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture2");
                nameOfFolder = "picture2";
                break;
            case 3:
                folderName.setText(getResources().getString(R.string.supply_folder_pic3));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture3");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture3");
                nameOfFolder = "picture3";
                break;
            case 4:
                folderName.setText(getResources().getString(R.string.supply_folder_pic4));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture4");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture4");
                nameOfFolder = "picture4";
                break;
            case 5:
                folderName.setText(getResources().getString(R.string.supply_folder_pic5));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture5");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture5");
                nameOfFolder = "picture5";
                break;
            case 6:
                crossPhoto = true;
                folderName.setText(getResources().getString(R.string.supply_folder_pic6));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture6");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture6");
                nameOfFolder = "picture6";
                break;
            case 7:
                crossPhoto = true;
                folderName.setText(getResources().getString(R.string.supply_folder_pic7));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture7");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture7");
                nameOfFolder = "picture7";
                break;
            case 8:
                crossPhoto = true;
                folderName.setText(getResources().getString(R.string.supply_folder_pic8));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture8");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture8");
                nameOfFolder = "picture8";
                break;
            case 9:
                folderName.setText(getResources().getString(R.string.supply_folder_pic9));
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + digno + "/picture9");
                pictureList = (List<HashMap<String, Object>>) GlobalVar.getRecords().get(itemId).get("picture9");
                nameOfFolder = "picture9";
                break;
        }
        // Ensures the folder exists before a capture writes N.jpg into it.
        if (!folderRoot.exists())
            folderRoot.mkdirs();
    }

    /**
     * 各欄位屬性
     * Image - Time - LatLng - Location - Route
     */
    private void refreshList(int folderId) {
        // from and to pair up by position: the map key at from[i] fills view to[i], so "Time"
        // fills pictureListTime.
        String[] from = {"Img", "Time", "LatLng", "Loc", "ADD_NUM_NM"};
        int[] to = {R.id.pictureListImg, R.id.pictureListTime, R.id.pictureListLatLng, R.id.pictureListLocation, R.id.pictureListRoute};
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> data1;
        // Reloads folderRoot and pictureList from the record first, so after addPicture or a
        // delete the rows show what was just stored.
        initTitle(folderId);
        // When the record has no list for this folder, no adapter is set, so the list view keeps
        // whatever it showed before.
        if (pictureList != null) {
            int p = pictureList.size();
            for (int i = 0; i < p; i++) {
                data1 = new HashMap<>();
                data1.put(from[0], pictureList.get(i).get("imgImg").toString());
                data1.put(from[1], pictureList.get(i).get("imgTime").toString());
                data1.put(from[2], pictureList.get(i).get("imgLatLng").toString());
                data1.put(from[3], pictureList.get(i).get("imgLocation").toString());
                // ADD_NUM_NM is optional in stored entries and a missing value becomes an empty
                // string. The other four keys must be present, or toString throws a
                // NullPointerException.
                if (pictureList.get(i).get("ADD_NUM_NM") != null) {
                    data1.put(from[4], pictureList.get(i).get("ADD_NUM_NM").toString());
                } else
                    data1.put(from[4], "");
                data.add(data1);
            }
            adapter = new ImageAdapter(this, data, R.layout.list_picturelist, from, to);
            folderList.setAdapter(adapter);
            // Swipe settings are applied again after every adapter rebuild.
            reload();
        }
    }

    private void reload() {
        deviceWidth = getDeviceWidth();
        SettingsManager settings = SettingsManager.getInstance();
        folderList.setSwipeMode(settings.getSwipeMode());
        folderList.setSwipeActionLeft(settings.getSwipeActionLeft());
        folderList.setSwipeActionRight(settings.getSwipeActionRight());
        // Both offsets are four fifths of the screen width in integer arithmetic, e.g. 1080 px
        // gives 1080 * 4 / 5 = 864.
        folderList.setOffsetLeft(deviceWidth * 4 / 5);
        folderList.setOffsetRight(deviceWidth * 4 / 5);
        folderList.setAnimationTime(settings.getSwipeAnimationTime());
        folderList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
    }

    /**
     * Get device Width
     **/
    private int getDeviceWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The next photo index is one more than the "index" of the last entry, or 0 for a null or
     * empty list; e.g. a last index of "4" gives 5. Indices are stored as strings, so a
     * non-numeric one throws NumberFormatException.
     */
    private int folderImgIndex(List<HashMap<String, Object>> list) {
        int number = 0;
        if (list == null) {
            number = 0;
        } else {
            if (list.size() == 0) {
                number = 0;
            } else {
                number = Integer.valueOf((String) list.get(list.size() - 1).get("index")) + 1;
            }
        }
        return number;
    }

    /**
     * Stops both listeners while the activity is paused; onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationWifiListener != null)
            lm.removeUpdates(locationWifiListener);
        if (locationGpsListener != null)
            lm.removeUpdates(locationGpsListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tmpFile != null) {
            outState.putString("tmpFile", tmpFile.getPath());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folderBack:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case R.id.folderCamera:
                // A photo is allowed only once the latitude is non-empty; otherwise an alert is
                // shown. The file name is fixed from the index before the capture screen opens.
                if (!latlng[0].equals("")) {
                    num = folderImgIndex(pictureList);
                    // e.g. num 5 in folder 2 gives <digno>/picture2/5.jpg.
                    tmpFile = new File(folderRoot.getPath() + "/" + num + ".jpg");
                    Intent intent;
                    if (crossPhoto) {
                        intent = new Intent(this, PhotoActivity.class);
                    } else {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // FileProvider authority is the package name + ".provider"
                        outputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tmpFile);
                        //加個權限
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        //7.0以下,跟往常一樣就是了
                        outputFileUri = Uri.fromFile(tmpFile);
                    }

                    intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    intent.putExtra("tmpFile", tmpFile.getPath());
                    // PhotoActivity is started directly, while the capture intent goes through a
                    // chooser. Both use request code 0, the only code onActivityResult handles.
                    if (crossPhoto) {
                        startActivityForResult(intent, 0);
                    } else {
                        startActivityForResult(Intent.createChooser(intent,
                                "Select Picture"), 0);
                    }
                } else {
                    ShareTool.alertMessage(this, "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
                }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture adds no entry, but tmpFile stays set.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                Bitmap bmp;
                // Cross-photo images are decoded at full size; camera images go through
                // ShareTool.decodeSampledBitmapFromFile with 600 by 600.
                if (crossPhoto) {
                    bmp = BitmapFactory.decodeFile(tmpFile.toString());
                } else {
                    bmp = ShareTool.decodeSampledBitmapFromFile(
                            tmpFile.toString(), 600, 600);
                }
                // The orientation is read from the file before the file is rewritten below, so the
                // rotation uses the capture's own metadata.
                int orientation = ImageFormat.resolveBitmapOrientation(tmpFile);
                Bitmap bmp_rotated = ImageFormat.applyOrientation(bmp, orientation);
                // Stamps the current time without seconds, formatted the same way as imgTime in
                // addPicture.
                bmp = ImageFormat.setTextToBmp(bmp_rotated, TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
                // Overwrites the captured file in place with a JPEG of the rotated, stamped bitmap
                // at quality 100.
                OutputStream outStream = new FileOutputStream(tmpFile.getPath());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                byte[] bytes = out.toByteArray();
                outStream.write(bytes);
                outStream.flush();
                outStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("~YYao~", "onActivityResult  err:" + e.toString());
                return;
            }
            // The dialog stays up until afterRun dismisses it.
            dialog = ProgressDialog.show(FolderDetailActivity.this, "座標轉換中", "請稍候...");
            new ThreadWork(this).excute();
        }
    }

    /**
     * Builds one entry for tmpFile with the next index, the time, the coordinates, the resolved
     * address and both ADD_NUM values. It appends the entry to the folder's list, or starts a new
     * list, stores the list in the record, saves all records and redraws.
     */
    private void addPicture() {
        List<HashMap<String, Object>> oldList = new ArrayList<>();
        // The stored list must be an ArrayList or null for this cast to succeed.
        oldList = (ArrayList<HashMap<String, Object>>) this.pictureList;
        ArrayList<HashMap<String, Object>> newList = new ArrayList<>();

        HashMap<String, Object> data = new HashMap<>();
        if (oldList == null || oldList.size() == 0) {
            data.put("index", "0");
        } else {
            // Uses the same rule as folderImgIndex, so the entry's index matches the number in its
            // file name when the list is unchanged since the click; e.g. a last "2" gives "3".
            data.put("index", String.valueOf(Integer.valueOf((String) oldList.get(oldList.size() - 1).get("index")) + 1));
        }
        data.put("imgImg", tmpFile.getPath());
        data.put("imgTime", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
        data.put("imgLatLng", latlng[0] + "," + latlng[1]);
        data.put("imgLocation", addressFromLocation);
        data.put("ADD_NUM", ADD_NUM);
        data.put("ADD_NUM_NM", ADD_NUM_NM);
        Log.e("~ezekYao~", "ADD_NUM::" + ADD_NUM+"::ADD_NUM_NM::"+ADD_NUM_NM);
        newList.add(data);
        // With no stored list, the one-entry newList becomes the record's list; otherwise the
        // entry is appended and that list is put back.
        if (oldList == null) {
            GlobalVar.getRecords().get(itemId).put(nameOfFolder, newList);
        } else {
            oldList.addAll(newList);
            GlobalVar.getRecords().get(itemId).put(nameOfFolder, oldList);
        }
        // Records are written before refreshList reads them back.
        GlobalVar.writeRecords(this);
        refreshList(folderId);
    }

    @Override
    public void run() {
        // Resolves latlng to an address through ShareTool.getAddressFrom; afterRun reads the
        // result.
        addressFromLocation = ShareTool.getAddressFrom(latlng[0], latlng[1]);
    }

    @Override
    public void afterRun() {
        // A result of "0" is treated as a failed lookup and replaced by a fixed message.
        if (addressFromLocation.equals("0")) {
            addressFromLocation = "(座標無法轉換為地址)";
        }
        if (dialog != null)
            dialog.dismiss();
        // The entry is saved only after the dialog is dismissed.
        addPicture();
    }

    /**
     * Listener for the network provider.
     */
    private class NetInfo implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                // Whatever the age of the fix, latitude and longitude are formatted to six
                // decimals with US symbols, so the separator is a dot (25.0478123 becomes
                // "25.047812"). They are also pushed to GlobalVar for the next onCreate.
                if (loc.getTime() > new Date().getTime() - 1000) {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(loc)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(loc)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(loc)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(loc)));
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
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }

    }


    /**
     * Same handling as NetInfo but for the GPS provider; whichever provider reports last sets
     * latlng.
     */
    private class GpsInfo implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                if (loc.getTime() > new Date().getTime() - 1000) {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLatitude(loc)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLongitude(loc)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLatitude(loc)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLongitude(loc)));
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
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }
    }


    /**
     * SimpleAdapter that keeps its own reference to the row maps so getView can fill the text
     * fields and attach the delete and thumbnail behavior. Row positions match pictureList
     * positions because refreshList builds the rows in list order.
     */
    public class ImageAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, Object>> mData;

        public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mData = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Final copy captured by the delete listener below.
            final int pos = position;
            View rowView = super.getView(position, convertView, parent);
            ImageView img = (ImageView) rowView.findViewById(R.id.pictureListImg);
            TextView time = (TextView) rowView.findViewById(R.id.pictureListTime);
            TextView latlng = (TextView) rowView.findViewById(R.id.pictureListLatLng);
            TextView location = (TextView) rowView.findViewById(R.id.pictureListLocation);
            ImageView delete = (ImageView) rowView.findViewById(R.id.pictureListDelete);
            TextView ADD_NUM_NM = (TextView) rowView.findViewById(R.id.pictureListRoute);
            time.setText(mData.get(pos).get("Time").toString());
            latlng.setText(mData.get(pos).get("LatLng").toString());
            location.setText(mData.get(pos).get("Loc").toString());
            if (mData.get(pos).get("ADD_NUM_NM") != null) {
                ADD_NUM_NM.setText(mData.get(pos).get("ADD_NUM_NM").toString());
            }
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry at this row's position in pictureList; the photo file on
                    // disk is not deleted here. It then saves and rebuilds the adapter so
                    // positions line up again.
                    pictureList.remove(pos);
                    GlobalVar.getRecords().get(itemId).put(nameOfFolder, pictureList);
                    GlobalVar.writeRecords(FolderDetailActivity.this);
                    refreshList(folderId);
                }
            });

            ImageLoader imgLoader = new ImageLoader(getApplicationContext());
            // An empty imgImg shows the nophoto image; otherwise ImageLoader loads the file and
            // shows the loading image meanwhile.
            if (!pictureList.get(pos).get("imgImg").toString().equals("")) {
                imgLoader.DisplayImage(pictureList.get(pos).get("imgImg").toString(), R.drawable.photoloading, img);
            } else {
                img.setImageResource(R.drawable.nophoto);
            }
            // Every row resets the thumbnail to wrap its content, because SimpleAdapter may reuse
            // a row view.
            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            img.setLayoutParams(params);
            img.setBackgroundResource(R.drawable.imageborder);
            return rowView;
        }
    }


}
