/*
 * Shows each record of the shared apply list as a marker on a Google map, plus a marker for the
 * current position. A record marker's info window opens the construct report screen. The map
 * arrives asynchronously: onMapReady stores it and draws, while onResume and the
 * ProjectGpsClickEvent and ProjectLocationEvent handlers redraw once it is set. Each record marker
 * carries its list index as its zIndex, which the info window handler turns back into a record for
 * turnToConstructReport.
 */
package com.sellavel.tccgra.project;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.report.ConstructReportActivity;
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

public class ProjectMapFragment extends SupportMapFragment implements CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {

    /**
     * Null until onMapReady; refreshContructPolygon returns early while it is null.
     */
    private GoogleMap map;
    private RadioButton mapSatellite, mapNormal;
    /**
     * Reread on each refresh; each record marker's zIndex is an index into this list.
     */
    private List<HashMap<String, Object>> unitList;

    private ArrayList<List<Polygon>> allPolygon  = new ArrayList<>();
    private List<Polygon>  selectGroupPolygon = new ArrayList<>();
    /**
     * Bounds of all drawn markers; read later by the map-loaded callback, so it must outlive the
     * refresh that filled it.
     */
    private LatLngBounds.Builder builder;
    /**
     * Current position, taken from GlobalVar when the view is created and on each
     * ProjectLocationEvent.
     */
    private LatLng  nowLocation;

    /**
     * Dialog choice index, reset to 0 before each dialog to match its preselected item.
     */
    private  int kind = 0;
    private String UPD_KND= "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Without a container, no view is built and no map-type buttons are added.
        if (container == null) {
            return null;
        }
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs before the map exists so nowLocation is ready for the first draw.
        nowLocation();
        mapTypeSetting(rootView);
        return  rootView;
    }


    private void mapTypeSetting(View rootView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added as the last child of the map's root view so the
        // buttons draw over the map.
        View mapbutton = inflater.inflate(R.layout.mapbutton, null);

        mapSatellite = (RadioButton) mapbutton.findViewById(R.id.mapSatellite);
        mapNormal = (RadioButton) mapbutton.findViewById(R.id.mapNormal);
        // Checked before the listeners are attached, so no callback runs now while map may still
        // be null.
        mapNormal.setChecked(true);

        mapNormal.setOnCheckedChangeListener(this);
        mapSatellite.setOnCheckedChangeListener(this);

        ((ViewGroup) rootView).addView(mapbutton);
    }

    private void nowLocation(){

        // With no stored latitude a fixed default coordinate is used; otherwise both stored
        // strings must parse as doubles.
        if(GlobalVar.getInstance().getLatNow().equals("")){
            nowLocation =  new LatLng(24.161809, 120.646986);
        }else{
            nowLocation =  new LatLng(Double.parseDouble(GlobalVar.getInstance().getLatNow()),Double.parseDouble(GlobalVar.getInstance().getLngNow().toString()));
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is requested only after the activity exists; onMapReady continues the setup.
        initMap();
    }

    private void initMap() {
        //使用getMapAsync()初始化地圖主介面
        getMapAsync(this);

    }

    /**
     * Bus callback: redraws from the current shared list without rereading the position.
     */
    @Subscribe
    public void GpsClick(ProjectGpsClickEvent event){

        refreshContructPolygon();

    }

    @Subscribe
    public void ChangeLocation(ProjectLocationEvent event){

        // The position is reread first so the redraw uses the new point for its marker and bounds.
        nowLocation();
        refreshContructPolygon();
    }

    /**
     * Clears and redraws all markers, then fits the camera to them and to the current position.
     * Does nothing until map is set.
     */
    private void refreshContructPolygon(){
        // Calls made before onMapReady are dropped; onMapReady draws once the map arrives.
        if(map == null){
            return;
        }
        // clear removes every marker, including the earlier position marker, so nothing is drawn
        // twice.
        map.clear();

        allPolygon.clear();
        selectGroupPolygon.clear();
        // Left null when there is no list, which later skips the position marker and the camera
        // move.
        builder =  null;
        unitList = GlobalVar.getInstance().getApplyList();
        if (unitList!=null){
            //全部掃出去 一次全部marker----------------------------------------------
            builder = new LatLngBounds.Builder();
            for (int i = 0; i < unitList.size(); i++) {
                try{
                    // CENTER_X is longitude and CENTER_Y latitude; LatLng takes latitude first. A
                    // non-String value throws, and that record's marker is skipped.
                    double locationLon = Double.parseDouble((String) unitList.get(i).get("CENTER_X"));
                    double locationLat = Double.parseDouble((String) unitList.get(i).get("CENTER_Y"));

                    LatLng latlng = new LatLng(locationLat,locationLon);
                    // Only records whose coordinates parsed are added to the bounds.
                    builder.include(latlng);

                    // The zIndex stores index i, so the fourth record gets 3.0; it also sets draw
                    // order, putting later records on top.
                    map.addMarker(new MarkerOptions()
                            .zIndex(i)
                            .position(latlng)
                            .snippet("施工案件名稱:"+unitList.get(i).get("APP_PRJNAME").toString())
                            .title("許可證號:"+unitList.get(i).get("DIGNO").toString() )
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.completionlocation))

                            .draggable(false));
                }catch(Exception err){
                    err.printStackTrace();
                }
            }

        }

        if(builder != null && unitList != null){
            // GlobalVar is checked at draw time; if no latitude is stored, an alert is shown and
            // neither the position marker nor the camera fit is applied.
            if(GlobalVar.getInstance().getLatNow().toString().equals("")){
                ShareTool.alertMessage(getActivity(),"位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
            }else{
                // Including the position guarantees at least one point, so build() has something
                // to bound even when no record parsed.
                builder.include(nowLocation);
                // zIndex -1 marks the position marker; the info window handler ignores negative
                // values.
                map.addMarker(new MarkerOptions()
                                .zIndex(-1)
                                .position(nowLocation)
                                .title("")
                                 .icon(BitmapDescriptorFactory.fromResource(R.drawable.tracknode))
                                .draggable(false));
                // The camera move waits for map load because newLatLngBounds needs the map view
                // laid out; the callback reads builder when it fires, so it uses the latest
                // refresh's bounds, padded by 15 pixels.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if(builder != null)
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
                    }
                });
            }

        }

    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so the refresh at the end of this method can draw.
        map = googleMap;

        //對地圖選擇的控制處理
        UiSettings us = googleMap.getUiSettings();

        //隱藏放大與縮小的按鈕
        us.setZoomControlsEnabled(false);
        //隱藏返回原點
        us.setMyLocationButtonEnabled(false);

        // With no marker listener, a tap gets the map's default behaviour: the info window opens
        // and the camera centres on the marker.
        map.setOnMarkerClickListener(null);
        map.setInfoWindowAdapter(new BldInfoWindow(getActivity()));
        // Info window taps go to CustomInfoWindowEvent, which maps the marker back to a record.
        map.setOnInfoWindowClickListener(new CustomInfoWindowEvent(getActivity()));

        refreshContructPolygon();

    }



    /**
     * Turns a tapped info window into a report request for the marker's record.
     */
    private class CustomInfoWindowEvent implements GoogleMap.OnInfoWindowClickListener {
        private Context _context;

        public CustomInfoWindowEvent(Context context) {
            this._context = context;
        }
        @Override
        public void onInfoWindowClick(Marker marker) {
            Log.e("DEV-LOG", "ProjectMapFragment CustomInfoWindowEvent err::"+marker.getId());
            try {


                // zIndex is a float; rounding recovers the list index, so 3.0 gives record 3.
                int yy = Math.round(marker.getZIndex());
                // A negative value means the position marker, which has no record.
                if (yy < 0) {
                    return;
                }

                turnToConstructReport(yy);

            } catch (Exception err) {
                // Any failure, such as a missing key in the record, is logged and the tap is
                // ignored.
                Log.e("DEV-LOG", "ProjectMapFragment CustomInfoWindowEvent err::" + err.toString());

            }
        }
    }


    /**
     * Same four cases as the list's version: both counts 0 show an error; only OPEN_ADDR_CNT 0
     * sends OPEN; only ADDR_CNT 0 sends CLOSE; both non-zero let the user choose. ppos is the
     * record's index in unitList.
     */
    private  void turnToConstructReport( final int ppos){
       String OPEN_ADDR_CNT = unitList.get(ppos).get("OPEN_ADDR_CNT").toString();
       String ADDR_CNT = unitList.get(ppos).get("ADDR_CNT").toString();
       if (OPEN_ADDR_CNT!=null && "0".equals(OPEN_ADDR_CNT) && ADDR_CNT!=null && "0".equals(ADDR_CNT) )
       {
            ShareTool.alertMessage(getActivity(),"資料驗證錯誤", "本案件已全數退場，無法進行通報。");
            return;
       }
        else if (OPEN_ADDR_CNT!=null && "0".equals(OPEN_ADDR_CNT) && ADDR_CNT!=null && !"0".equals(ADDR_CNT))
        {
            //施工中 只能開工
            Intent intent = new Intent(getActivity(), ConstructReportActivity.class);
            intent.putExtra("UPD_KND", "OPEN");
            intent.putExtra("itemId", ppos);
            intent.putExtra("fromlist", 0);
            // Started through the activity with request code 1111, so the result is delivered to
            // the activity.
            getActivity().startActivityForResult(intent, 1111);
            return;
        }
        else if (OPEN_ADDR_CNT!=null && !"0".equals(OPEN_ADDR_CNT) && ADDR_CNT!=null  && "0".equals(ADDR_CNT))
        {
            //完工中 只能竣工
            Intent intent = new Intent(getActivity(), ConstructReportActivity.class);
            intent.putExtra("UPD_KND", "CLOSE");
            intent.putExtra("itemId", ppos);
            intent.putExtra("fromlist", 0);
            getActivity().startActivityForResult(intent, 1111);
            return;
        }else {
            //來判別是　開工或是竣工
            kind=0;
            UPD_KND="";
            String[] type = this.getResources().getStringArray(R.array.constructReportKnd);

            // Not cancelable: only OK or cancel closes it, and cancel starts nothing.
            new AlertDialog.Builder(getActivity()).setTitle("請選擇通報類別").setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    kind = which;
                }
            }).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(getActivity(), ConstructReportActivity.class);

                    // Index 0 maps to OPEN and 1 to CLOSE; any other index leaves UPD_KND empty.
                    switch (kind) {
                        case 0:
                            UPD_KND = "OPEN";
                            break;

                        case 1:
                            UPD_KND = "CLOSE";
                            break;
                    }

                    intent.putExtra("UPD_KND", UPD_KND);
                    intent.putExtra("itemId", ppos);
                    intent.putExtra("fromlist", 0);
                    getActivity().startActivityForResult(intent, 1111);

                }
            }).setNegativeButton("取消", null).setCancelable(false).show();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused so bus events do not redraw a hidden map.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // The first draw after creation comes from onMapReady; a resume redraws only when the map
        // already exists.
        if(map!= null){
            refreshContructPolygon();
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Calls that report a button as unchecked are ignored; only the newly checked button sets
        // the map type.
        if (isChecked) {
            if (buttonView== mapNormal) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            }else if (buttonView == mapSatellite) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            }
        }
    }
}
