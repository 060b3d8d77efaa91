/*
 * Lets the user pick a point on a Google map and hands it back to the calling screen as the string
 * extras "lat" and "lng". onCreate wires the two buttons and checks Play services. If they are
 * available, the map fragment loads asynchronously and onMapReady centres on the current
 * coordinates from GlobalVar, placing a draggable marker there. A drag is accepted into
 * choiceLocation only when it ends inside a fixed latitude/longitude box. Confirm returns
 * choiceLocation and back returns empty strings, both with RESULT_OK.
 */
package com.sellavel.tccgra.app.supplyimage;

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

public class FolderListDetailMapActivity extends FragmentActivity implements View.OnClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    private Button supplyMapBack, supplyMapConfirm;
    private GoogleMap map;
    private static int SUPPLY_PIPE_MAP = 3333;
    private Marker clickMarker;
    /**
     * Last accepted marker position; stays null when onMapReady places no marker, and confirm then
     * returns empty strings.
     */
    private LatLng choiceLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supply_pipe_map);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); //角色一滑進，角色二滑出
        supplyMapBack = (Button) findViewById(R.id.supplyMapBack);
        supplyMapConfirm = (Button) findViewById(R.id.supplyMapConfirm);
        supplyMapBack.setOnClickListener(this);
        supplyMapConfirm.setOnClickListener(this);

        initMap();
    }

    private void initMap() {

        // On any result other than SUCCESS only the error dialog (request code 10) is shown and
        // the map is never requested, so map, clickMarker and choiceLocation stay null.
        int isOn = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (isOn != ConnectionResult.SUCCESS) {
            Dialog dialog = null;
            dialog = GooglePlayServicesUtil.getErrorDialog(isOn, this, 10);

            dialog.show();
        } else {
            mapSetting();
        }
    }

    private void mapSetting() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.supplyPipeMap)).getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);//放大縮小板
        if (ShareTool.hasPermission(this, "0")) {
            // setMyLocationEnabled can throw SecurityException when location permission is not
            // granted; here it is only logged and setup continues.
            try {
                map.setMyLocationEnabled(false);// 右上角 那個 我的位置
            } catch (SecurityException err) {
                err.printStackTrace();
                Log.e("ezekYao", err.toString());
            }

        }
        Double lat = Double.valueOf(GlobalVar.getInstance().getLatNow());
        Double lng = Double.valueOf(GlobalVar.getInstance().getLngNow());
        // Both values must be strictly positive, so a zero coordinate leaves no marker and
        // choiceLocation null; for example 24.15, 120.67 passes and the camera opens at zoom 15 on
        // that point.
        if (lat > 0 && lng > 0) {
            choiceLocation = new LatLng(lat, lng);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(choiceLocation, 15));
            clickMarker = map.addMarker(new MarkerOptions()
                    .position(choiceLocation)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.pipeproblem_location))
                    .draggable(true));
        }
        // The drag listener is set even when no marker was added.
        map.setOnMarkerDragListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.supplyMapBack:
                // Back also reports RESULT_OK, so the caller has to treat empty lat/lng as "no
                // choice" rather than rely on the result code.
                Intent intentBack = new Intent(this, FolderListDetailActivity.class);
                intentBack.putExtra("lat", "");
                intentBack.putExtra("lng", "");
                setResult(RESULT_OK, intentBack);
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); //角色一滑進，角色二滑出
                break;
            case R.id.supplyMapConfirm:
                Intent intentConfirm = new Intent(this, FolderListDetailActivity.class);
                if (choiceLocation == null) {
                    intentConfirm.putExtra("lat", "");
                    intentConfirm.putExtra("lng", "");
                } else {
                    intentConfirm.putExtra("lat", String.valueOf(choiceLocation.latitude));
                    intentConfirm.putExtra("lng", String.valueOf(choiceLocation.longitude));
                }

                setResult(RESULT_OK, intentConfirm);
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); //角色一滑進，角色二滑出
                break;
        }
    }


    /**
     * Positions during the drag are ignored; only where the drag ends is checked.
     */
    @Override
    public void onMarkerDrag(Marker arg0) {


    }

    @Override
    public void onMarkerDragEnd(Marker arg0) {
        // Reads clickMarker instead of the argument; only one marker is ever added, so both refer
        // to it.
        double latLoc = clickMarker.getPosition().latitude;
        double lngLoc = clickMarker.getPosition().longitude;
        // outside the allowed area the marker jumps back to the last accepted position
        if (latLoc < 23.997544 || latLoc > 24.44715
                || lngLoc < 120.460854 || lngLoc > 121.453056) {
            // A drop at 24.5, 120.7 fails because 24.5 is above 24.44715, so the toast shows and
            // the marker is reset to the previous accepted point, leaving choiceLocation
            // unchanged.
            Toast.makeText(this, "你移動到錯誤的位置", Toast.LENGTH_LONG).show();
            clickMarker.setPosition(choiceLocation);
        } else {
            // A drop at 24.2, 120.8 lies inside the box and becomes the value confirm returns.
            choiceLocation = clickMarker.getPosition();
        }

    }


    /**
     * Nothing is recorded at drag start; choiceLocation already holds the position to restore.
     */
    @Override
    public void onMarkerDragStart(Marker arg0) {


    }
}
