/*
 * Shows on a Google map the hand-holes of the user's unit and the pipes near the current position,
 * and can hand one tapped feature back to the caller. onMapReady either reuses the position stored
 * in GlobalVar or asks for a fix, which onLocationChanged stores; both paths then call query().
 * query() starts ThreadWork: run() fetches both lists and afterRun() draws them and fills the
 * holes and pipes maps that onInfoWindowClick reads. The map field is set only in onMapReady.
 */
package com.sellavel.tccgra.app.gis;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.map.BldInfoWindow;
import ezek.net.TransportFactory;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 2D pipeline map: the hand-holes of the user's unit and the pipes around the current position on
 * a Google base map. Opened with no "action" it only shows them. With action 9999 a tap on a pipe's
 * info window returns its attributes; with 6666 a tap on a hand-hole's returns its HOLENUM as
 * "inspection_holeID". Both results are RESULT_OK; back returns RESULT_CANCELED.
 */
public class GisActivity extends FragmentActivity implements OnMapReadyCallback, ThreadAdapter,
		CompoundButton.OnCheckedChangeListener, GoogleMap.OnInfoWindowClickListener, LocationListener {

	/**
	 * Values of the "action" extra; any other value, including the default 0, makes
	 * onInfoWindowClick ignore every tap.
	 */
	private static final int FROM_FOLDER_LIST = 9999;
	private static final int FROM_INSPECTION_VIEW_GET_HOLE = 6666;
	/** The pipe attributes returned for action 9999, under the names the server sends them. */
	private static final String[] PIPE_KEYS = { "objectid", "layerName", "material", "minDp", "maxDp", "realMinDp", "realDpUnit" };

	private int action;
	private GoogleMap map;
	private LocationManager lm;
	private ProgressDialog dialog;
	/**
	 * Written by run() and read by afterRun(); a null holeList signals that fetching failed.
	 */
	private List<HashMap<String, Object>> holeList, pipeList;
	/**
	 * Each drawn marker mapped to the server row it came from, so a tapped info window leads back
	 * to its attributes; the current-position marker is in neither map.
	 */
	private HashMap<Marker, HashMap<String, Object>> holes = new HashMap<>(), pipes = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gis);
		action = getIntent().getIntExtra("action", 0);

		RadioButton mapNormal = (RadioButton) findViewById(R.id.mapNormal);
		RadioButton mapSatellite = (RadioButton) findViewById(R.id.mapSatellite);
		// Checked before the listeners are attached, so this initial state does not reach
		// onCheckedChanged while map is still null.
		mapNormal.setChecked(true);
		mapNormal.setOnCheckedChangeListener(this);
		mapSatellite.setOnCheckedChangeListener(this);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gisMap)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(GoogleMapLayerTypes.VECTOR_GOOGLE_MAP);
		//隱藏放大縮小與返回原點的按鈕
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.setInfoWindowAdapter(new BldInfoWindow(this));
		map.setOnInfoWindowClickListener(this);

		// An empty stored latitude means no position has been recorded; a stored one is reused
		// without a new fix.
		if (GlobalVar.getInstance().getLatNow().isEmpty()) {
			// 尚無目前位置：先定位，取得座標後再查詢圖資
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				// A minimum time and distance of 0 ask for every fix; only the first is used,
				// because onLocationChanged unregisters at once.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				// The network provider is requested only when the device has one.
				if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			} catch (SecurityException e) {
				// Without location permission no fix arrives, query() never runs and the map stays
				// empty.
				ShareTool.alertMessage(this, "位置座標取得失敗", "無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟");
			}
		} else {
			query();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unregisters from both providers so a later fix does not start a second query and draw a
		// second set of markers.
		lm.removeUpdates(this);
		// Six decimals with US symbols keep '.' as the separator in any locale, since run() puts
		// the text into URLs and afterRun() parses it back; 25.0330 becomes "25.033000".
		GlobalVar.getInstance().setLatNow(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
		GlobalVar.getInstance().setLngNow(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
		query();
	}

	private void query() {
		// Dismissed in afterRun(), on success or failure.
		dialog = ProgressDialog.show(this, "圖資查詢中", "請稍候...");
		new ThreadWork(this).excute();
	}

	@Override
	public void run() {
		String url = getResources().getString(R.string.IPgis) + "/tccgraAppWebServices/";
		GlobalVar gv = GlobalVar.getInstance();
		try {
			// Hand-holes are filtered by unit only, while pipes are asked for around the stored
			// coordinates with the userDist value.
			holeList = JsonTool.convertJSONArrayToList(JsonTool.toJsonObject(TransportFactory.getInstance()
					.transport(url + "getHandHoleList.aspx?unit=" + gv.getUnitId())).getJSONArray("list"), 0);
			pipeList = JsonTool.convertJSONArrayToList(JsonTool.toJsonObject(TransportFactory.getInstance()
					.transport(url + "getPipeList.aspx?lat=" + gv.getLatNow() + "&lon=" + gv.getLngNow()
							+ "&userDist=" + gv.getUserDist())).getJSONArray("list"), 0);
		} catch (Exception e) {
			// null makes afterRun() show the network error
			holeList = null;
			// A failure in either request discards the hand-holes too, so afterRun() shows the
			// error rather than a half-filled map.
			e.printStackTrace();
		}
	}

	@Override
	public void afterRun() {
		dialog.dismiss();
		if (holeList == null) {
			ShareTool.alertMessage(this, "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
			return;
		}
		LatLng nowLocation = new LatLng(Double.parseDouble(GlobalVar.getInstance().getLatNow()),
				Double.parseDouble(GlobalVar.getInstance().getLngNow()));
		map.addMarker(new MarkerOptions().position(nowLocation)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.tracknode)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(nowLocation, 17));

		// CENTER_X is longitude and CENTER_Y latitude; a hand-hole without coordinates is not drawn
		for (HashMap<String, Object> hole : holeList) {
			try {
				// A row whose coordinates are missing or not numeric throws inside the try and is
				// logged and skipped; the other rows are still drawn.
				holes.put(map.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble((String) hole.get("CENTER_Y")), Double.parseDouble((String) hole.get("CENTER_X"))))
						.title("手孔編號:" + hole.get("HOLENUM"))
						.snippet("地點:" + hole.get("E_ADDRES"))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.gis_handhole))), hole);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		for (HashMap<String, Object> pipe : pipeList) {
			try {
				// Pipes are drawn as single markers at their CENTER coordinates, skipped on a bad
				// row as hand-holes are; the snippet shows layer, material and depth range in
				// metres.
				pipes.put(map.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble((String) pipe.get("CENTER_Y")), Double.parseDouble((String) pipe.get("CENTER_X"))))
						.title("管線編號:" + pipe.get("objectid"))
						.snippet(pipe.get("layerName") + " " + pipe.get("material") + " 埋深" + pipe.get("minDp") + "~" + pipe.get("maxDp") + "m")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.gis_pipe))), pipe);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Picks the tapped feature when it is of the kind the caller's action asks for; other taps
	 * leave the map open.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent intent = new Intent();
		// Checking the map of the wanted kind keeps a hand-hole tap from being read as a pipe
		// under 9999, and the reverse.
		if (action == FROM_FOLDER_LIST && pipes.containsKey(marker)) {
			// Each value is cast to String; a key the row lacks is put as a null extra.
			for (String key : PIPE_KEYS)
				intent.putExtra(key, (String) pipes.get(marker).get(key));
		} else if (action == FROM_INSPECTION_VIEW_GET_HOLE && holes.containsKey(marker)) {
			intent.putExtra("inspection_holeID", (String) holes.get(marker).get("HOLENUM"));
		} else {
			return;
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Both radio buttons report here; only the newly checked one acts, so the other
			// button's unchecking call changes nothing.
			map.setMapType(buttonView.getId() == R.id.mapSatellite ? GoogleMapLayerTypes.IMAGE_GOOGLE_MAP
					: GoogleMapLayerTypes.VECTOR_GOOGLE_MAP);
		}
	}

	@Override
	protected void onDestroy() {
		// lm is set only when onMapReady asked for a fix, so only then is there a listener to
		// remove.
		if (lm != null)
			lm.removeUpdates(this);
		super.onDestroy();
	}
}
