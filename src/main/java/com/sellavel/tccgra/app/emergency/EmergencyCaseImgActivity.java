/*
 * Shows the emergency-case photo list stored in the GlobalVar singleton and lets the user take new
 * photos with a camera app. Each photo is time-stamped, saved into an app folder and added back to
 * that shared list. Each list entry is a map with the string keys "index", "Img" (file path),
 * "Time" and "LatLng". GPS and network location listeners keep latlng current and mirror it into
 * GlobalVar, and the camera button is refused while no latitude is known. onResume must run
 * initTitle before a camera click, because that click builds the photo path from folderRoot.
 */
package com.sellavel.tccgra.app.emergency;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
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
import ezek.tool.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EmergencyCaseImgActivity extends Activity implements View.OnClickListener{
    private Button emergencyCaseImgBack;
    private ImageView emergencyCaseImgDetailCamera;
    private TextView emergencyCaseImgTitle;
    private SwipeListView emergencyCaseImgDetailList;
    private ImageAdapter adapter;
    /**
     * Uri passed to the camera app as EXTRA_OUTPUT so that the app writes its picture straight
     * into tmpFile.
     */
    private Uri outputFileUri;
    /**
     * Number used as the next photo's file name ("<num>.jpg"), taken from folderImgIndex just
     * before the camera starts.
     */
    private int num = 0;
    /**
     * File of the capture in progress; onActivityResult reads and overwrites it, and it is kept
     * across recreation under the "tmpFile" key.
     */
    private File tmpFile = null;
    /**
     * Set only by initTitle during onResume, so it is null until the first resume.
     */
    private File folderRoot = null;
    private String digno;
    /**
     * Last list read from GlobalVar by refreshList; the adapter, delete, folderImgIndex and
     * addPicture all index into this same list.
     */
    private List<HashMap<String, Object>> pictureList = null;
    private LocationManager lm;
    private LocationListener locationGpsListener;
    private LocationListener locationWifiListener;
    /**
     * Latitude and longitude as strings, [0] and [1]; an empty latitude blocks the camera button.
     */
    private String[] latlng = {"",""};
    private static int deviceWidth ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_case_img);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right );
        emergencyCaseImgBack = (Button)findViewById(R.id.emergencyCaseImgBack);
        emergencyCaseImgDetailCamera = (ImageView)findViewById(R.id.emergencyCaseImgDetailCamera);

        emergencyCaseImgTitle = (TextView)findViewById(R.id.emergencyCaseImgTitle);
        emergencyCaseImgDetailList = (SwipeListView)findViewById(R.id.emergencyCaseImgDetailList);

        ImageButtonTool.setButtonFocusChanged(emergencyCaseImgBack);

        emergencyCaseImgBack.setOnClickListener(this);;
        emergencyCaseImgDetailCamera.setOnClickListener(this);;


        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();
        // Restores the pending file path, so a result arriving after the activity was recreated
        // still finds the photo the camera wrote.
        if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
            tmpFile = new File(savedInstanceState.getString("tmpFile"));
        }
        // Registers the listeners here and again in onResume; onPause removes them.
        requestLocationUpdates();

        // Seeds the coordinates from the last values kept in GlobalVar, so a photo can be taken
        // before a new fix arrives.
        latlng[0] = GlobalVar.getInstance().getLatNow();
        latlng[1] = GlobalVar.getInstance().getLngNow();
        refreshList();

    }
    @Override
    protected void onResume() {
        super.onResume();
        initTitle();
        requestLocationUpdates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tmpFile != null) {
            outState.putString("tmpFile", tmpFile.getPath());
        }
    }

    private void requestLocationUpdates(){
        // Returns without registering anything unless fine or coarse location is granted; latlng
        // then keeps only the GlobalVar seed.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        // Minimum time and distance of 0 ask for every update; the network provider is added only
        // if the device lists it.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
        if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
    }

    /**
     * Builds adapter rows holding string copies of "Img" and "Time" for each entry, so a null
     * value there throws NullPointerException. If GlobalVar has no list, the old adapter and swipe
     * settings are left as they are.
     */
    private void refreshList() {
        String[] from = new String[]{"Img", "Time"};
        int[] to = new int[]{R.id.emergenctCaseImgListImg, R.id.emergenctCaseImgListTime};

        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        pictureList = GlobalVar.getInstance().getEmergencyImgList();
        if (pictureList != null) {
            for (int i = 0; i < pictureList.size(); i++) {
                HashMap<String, Object> data1 = new HashMap<String, Object>();
                data1.put(from[0], pictureList.get(i).get("Img").toString());
                data1.put(from[1], pictureList.get(i).get("Time").toString());
                data.add(data1);
            }
            adapter =
                    new ImageAdapter(this, data, R.layout.list_emergency_case_img_list, from, to);
            emergencyCaseImgDetailList.setAdapter(adapter);
            reload();
        }
    }
    /**
     * Applies the shared swipe settings; both offsets are 4/5 of the screen width, for example
     * 1080 px gives 864 px.
     */
    private void reload() {
        deviceWidth=getDeviceWidth();
        SettingsManager settings= SettingsManager.getInstance();
        emergencyCaseImgDetailList.setSwipeMode(settings.getSwipeMode());
        emergencyCaseImgDetailList.setSwipeActionLeft(settings.getSwipeActionLeft());
        emergencyCaseImgDetailList.setSwipeActionRight(settings.getSwipeActionRight());
        emergencyCaseImgDetailList.setOffsetLeft(deviceWidth*4 /5);
        emergencyCaseImgDetailList.setOffsetRight(deviceWidth*4 /5);
        emergencyCaseImgDetailList.setAnimationTime(settings.getSwipeAnimationTime());
        emergencyCaseImgDetailList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
    }
    private int getDeviceWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.emergencyCaseImgBack:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right );
                break;
            case R.id.emergencyCaseImgDetailCamera:
                {
                    // Only a known latitude lets the camera start; otherwise an alert is shown and
                    // nothing changes.
                    if (!latlng[0].equals("")) {
                        // num comes from the last entry's index plus one, so an empty list gives 0
                        // and the file "0.jpg" in folderRoot.
                        num = folderImgIndex(pictureList);
                        tmpFile =
                                new File(folderRoot.getPath().toString() + "/" + num + ".jpg");
                        Intent intent =
                                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // From API 24 the camera gets a FileProvider content Uri under the
                        // authority "<package>.provider" plus a read grant; older versions get a
                        // plain file Uri.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            outputFileUri =
                                    FileProvider.getUriForFile(
                                            this,
                                            getApplicationContext().getPackageName() + ".provider",
                                            tmpFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            outputFileUri = Uri.fromFile(tmpFile);
                        }

                        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        // Request code 0 is the one onActivityResult checks.
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
                    } else {
                        ShareTool.alertMessage(
                                this,
                                "位置座標取得失敗",
                                "無法取得目前GPS座標，請確認網路定位或GPS定位已開啟");
                    }
                }
                break;
        }
    }


    /**
     * On a successful capture with request code 0, the method decodes a down-sampled bitmap
     * bounded by 600x600. It rotates the bitmap by the orientation read from the file, draws the
     * current time (minute precision) onto it and overwrites tmpFile as JPEG at quality 100. Any
     * exception shows an alert, and the photo is then not added to the list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {

                int size = 600;
                Bitmap bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), size, size);

                int orientation = ImageFormat.resolveBitmapOrientation(tmpFile);
                bmp =
                        ImageFormat.setTextToBmp(
                                ImageFormat.applyOrientation(bmp, orientation),
                                TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat
                                        .getTime())));

                OutputStream stream = new FileOutputStream(tmpFile.getPath().toString());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bmp.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        stream);
                stream.write(bytes.toByteArray());
                stream.flush();
                stream.close();

                // Reached only after every image step succeeded, so the list never points at a
                // half-processed photo.
                addPicture();
            } catch (Exception e) {
                e.printStackTrace();
                ShareTool.alertMessage(
                        this,
                        "照片處理失敗",
                        "無法處理拍攝的照片，請重新拍攝");
            }
        }
    }

    /**
     * Binds each row from the "Img" and "Time" columns and adds a delete button. The row text
     * comes from mData, while the image and delete use pictureList at the same position; both are
     * built in the same order by refreshList, so the positions match.
     */
    public class ImageAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> mData;
        public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> data,
                            int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mData = data;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final int pos = position;
            View rowView = super.getView(position, convertView, parent);
            ImageView img = (ImageView) rowView.findViewById(R.id.emergenctCaseImgListImg);
            TextView time = (TextView) rowView.findViewById(R.id.emergenctCaseImgListTime);
            ImageView delete = (ImageView)
                    rowView.findViewById(R.id.emergenctCaseImgListDelete);

            time.setText(mData.get(pos).get("Time").toString());

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pos is fixed when the row is bound; the list is rebuilt right after the
                    // removal, so rows bound later get fresh positions.
                    pictureList.remove(pos);
                    saveToLocal(pictureList);
                    refreshList();
                }
            });

            // An empty "Img" path shows the nophoto drawable instead of loading a file.
            ImageLoader imgLoader = new ImageLoader(getApplicationContext());
            if(!pictureList.get(pos).get("Img").toString().equals("")){
                imgLoader.DisplayImage(pictureList.get(pos).get("Img").toString(), R.drawable.photoloading, img);
            }else{
                img.setImageResource(R.drawable.nophoto);

            }
            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            img.setLayoutParams(params);
            img.setBackgroundResource(R.drawable.imageborder);

            return rowView;
        }
    }

    /**
     * Returns 0 for a null or empty list, otherwise the last entry's "index" plus one. It uses the
     * last entry and not the largest: indexes [0, 3] give 4, and [3, 1] give 2. A non-numeric
     * index throws NumberFormatException.
     */
    private int folderImgIndex(List<HashMap<String, Object>> pictureList) {
        int number = 0;
        if (pictureList == null) {
            number = 0;
        } else {
            if (pictureList.size() == 0) {
                number = 0;
            } else {
                number =
                        Integer.valueOf(pictureList.get(pictureList.size() - 1).get("index").toString()) + 1;
            }
        }
        return number;
    }

    /**
     * Computes the new index with the same rule as folderImgIndex, so the entry's index matches
     * the num used for the file name as long as the list has not changed since the camera started.
     * The new entry is appended to the current list, which is then stored in GlobalVar and
     * redisplayed.
     */
    private void addPicture() {
        Log.e("~appLog~", "in  addPicture ::");
        List<HashMap<String, Object>> oldPictureList = pictureList;
        List<HashMap<String, Object>> picture = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> data = new HashMap<String, Object>();
        if (oldPictureList == null) {
            oldPictureList = new ArrayList<HashMap<String, Object>>();
        }
        if (oldPictureList.size() == 0) {
            data.put("index", "0");
        } else {
            data.put("index", String.valueOf(Integer.valueOf(oldPictureList.get(oldPictureList.size() - 1).get("index").toString()) + 1));
        }
        data.put("Img", tmpFile.getPath());
        data.put("Time", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
        // Stored as one "lat,lng" string, for example "24.100000,120.600000".
        data.put("LatLng", latlng[0] + "," + latlng[1]);
        picture.add(data);

        if (oldPictureList == null) {
            saveToLocal(picture);
        } else {
            oldPictureList.addAll(picture);
            saveToLocal(oldPictureList);
        }

        Log.e("~appLog~", " addPicture ::" + oldPictureList.toString());
        refreshList();
    }

    /**
     * Replaces the list held in GlobalVar, which refreshList reads back.
     */
    private void saveToLocal(List<HashMap<String, Object>> oldPictureList) {
        GlobalVar.getInstance().setEmergencyImgList(oldPictureList);
    }

    /**
     * Stops both listeners while the screen is not in the foreground; onResume registers them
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
     * Resolves folderRoot to "Android/data/<package>/emergency" under external storage and creates
     * any missing folders.
     */
    private void initTitle() {
        emergencyCaseImgTitle.setText("現場照片");
        folderRoot =
                new File(
                        Environment.getExternalStorageDirectory(),
                        "/Android/data/" + getPackageName() + "/emergency");

        if (!folderRoot.exists()) {
            folderRoot.mkdirs();
        }
    }

    /**
     * On each non-null fix from the network provider, writes six-decimal latitude and longitude
     * into latlng and into GlobalVar.
     */
    private class NetInfo implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // when the location will be changed

            if (location != null) {
                if (location.getTime() > Calendar.getInstance().getTimeInMillis() - 1000) {
                    // DecimalFormat(".000000") gives six decimals, uses a dot as the decimal
                    // separator and drops a leading zero. For example, 24.1 gives "24.100000" and
                    // 0.5 gives ".500000".
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLongitude(location)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLongitude(location)));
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
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Does the same as NetInfo for GPS fixes; whichever provider reports last sets the coordinates
     * used for the next photo.
     */
    private class GpsInfo implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // when the location will be changed


            if (location != null) {
                if (location.getTime() > Calendar.getInstance().getTimeInMillis() - 1000) {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLongitude(location)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                } else {
                    latlng[0] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLatitude(location)));
                    latlng[1] = String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(LocationFormat.getLongitude(location)));
                    GlobalVar.getInstance().setLatNow(latlng[0]);
                    GlobalVar.getInstance().setLngNow(latlng[1]);
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            // enter when GPS signal will be disabled
        }

        @Override
        public void onProviderEnabled(String provider) {
            // enter when GPS signal will be enabled
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
}
