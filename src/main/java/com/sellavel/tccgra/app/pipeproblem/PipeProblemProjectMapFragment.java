/*
 * Draws a marker for each row of GlobalVar's pipe-problem list on a Google map and fits the camera
 * to those markers plus the current position. getMapAsync delivers the map to onMapReady, which
 * configures it and does the first draw. Later redraws come on resume and from
 * ProjectGpsClickEvent or ProjectLocationEvent on the Otto bus, which arrive only while the
 * fragment is resumed. Two radio buttons switch between normal and satellite views. Tapping a
 * marker's info window opens PipeProblemConstructReportActivity for the lowest row index with that
 * permit number.
 */
package com.sellavel.tccgra.app.pipeproblem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.ProjectGpsClickEvent;
import com.sellavel.tccgra.eventbus.ProjectLocationEvent;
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

public class PipeProblemProjectMapFragment extends SupportMapFragment implements
        CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {
    /**
     * Set in onMapReady and null before then.
     */
    private GoogleMap map;
    /**
     * Set by nowLocation from GlobalVar, or to a fixed fallback point when no latitude is stored.
     */
    private LatLng nowLocation;//現在位置
    private RadioButton mapSatellite, mapNormal;
    /**
     * Bounds of the drawn markers. They are rebuilt on each refresh and read later by the
     * map-loaded callback.
     */
    private LatLngBounds.Builder builder;
    private ArrayList<List<Polygon>> allPolygon = new ArrayList<List<Polygon>>();
    private List<Polygon> selectGroupPolygon = new ArrayList<Polygon>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container there is no parent to host the map, so the fragment creates no view.
        if (container == null) {
            return null;
        }

        View rootView = super.onCreateView(inflater, container,
                savedInstanceState);

        // The position is read before the map exists, so the first draw in onMapReady can use it.
        nowLocation();
        mapTypeSetting(rootView);

        return rootView;
    }

    private void mapTypeSetting(View rootView) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to the root view, so the buttons sit on top of
        // the map.
        View mapbutton = inflater.inflate(R.layout.mapbutton, null);
        mapSatellite = (RadioButton) mapbutton.findViewById(R.id.mapSatellite);
        mapNormal = (RadioButton) mapbutton.findViewById(R.id.mapNormal);

        // Normal starts checked. onMapReady applies satellite only if that button is checked by
        // then.
        mapNormal.setChecked(true);

        mapNormal.setOnCheckedChangeListener(this);
        mapSatellite.setOnCheckedChangeListener(this);
        ((ViewGroup) rootView).addView(mapbutton);
    }

    private void nowLocation() {
        // An empty stored latitude means no fix yet. The longitude is parsed only when a latitude
        // is present.
        if (GlobalVar.getInstance().getLatNow().equals("")) {
            // 都沒座標
            nowLocation = new LatLng(24.161809, 120.646986);
        } else {
            nowLocation = new LatLng(Double.parseDouble(GlobalVar.getInstance().getLatNow()),
                    Double.parseDouble(GlobalVar.getInstance().getLngNow().toString()));
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initMap();
    }

    private void initMap() {
        // The map arrives asynchronously, so drawing waits for onMapReady.
        getMapAsync(this);
    }

    @Subscribe
    public void GpsClick(ProjectGpsClickEvent event) {
        refreshContructPolygon();
    }

    @Subscribe
    public void ChangeLocation(ProjectLocationEvent event) {
        // The position is re-read before the redraw, so the current-location marker and the bounds
        // follow it.
        nowLocation();
        refreshContructPolygon();
    }

    private void refreshContructPolygon() {
        // Clearing removes every marker, including the current-location one, so each refresh
        // redraws from scratch instead of stacking duplicates.
        if (map != null)
            map.clear();
        allPolygon.clear();
        selectGroupPolygon.clear();
        builder = null;

        List<HashMap<String, Object>> unitList = GlobalVar.getInstance()
                .getPipeProblemList();
        // construction markers
        if (unitList != null) {
            // first, zoom to all marked area
            builder = new LatLngBounds.Builder();
            try {
                for (int i = 0; i < unitList.size(); i++) {
                    // CENTER_X is the longitude and CENTER_Y the latitude. Both must be Strings;
                    // otherwise the cast or parse throws, the catch ends the loop, and the markers
                    // added so far stay.
                    double locationLon = Double.parseDouble((String) unitList.get(i)
                            .get("CENTER_X"));
                    double locationLat = Double.parseDouble((String) unitList.get(i)
                            .get("CENTER_Y"));

                    LatLng latlng = new LatLng(locationLat, locationLon);

                    builder.include(latlng);
                    // The title holds the permit number after a colon, which the info-window click
                    // handler splits out.
                    map.addMarker(new MarkerOptions()
                            .position(latlng)
                            .snippet(
                                    "施工案件名稱:"
                                            + unitList.get(i).get("APP_PRJNAME").toString())
                            .title("許可證號:"
                                    + unitList.get(i).get("DIGNO").toString())
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.problemlocation))
                            .draggable(false));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The current position is added and the camera fitted only when there is a list and a map;
        // with a null list nothing is drawn.
        if (builder != null && unitList != null && map != null) {
            // add current location
            if(GlobalVar.getInstance().getLatNow().toString().equals("")){
                ShareTool.alertMessage(getActivity(), "位置座標取得失敗",
                        "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
            }else{
                builder.include(nowLocation);
                // Its title is empty, so the info-window click handler ignores this marker.
                map.addMarker(new MarkerOptions()
                        .position(nowLocation).title("")
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.tracknode))
                        .draggable(false));
                // newLatLngBounds with padding needs the map to be laid out, so the move waits for
                // the map-loaded callback. 15 is the padding in pixels around the bounds.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Map is ready
                        if (builder != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                                    builder.build(), 15));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The radio buttons may already exist when the map arrives, so the current choice is
        // applied here.
        if (mapSatellite != null && mapSatellite.isChecked()) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        // Shows / Hides the zoom control UI (which includes the zoom in
        // / out buttons,
        // and My Location button)
        map.setOnMarkerClickListener(null);
        // 设置InfoWindow适配器
        map.setInfoWindowAdapter(new BldInfoWindow(getActivity()));

        map.setOnInfoWindowClickListener(new CustomInfoWindowEvent(
                getActivity()));

        // First draw. Refreshes before this point had no map to draw on.
        refreshContructPolygon();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Before onMapReady there is nothing to draw on, and onMapReady draws then.
        if (map != null) {
            refreshContructPolygon();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button acts, because unchecking the other one also fires this
        // callback.
        if (isChecked && map != null) {
            if (buttonView == mapNormal) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (buttonView == mapSatellite) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        }
    }

    private class CustomInfoWindowEvent implements
            GoogleMap.OnInfoWindowClickListener {
        private Context _context;

        public CustomInfoWindowEvent(Context context) {
            _context = context;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            if (marker.getTitle() != null && !marker.getTitle().equals("")) {
                // Titles have the form label:DIGNO, so index 1 holds the permit number.
                String[] digno = marker.getTitle().split(":");
                Intent intent = new Intent(getActivity(),
                        PipeProblemConstructReportActivity.class);
                // The report screen reads the case's row in the shared list as "itemId".
                List<HashMap<String, Object>> unitList = GlobalVar.getInstance().getPipeProblemList();
                // Walking backwards and overwriting the extra leaves the smallest matching index,
                // e.g. matches at 5 and 2 give itemId 2. A match needs the stored DIGNO to equal
                // this String; with no match, no itemId is put.
                for (int i = unitList.size() - 1; i >= 0; i--)
                    if (digno[1].equals(unitList.get(i).get("DIGNO"))) intent.putExtra("itemId", i);
                // Started without a request code, so no result comes back here.
                PipeProblemProjectMapFragment.this.startActivity(intent);
            }
        }
    }

}
