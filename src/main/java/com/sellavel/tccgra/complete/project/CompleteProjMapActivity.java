/*
 * Shows each record of GlobalVar's apply list as a marker on a Google map fragment, adds a marker
 * for the current position, and fits the camera around all of them. nowLocation() reads the
 * position from GlobalVar. refreshCompletePolygon clears the map and redraws from the list. It
 * runs when the map becomes ready, on each resume once the map exists, and on Otto GPS-click and
 * location events, which arrive only between registration in onResume and unregistration in
 * onPause. Tapping a case marker's info window starts CompleteCheckActivity with the record index
 * held in the marker's zIndex, and two radio buttons over the map switch between normal and
 * satellite tiles.
 */
package com.sellavel.tccgra.complete.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.complete.CompleteCheckActivity;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.GpsClickEvent;
import com.sellavel.tccgra.eventbus.LocationEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.squareup.otto.Subscribe;

import ezek.map.BldInfoWindow;
import ezek.tool.ShareTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompleteProjMapActivity extends SupportMapFragment implements CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {

    /**
     * Both come from the inflated mapbutton layout, and onCheckedChanged tells them apart by
     * identity.
     */
    private RadioButton mapSatellite, mapNormal;//衛星/一般
    private GoogleMap map;
    private ArrayList<List<Polygon>> allPolygon = new ArrayList<List<Polygon>>();
    private List<Polygon> selectGroupPolygon = new ArrayList<Polygon>();

    /**
     * Collects every drawn point so the camera can fit them. It is reset to null at the start of
     * each refresh and rebuilt only when the apply list exists, so null means there is nothing to
     * frame.
     */
    private LatLngBounds.Builder builder;
    /**
     * The point used for the position marker, reloaded from GlobalVar by nowLocation() at view
     * creation and on each LocationEvent.
     */
    private LatLng nowLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to show the map, so no view is made and
        // mapTypeSetting never runs.
        if (container == null) return null;

        View root = super.onCreateView(inflater, container, savedInstanceState);

        //地圖類型選單
        nowLocation();

        // mapTypeSetting casts root to ViewGroup and adds the buttons to it, so it must receive
        // the map fragment's own root view.
        mapTypeSetting(root);

        return root;
    }

    private void mapTypeSetting(View root) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and then added to root, so the controls are drawn
        // over the map view.
        View popupView = layoutInflater.inflate(R.layout.mapbutton, null);

        mapSatellite = (RadioButton) popupView.findViewById(R.id.mapSatellite);
        mapNormal = (RadioButton) popupView.findViewById(R.id.mapNormal);

        //預設為一般
        mapNormal.setChecked(true);

        //事件
        mapNormal.setOnCheckedChangeListener(this);
        // Listeners are attached only after the default check, so checking normal at start does
        // not reach onCheckedChanged while map is still null.
        mapSatellite.setOnCheckedChangeListener(this);

        ((ViewGroup) root).addView(popupView);
    }

    /**
     * An empty latitude string selects a fixed fallback point. Otherwise both strings are parsed
     * as decimal degrees, and a non-numeric value throws NumberFormatException.
     */
    private void nowLocation() {
        //建案GPS
        if (GlobalVar.getInstance().getLatNow().equals(""))
            this.nowLocation = new LatLng(24.161809, 120.646986);
        else
            this.nowLocation = new LatLng(Double.parseDouble(GlobalVar.getInstance().getLatNow()), Double.parseDouble(GlobalVar.getInstance().getLngNow().toString()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //init MapView
        initMap();
    }

    private void initMap() {
        // The map arrives later through onMapReady, so map stays null until then.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        UiSettings uiSettings=googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false); // 縮放控制 false
        uiSettings.setMyLocationButtonEnabled(false); // 我的位置按鈕
        map.setOnMarkerClickListener(null);
        map.setInfoWindowAdapter(new BldInfoWindow(getActivity()));
        map.setOnInfoWindowClickListener(new CustomInfoWindowEvent(getActivity()));
        // This is the first drawing, because every earlier refresh path finds map null.
        refreshCompletePolygon();
    }

    //**************************** Otto事件
    @Subscribe
    public void GpsClick(GpsClickEvent event){
        refreshCompletePolygon();
    }

    @Subscribe
    public void ChangeLocation(LocationEvent event){
        nowLocation();
        refreshCompletePolygon();
    }

    //************************* 以Marker繪圖處理 *********************
    private void refreshCompletePolygon() {
        if (map != null) {
            map.clear();
        }
        allPolygon.clear();
        selectGroupPolygon.clear();
        // With builder null, a refresh that finds no apply list skips the position marker and the
        // camera move below.
        builder = null;

        List<HashMap<String, Object>> unitList = GlobalVar.getInstance().getAllApplyList();
        if (unitList != null) {
            builder = new LatLngBounds.Builder();
            //******************************************    建物完工繪圖
            try {
                // Each record needs string values CENTER_X and CENTER_Y, and LatLng takes latitude
                // first, so Y comes before X. For example, CENTER_X "120.6" and CENTER_Y "24.1"
                // give LatLng(24.1, 120.6).
                for (int j = 0; j < unitList.size(); j++) {
                    double X = Double.parseDouble((String) unitList.get(j).get("CENTER_X"));
                    double Y = Double.parseDouble((String) unitList.get(j).get("CENTER_Y"));

                    LatLng position = new LatLng(Y, X);
                    builder.include(position);
                    // zIndex(j) keeps the record index for onInfoWindowClick.
                    map.addMarker(new MarkerOptions()
                            .zIndex(j)
                            .position(position)
                            .snippet("查驗案件名稱:" + unitList.get(j).get("APP_PRJNAME").toString())
                            .title("許可證號:" + unitList.get(j).get("DIGNO").toString())
                            .icon(BitmapDescriptorFactory.fromResource(
                                    R.drawable.completionlocation)).draggable(false));
                }

            } catch (Exception e) {
                // A missing field or unparsable coordinate ends the loop here. Markers already
                // added stay, and their points stay in builder, so the camera still frames them.
                e.printStackTrace();
            }
        }

        //*************************************************************************************
        //                         GPS標記點
        //*************************************************************************************
        if (map != null && builder != null && unitList != null) {
            // This tests the raw GlobalVar string rather than nowLocation. With no GPS value, the
            // fallback point is neither marked nor framed, the user sees an alert, and no camera
            // callback is set.
            if (GlobalVar.getInstance().getLatNow().toString().equals("")) {
                ShareTool.alertMessage(getActivity(), "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
            } else {
                builder.include(nowLocation);

                // The empty title marks this marker as no case, so its info window opens nothing.
                map.addMarker(new MarkerOptions()
                        .position(nowLocation)
                        .title("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.tracknode)).draggable(false));

                // The camera waits until the map has loaded, since newLatLngBounds with padding
                // needs the map view to have its size. Each refresh replaces this callback, and
                // the callback reads the builder field when it fires. The padding is 15 px on each
                // side.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (builder != null)
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
                    }
                });
            }
        }
    }

    @Override
    public void onPause(){
        // Unregistering here pairs with the register call in onResume, so Otto events reach this
        // fragment only while it is resumed.
        super.onPause();
        //解除註冊為Event Receiver
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //註冊為Event Receiver
        BusProvider.getInstance().register(this);
        // Redrawn on return, so markers and their zIndex follow a list a check has changed.
        if (map != null) {
            refreshCompletePolygon();
        }
    }

    //監聽
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Calls with isChecked false are ignored, so only the button that becomes checked sets the
        // map type.
        if (isChecked) {
            if (buttonView == mapNormal)
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            else if (buttonView == mapSatellite)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    //*************************** 自訂義InfoWindow *******************************************
    private class CustomInfoWindowEvent implements GoogleMap.OnInfoWindowClickListener {
        private Context _context;

        public CustomInfoWindowEvent(Context context) {
            _context = context;
        }

        @Override
        public void onInfoWindowClick(final Marker marker) {
            // A case marker opens the check for the record its zIndex holds, as a list row does.
            if (!"".equals(marker.getTitle())) {
                Intent intent = new Intent(getActivity(), CompleteCheckActivity.class);
                // getZIndex returns a float, and Math.round turns 3.0f into the int 3, so itemId
                // is put as an int extra.
                intent.putExtra("itemId", Math.round(marker.getZIndex()));
                startActivity(intent);
            }
        }
    }
}
