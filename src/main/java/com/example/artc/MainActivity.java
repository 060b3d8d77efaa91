/*
 * Shows a 3D terrain view with three pipeline layers and lets the user tap an entity to see its
 * attributes in a dialog. After a GLES 3.0 check, onCreate sets up GPS and the view and asks for
 * the terrain. The terrain callback then places the camera, adds a custom layer for the position
 * marker and adds the layers one at a time. The location listeners redraw that marker and update
 * mPos. The GPS button moves the camera back to mPos. The AR toggle attaches or detaches the AR
 * helper and changes the layers' visible distance.
 */
package com.example.artc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sellavel.tccgra.R;

import java.util.Map;
import java.util.Map.Entry;

import dorlavex.common.Utility;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.GLViewer;
import dorlavex.serialize.VarStruct;
import dorlavex.terrain3d.ov.ARHelper_BuildIn;
import dorlavex.terrain3d.ov.AddLayerListener;
import dorlavex.terrain3d.ov.Camera;
import dorlavex.terrain3d.ov.CustomLayer;
import dorlavex.terrain3d.ov.GetAttrListener;
import dorlavex.terrain3d.ov.Layer;
import dorlavex.terrain3d.ov.OnClickEntityListener;
import dorlavex.terrain3d.ov.OpenTerranViewListener;
import dorlavex.terrain3d.ov.PipelineLayer;
import dorlavex.terrain3d.ov.TerrainLayer;
import dorlavex.terrain3d.ov.TerrainView;

public class MainActivity extends Activity {
    private TerrainView mTerrainView = null;
    private PipelineLayer mPipelineLayer = null;
    private PipelineLayer mManholeLayer = null;
    private PipelineLayer mEquipmentLayer = null;
    /**
     * Used as the visible distance of all three pipeline layers only while the AR toggle is on;
     * otherwise they are set to 0.
     */
    private float mViewDistance = 50f;
    // The 3D data server, from the settings R.string.IP3d and R.integer.Port3d.
    protected String mIp;
    protected int mPort;
    protected String mTerrainName = "terrain";
    protected CustomLayer mCustLayer = null;
    /**
     * Stays null until the terrain opens; after that, location fixes change only x and y, so z
     * keeps its starting value of 200.
     */
    protected GeoPoint mPos = null;

    private GPSHelper mGPS;
    /**
     * Once set, it is never cleared, so after the first accepted GPS fix no network fix moves the
     * marker again.
     */
    private boolean hasGPS = false;
    private LocationListener mLocationListener_GPS = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            // Both listeners share the same GPSHelper filter, so a fix from either source is
            // dropped unless isBetterLocation accepts it.
            if (mGPS.isBetterLocation(location)) {
                hasGPS = true;
                // mCustLayer is assigned only after mPos in the terrain callback, so this check
                // also ensures that mPos is not null here.
                if (mTerrainView != null && mCustLayer != null) {
                    // The marker is cleared before it is added, so the layer holds at most one
                    // point at a time.
                    mCustLayer.removeAllEntities();
                    mPos.x = location.getLongitude();
                    mPos.y = location.getLatitude();
                    mCustLayer.addPoint(new Geo3DPoint(mPos.x, mPos.y, 0),
                            "hFF000000", 255.0f, 3, true, "", 4326);
                }
            }
        }
    };
    // Network positions are only drawn until a GPS fix has been received
    private LocationListener mLocationListener_NETWORK = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            if (mGPS.isBetterLocation(location)) {
                if (!hasGPS) {
                    if (mTerrainView != null && mCustLayer != null) {
                        mCustLayer.removeAllEntities();
                        mPos.x = location.getLongitude();
                        mPos.y = location.getLatitude();
                        mCustLayer.addPoint(new Geo3DPoint(mPos.x, mPos.y, 0),
                                "hFF00000", 255.0f, 3, true, "", 4326);
                    }
                }
            }
        }
    };

    /**
     * Created in initControls and handed to the terrain view only while the AR toggle is checked.
     */
    private ARHelper_BuildIn mArHelper;

    private PipeAttributeHelper_Taichung m_AttributeHelper = null;
    // Set by the click listeners: the attributes asked for last belong to the equipment layer.
    private boolean mEquipmentClicked = false;
    /**
     * One listener is shared by all three layers; which layer asked is recorded in
     * mEquipmentClicked before getAttrs is called. The single-value Attr callback is ignored.
     */
    private GetAttrListener PipelineGetAttrListener = new GetAttrListener() {

        @Override
        public void Attrs(Map<String, String> attrs) {
            showAttrs(attrs);
        }

        @Override
        public void Attr(String attr) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIp = getString(R.string.IP3d);
        mPort = getResources().getInteger(R.integer.Port3d);

        // This dialog is dismissed in the terrain callback on both success and failure, or
        // straight away when GLES 3.0 is missing.
        final ProgressDialog myDialog = ProgressDialog.show(this, "", "啟動中.....", true);

        boolean has = GLViewer.hasGLES30(this);

        if (has) {
            Toast toast = Toast.makeText(this, "三維初始化成功", Toast.LENGTH_LONG);
            toast.show();

            // The layout has to be set before initControls, because initControls looks up the
            // terrain view with findViewById.
            setContentView(R.layout.activity_main_artc);

            initGPS();
            initControls();

            // These options are passed as the last argument of openTerrain.
            final VarStruct setting = new VarStruct();
            setting.get("url").Set("http://wmts.nlsc.gov.tw/wmts");
            setting.get("identifier").Set("EMAP");
            setting.get("layername").Set("EMAP");
            setting.get("pgmapserver").Set(false);
            setting.get("epsg").Set(3857);

            // Open is called back later. Until then, mPos, mCustLayer and the layer fields are
            // still null, which is why the listeners and buttons check them first.
            mTerrainView.openTerrain(mIp, mPort, mTerrainName, new OpenTerranViewListener() {
                @Override
                public void Open(boolean success, TerrainLayer terrainLayer) {
                    if (success) {
                        terrainLayer.enableAdjustNodes(true);
                        terrainLayer.enableDraw(true);
                        terrainLayer.setConsiderDistanceForCheckingVisible(true);

                        // The start point: x is used as longitude and y as latitude, the same way
                        // the location listeners fill mPos, and z is 200.
                        double x = 120.646675, y = 24.161707, z = 200;
                        mPos = new GeoPoint(x, y, z);
                        Camera startposition = mTerrainView.getCamera();
                        startposition.pos.x = mPos.x;
                        startposition.pos.y = mPos.y;
                        startposition.pos.z = mPos.z;
                        mTerrainView.gotoCamera(startposition, false);
                        // The location listeners start drawing only from here on, because they
                        // check for mCustLayer.
                        mCustLayer = mTerrainView.addCustomLayer("gpscdlayer");

                        // Each of the three layers is added with its own callback, and its field
                        // stays null if the add fails, so the AR toggle checks each one.
                        mTerrainView.addPipelineLayer(mIp, mPort, "TaichungPipeline", new AddLayerListener() {
                            @Override
                            public void AddLayer(boolean success, Layer layer) {
                                if (success) {
                                    layer.setConsiderDistanceForCheckingVisible(true);
                                    layer.setOnClickEntity(new OnClickEntityListener() {
                                        @Override
                                        public void OnClick(int SelectId, GeoPoint Pos) {
                                            // Negative ids are ignored, so a tap that selects
                                            // nothing opens no dialog.
                                            if (SelectId >= 0) {
                                                mEquipmentClicked = false;
                                                ((PipelineLayer) layer).getAttrs(SelectId, PipelineGetAttrListener);
                                            }
                                        }
                                    });
                                    mPipelineLayer = (PipelineLayer) layer;
                                    // Starting at 0 matches the AR toggle's unchecked state.
                                    mPipelineLayer.setVisibleDistance(0f);
                                }
                            }
                        });

                        mTerrainView.addPipelineLayer(mIp, mPort, "TaichungManhole", new AddLayerListener() {
                            @Override
                            public void AddLayer(boolean success, Layer layer) {
                                if (success) {
                                    layer.setConsiderDistanceForCheckingVisible(true);
                                    layer.setOnClickEntity(new OnClickEntityListener() {
                                        @Override
                                        public void OnClick(int SelectId, GeoPoint Pos) {
                                            if (SelectId >= 0) {
                                                mEquipmentClicked = false;
                                                ((PipelineLayer) layer).getAttrs(SelectId, PipelineGetAttrListener);
                                            }
                                        }
                                    });
                                    mManholeLayer = (PipelineLayer) layer;
                                    mManholeLayer.setVisibleDistance(0f);
                                }
                            }
                        });

                        mTerrainView.addPipelineLayer(mIp, mPort, "TaichungEquipment", new AddLayerListener() {
                            @Override
                            public void AddLayer(boolean success, Layer layer) {
                                if (success) {
                                    layer.setConsiderDistanceForCheckingVisible(true);
                                    layer.setOnClickEntity(new OnClickEntityListener() {
                                        @Override
                                        public void OnClick(int SelectId, GeoPoint Pos) {
                                            if (SelectId >= 0) {
                                                // This is the only place the flag is set to true, so
                                                // showAttrs uses the TC_Equip tables only for taps
                                                // on this layer.
                                                mEquipmentClicked = true;
                                                ((PipelineLayer) layer).getAttrs(SelectId, PipelineGetAttrListener);
                                            }
                                        }
                                    });
                                    mEquipmentLayer = (PipelineLayer) layer;
                                    mEquipmentLayer.setVisibleDistance(0f);
                                }
                            }
                        });
                    } else {
                        Utility.alert("Error", "Connect failure !");
                    }
                    // Reached on both branches, so the startup dialog never stays on screen once
                    // Open has been called.
                    myDialog.dismiss();
                }
            }, setting);
        } else {
            myDialog.dismiss();
            Toast toast = Toast.makeText(this, "三維初始化失敗", Toast.LENGTH_LONG);
            toast.show();
            // Returning here skips wiring the buttons, because no layout was set and findViewById
            // would find nothing.
            return;
        }

        Button btn_bak = (Button) findViewById(R.id.ListBack);
        btn_bak.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        Button btn = (Button) findViewById(R.id.btn_gpsposition);
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The button does nothing until the terrain callback has set mPos.
                if (mPos == null) {
                    return;
                }
                // The current camera is reused and only its position is replaced, so the rest of
                // its state is kept.
                Camera cameraposition = mTerrainView.getCamera();
                cameraposition.pos.x = mPos.x;
                cameraposition.pos.y = mPos.y;
                cameraposition.pos.z = mPos.z;
                mTerrainView.gotoCamera(cameraposition, false);
            }
        });

        ToggleButton btnonoff = (ToggleButton) findViewById(R.id.tggbtn_aronoff);
        btnonoff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked: AR on, layers shown out to mViewDistance (50), GPS button hidden.
                // Unchecked: reverses all three.
                if (isChecked) {
                    mTerrainView.setARHelper(mArHelper);
                    if (mPipelineLayer != null) {
                        mPipelineLayer.setVisibleDistance(mViewDistance);
                    }
                    if (mManholeLayer != null) {
                        mManholeLayer.setVisibleDistance(mViewDistance);
                    }
                    if (mEquipmentLayer != null) {
                        mEquipmentLayer.setVisibleDistance(mViewDistance);
                    }
                    Button btn = (Button) findViewById(R.id.btn_gpsposition);
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    mTerrainView.setARHelper(null);
                    if (mPipelineLayer != null) {
                        mPipelineLayer.setVisibleDistance(0f);
                    }
                    if (mManholeLayer != null) {
                        mManholeLayer.setVisibleDistance(0f);
                    }
                    if (mEquipmentLayer != null) {
                        mEquipmentLayer.setVisibleDistance(0f);
                    }
                    Button btn = (Button) findViewById(R.id.btn_gpsposition);
                    btn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mTerrainView stays null when the GLES 3.0 check failed, so both lifecycle hooks check
        // for it.
        if (mTerrainView != null) {
            mTerrainView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The terrain view is paused before the activity's own onPause runs, which is the reverse
        // of the order used in onResume.
        if (mTerrainView != null) {
            mTerrainView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // GPS is started again only for this helper's request code, only if permission is now
        // granted, and only if it has not started yet.
        if (mGPS != null && requestCode == mGPS.MY_PERMISSIONS_REQUEST_FINE_LOCATION
                && mGPS.checkPermissions() && !mGPS.isStartGPS()) {
            mGPS.startGPS();
        }
    }

    private void initControls() {
        mTerrainView = (TerrainView) findViewById(R.id.terrainView);

        // Keeps drawing all the time, shows no outer space and no underground surface, and draws
        // the terrain partly transparent, so pipes under it can show through.
        mTerrainView.setKeepDraw(true);
        mTerrainView.setDrawOuterSpace(false);
        mTerrainView.setDrawUndergroundSurface(false);
        mTerrainView.setEnableThroughSurface(false);
        mTerrainView.setTerrainAlpha(0.75f);

        mArHelper = new ARHelper_BuildIn(this);
        mArHelper.setUpdatePointingNorthInterval(100);
        mArHelper.enableManualCorrection(true);

        m_AttributeHelper = new PipeAttributeHelper_Taichung(this);
    }

    private void initGPS() {
        mGPS = new GPSHelper(this);
        mGPS.setTimeGap(1000);
        mGPS.setMinDistance(0f);
        // GPS and network fixes go to separate listeners, so GPS fixes can take priority through
        // hasGPS.
        mGPS.setLocationListener_GPS(mLocationListener_GPS);
        mGPS.setLocationListener_NETWORK(mLocationListener_NETWORK);

        // Permission is requested when missing, and startGPS is called right after either way. A
        // grant that comes later starts it in onRequestPermissionsResult.
        if (!mGPS.checkPermissions()) {
            mGPS.requestPermissions();
        }

        mGPS.startGPS();
    }

    private void showAttrs(final Map<String, String> attrMap) {
        // Attrs may be called off the UI thread, so building and showing the dialog is posted to
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                // A null map shows a message dialog with one button instead of the list.
                if (attrMap != null) {
                    // The copy is used only for the lookups of HOLEID and LAYER, which do not
                    // depend on case. The list rows still come from the original attrMap.
                    final CaseInsensitiveMap caseInsensitiveMap = new CaseInsensitiveMap();
                    caseInsensitiveMap.copyFromMap(attrMap);

                    LinearLayout llPipelineinfo = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_pipelineinfo, null);
                    ListView mList = (ListView) llPipelineinfo.findViewById(R.id.lv_PipelineInfoList);

                    // Attributes containing a hole id belong to the manhole layer, those of the
                    // equipment layer to the helper's TC_Equip tables
                    final String LayerName = caseInsensitiveMap.containsKey("HOLEID") ? "TaichungManhole" : mEquipmentClicked ? "TC_Equip" : "TaichungPipeline";

                    // Each row is one entry of attrMap, in that map's iteration order, shown in
                    // the two-line layout of the platform.
                    ListAdapter mAdapter = new ArrayAdapter<Entry<String, String>>(MainActivity.this,
                            android.R.layout.simple_list_item_2, android.R.id.text1,
                            attrMap.entrySet().toArray(new Entry[0])) {
                        @Override
                        public View getView(int pos, View convert, ViewGroup group) {
                            View v = super.getView(pos, convert, group);
                            TextView t1 = (TextView) v.findViewById(android.R.id.text1);
                            TextView t2 = (TextView) v.findViewById(android.R.id.text2);
                            // Keys are upper-cased before the lookup, so a key such as "layer" is
                            // looked up as "LAYER". The LAYER value of the map is passed as the
                            // type name for every row.
                            t1.setText(m_AttributeHelper.getChtFieldNameFromEng(LayerName, caseInsensitiveMap.get("LAYER"), getItem(pos).getKey().toUpperCase()));
                            t2.setText(m_AttributeHelper.getChtAttribFromCode(LayerName, caseInsensitiveMap.get("LAYER"), getItem(pos).getKey().toUpperCase(), getItem(pos).getValue()));

                            return v;
                        }
                    };

                    mList.setAdapter(mAdapter);
                    alertBuilder.setView(llPipelineinfo).setTitle("管線屬性");
                    alertBuilder.create().show();
                } else {
                    alertBuilder.setTitle("管線屬性").setMessage("查無資料").setPositiveButton("確定", null);
                    alertBuilder.create().show();
                }
            }
        });
    }
}
