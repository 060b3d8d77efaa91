/*
 * Lets the user choose a location on a map and returns it to the calling screen. Google Play
 * services are checked first, and then the map loads asynchronously. When the map is ready, it
 * shows one draggable marker at the coordinates stored in GlobalVar. A drag is accepted only
 * inside fixed latitude and longitude bounds; otherwise the marker snaps back. Both buttons set
 * result code 3333 with "lat" and "lng" string extras before closing; back sends empty strings and
 * confirm sends the chosen point.
 */
package com.sellavel.tccgra.app.emergency;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ezek.tool.ShareTool;

public class EmergencyMapActivity extends FragmentActivity implements View.OnClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {
    private final String TAG = "~AppLog~";

    private Button emergencyMapBack;
    private Button emergencyMapConfirm;
    private GoogleMap map;
    /**
     * The only marker; the drag handlers read it, so it must exist before any drag, which
     * onMapReady ensures.
     */
    private Marker clickMarker;
    /**
     * Last accepted position; it is null until onMapReady, so a confirm before then returns empty
     * strings.
     */
    private LatLng choiceLocation;
    /**
     * Used as the result code, not a request code, for both buttons.
     */
    private static int goBackEmergencyCase = 3333;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_map);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right );
        SupportMapFragment mapFragment =
                ((SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.emergencyMap));

        // If Play services are missing, it shows the error dialog for that status with request
        // code 10; the map is still requested right after.
        initMap();
        try {
            mapFragment.getMapAsync(this);
        } catch (Exception ee) {
            ee.printStackTrace();
            Log.e(TAG, "" + ee.toString());
        }
        emergencyMapBack = (Button)findViewById(R.id.emergencyMapBack);
        emergencyMapConfirm = (Button)findViewById(R.id.emergencyMapConfirm);

        emergencyMapBack.setOnClickListener(this);;
        emergencyMapConfirm.setOnClickListener(this);
    }
    private void initMap(){
        int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(EmergencyMapActivity.this);
        if(check != ConnectionResult.SUCCESS)
        {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(check, this, requestCode);
            dialog.show();

        }
        else
        {
            //正常可啟動Google Map的部份
            mapSetting();

        }
    }

    private void mapSetting() {
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.emergencyMapBack:
                 {
                     Intent intent = new Intent(this, EmergencyCaseActivity.class);
                     intent.putExtra("lat", "");
                     intent.putExtra("lng", "");

                     // The result is set before onBackPressed finishes the activity, so the caller
                     // receives it.
                     setResult(goBackEmergencyCase, intent);
                    onBackPressed();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right );
                }
                 break;
            case R.id.emergencyMapConfirm:
                {
                    Intent intent = new Intent(this, EmergencyCaseActivity.class);
                    if (choiceLocation == null) {
                        intent.putExtra("lat", "");
                        intent.putExtra("lng", "");
                    } else {
                        // Plain String.valueOf of a double, for example 24.1 gives "24.1", not six
                        // fixed decimals.
                        intent.putExtra("lat", String.valueOf(choiceLocation.latitude));
                        intent.putExtra("lng", String.valueOf(choiceLocation.longitude));
                    }
                    setResult(goBackEmergencyCase, intent);

                    onBackPressed();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right );
                }
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning false keeps the map's default marker-click behaviour.
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        //拖曳某標記時
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Reads clickMarker rather than the parameter; this is the same object, since it is the
        // only marker added.
        double latLoc = clickMarker.getPosition().latitude,
                longLoc = clickMarker.getPosition().longitude;

        // Accepts latitudes from 23.997544 to 24.447150 and longitudes from 120.460854 to
        // 121.453056. A drop at latitude 24.5 fails, so a toast is shown and the marker returns to
        // choiceLocation.
        if (latLoc < 23.997544 || latLoc > 24.447150 || longLoc < 120.460854 || longLoc > 121.453056)
        {
            Toast.makeText(this, "你移動到錯誤的位置", Toast.LENGTH_LONG).show();
            clickMarker.setPosition(choiceLocation);
        }else{
            choiceLocation = clickMarker.getPosition();
        }

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        //當手按著某標記時
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Parses the GlobalVar strings with Double.valueOf, so both must be numeric or a
        // NumberFormatException stops the setup. Six-decimal values such as ".500000" parse to
        // 0.5.
        choiceLocation = new LatLng(Double.valueOf(
                GlobalVar.getInstance().getLatNow()),
                Double.valueOf(GlobalVar.getInstance().getLngNow()));

        map = googleMap;
        //不顯示google預設定位按鈕
        map.getUiSettings().setMyLocationButtonEnabled(false);
        //不顯示google預設地圖縮放器
        map.getUiSettings().setZoomControlsEnabled(false);


        //判斷是否允許定位
        if (ShareTool.hasPermission(this, "0")) {
            // Even when the permission check passes, the my-location layer is set off; a
            // SecurityException is only logged.
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException err) {
                Log.e("appLog", "" + err.toString());
            }
        }
        // Clears the marker click listener, so onMarkerClick is not called.
        map.setOnMarkerClickListener(null);
        //将地图中心转至指定位置
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(choiceLocation,15));




        // The marker starts at choiceLocation, at zoom 15, and is draggable so the drag listener
        // below can move the chosen point.
        clickMarker = map.addMarker(new MarkerOptions()
                .position(choiceLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.userlocation))
                .draggable(true));

        //設置長按監聽器
        map.setOnMarkerDragListener(this);

        Log.e("appLog","~~~map~~END");


    }
}
