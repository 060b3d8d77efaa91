/*
 * Shows records from the shared construct list in GlobalVar as map markers, together with a marker
 * for the current coordinates, and opens ConstructDetailActivity when a marker's info window is
 * tapped. onActivityCreated requests the map, onMapReady stores it and runs initMap, and initMap
 * registers a load callback that triggers the first refreshMap. Each later GpsClickEvent posted on
 * the bus while the fragment is resumed redraws everything through refreshMap. markerIds is
 * rebuilt on each redraw and read by the info window click listener, and two radio buttons switch
 * the map type.
 */
package com.sellavel.tccgra.app.constructinfo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.core.app.ActivityCompat;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.GpsClickEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.squareup.otto.Subscribe;

import ezek.map.BldInfoWindow;
import ezek.tool.ShareTool;

import java.util.HashMap;
import java.util.List;

public class FragmentMap extends SupportMapFragment implements CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {
    /**
     * Bounds accumulator recreated on every refreshMap; it collects each drawn record that has
     * coordinates plus the current position, and is used to fit the camera.
     */
    private LatLngBounds.Builder bld;
    private Marker clickMarker;
    private RadioButton mapNormal, mapSatellite;
    private GoogleMap map;
    // 這個當作預設
    private final LatLng Taichung = new LatLng(24.161685, 120.646937);
    /**
     * Stays false until the map reports it has loaded, so refreshMap does not fit the camera to
     * bounds before then.
     */
    private boolean isNeedScale = false;

    private List<HashMap<String, Object>> mapList = null;
    /**
     * Links each drawn record marker to its index in mapList; it is cleared together with the map
     * so no entry outlives its marker.
     */
    private HashMap<Marker, Integer> markerIds = new HashMap<Marker, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so neither the map view nor the type
        // buttons are created.
        if (parent == null)
            return null;

        View rootView = super.onCreateView(inflater, parent, savedInstanceState);
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Overlay holding the two map-type radio buttons, added on top of the map's own root view
        // below.
        View mapButton = inflater2.inflate(R.layout.mapbutton, null);

        mapSatellite = (RadioButton) mapButton.findViewById(R.id.mapSatellite);
        mapNormal = (RadioButton) mapButton.findViewById(R.id.mapNormal);

        // Checked before the listeners are attached, because map is still null here and
        // onCheckedChanged would dereference it.
        mapNormal.setChecked(true);

        mapNormal.setOnCheckedChangeListener(this);
        mapSatellite.setOnCheckedChangeListener(this);

        ((ViewGroup) rootView).addView(mapButton);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map arrives later in onMapReady.
        getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so GpsClickEvents posted while paused do not trigger a
        // redraw.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void initMap() {
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        map.setOnMarkerClickListener(null);
        // Default camera is set before the Play services check, so the default area is shown even
        // when the error dialog appears.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(Taichung, 15));

        // Check whether Google Play services are available.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
            dialog.show();
        } else {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);


            // When neither fine nor coarse location is granted, the method returns before the info
            // window handlers and the load callback are set, so markers appear only after a later
            // GpsClickEvent.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The built-in location layer stays off; the current position is drawn as its own
            // marker in refreshMap.
            map.setMyLocationEnabled(false);

            map.setInfoWindowAdapter(new BldInfoWindow(getActivity()));
            map.setOnInfoWindowClickListener(new CustomInfoWindowEvent(getActivity()));

            map.setOnMarkerClickListener(null);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Taichung, 50));

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Set before refreshMap so that this first redraw also fits the camera to the
                    // markers.
                    isNeedScale = true;
                    refreshMap();
                }
            });
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initMap();
    }

    private void refreshMap() {
        // Re-read each time; each drawn marker keeps its index in this same list.
        mapList = GlobalVar.getInstance().getConstructList();

        // Each call redraws from scratch: all markers, index entries and bounds from the previous
        // call are discarded.
        map.clear();
        markerIds.clear();
        bld = null;
        bld = new LatLngBounds.Builder();

        //放上標記
        if(mapList != null) {
            for (int i=0;i<mapList.size();i++) {

                // A filter value of 0 keeps every record; otherwise only records whose SOURCETYPE
                // string equals the filter are kept, so filter 2 keeps "2" and skips "1". Each
                // kept record needs non-null SOURCETYPE, LOCATION and CONST_NAME.
                if(mapList.get(i).get("SOURCETYPE").toString().equals(String.valueOf(GlobalVar.getInstance().getFilter_case())) || GlobalVar.getInstance().getFilter_case() == 0) {
                    LatLng latlng;

                    // CENTER_COORDS_Y is used as latitude and CENTER_COORDS_X as longitude; a
                    // missing or empty Y places the marker at (0, 0), and that point is left out
                    // of the bounds below.
                    if(mapList.get(i).get("CENTER_COORDS_Y") != null && !mapList.get(i).get("CENTER_COORDS_Y").toString().equals(""))
                        latlng = new LatLng(Double.parseDouble(mapList.get(i).get("CENTER_COORDS_Y").toString()), Double.parseDouble(mapList.get(i).get("CENTER_COORDS_X").toString()));
                    else
                        latlng = new LatLng(0, 0);

                    // Type "1" gets the pinconst icon and type "2" the pinmaint icon; any other
                    // type that passes a 0 filter gets no marker but still enters the bounds if it
                    // has coordinates.
                    if(mapList.get(i).get("SOURCETYPE").toString().equals("1")){
                        // The stored value i is the record's index in mapList, later sent to the
                        // detail screen as constructId.
                        markerIds.put(map.addMarker(new MarkerOptions()
                                .position(latlng)
                                .title(mapList.get(i).get("LOCATION").toString())
                                .snippet(mapList.get(i).get("CONST_NAME").toString())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinconst))
                                .draggable(false)), i);
                    }
                    else if(mapList.get(i).get("SOURCETYPE").toString().equals("2")){
                        markerIds.put(map.addMarker(new MarkerOptions()
                                .position(latlng)
                                .title(mapList.get(i).get("LOCATION").toString())
                                .snippet(mapList.get(i).get("CONST_NAME").toString())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinmaint))
                                .draggable(false)), i);
                    }

                    if(mapList.get(i).get("CENTER_COORDS_Y") != null && !mapList.get(i).get("CENTER_COORDS_Y").toString().equals("")) {
                        bld.include(latlng);
                        if (i == (mapList.size() - 1)) {
                            bld.include(latlng);
                        }
                    }
                }
            }
        }

        // An empty latNow means no current coordinates, and an alert is shown on every refresh
        // instead of a position marker.
        if(!GlobalVar.getInstance().getLatNow().toString().equals("")) {
            LatLng latlng = new LatLng(Double.valueOf(GlobalVar.getInstance().getLatNow()), Double.valueOf(GlobalVar.getInstance().getLngNow()));
            clickMarker = map.addMarker(new MarkerOptions()
                    .position(latlng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.userlocation_now))
                    .draggable(false));
            bld.include(latlng);
        }
        else{
            ShareTool.alertMessage(getActivity(), "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
        }

        // The camera is fitted, with 50 px padding, only when current coordinates exist; the
        // bounds then hold at least that point, so build() has something to build from.
        if(bld != null && isNeedScale && mapList != null) {

            if(!GlobalVar.getInstance().getLatNow().toString().equals(""))
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), 50));
        }
    }

    @Subscribe
    public void refresh(GpsClickEvent event) {
        // Events that arrive before onMapReady are ignored because map is still null.
        if (map != null)
            refreshMap();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both buttons report a change on each switch, so only the button that became checked sets
        // the type.
        if (isChecked) {
            if (buttonView == mapNormal)
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            else if (buttonView == mapSatellite)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    private class CustomInfoWindowEvent implements GoogleMap.OnInfoWindowClickListener {
        private Context _context;

        public CustomInfoWindowEvent(Context context) {
            _context = context;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // The current-position marker has no title and no markerIds entry, so the guard keeps
            // it from reaching the lookup below.
            if (marker.getTitle() != null) {

                Intent intent = new Intent(getActivity(), ConstructDetailActivity.class);
                // Unboxing requires that the marker was added by the latest refreshMap, since the
                // map is cleared on each redraw.
                int constructId = markerIds.get(marker);
                intent.putExtra("constructId", constructId);

                startActivity(intent);
            }
        }
    }
}
