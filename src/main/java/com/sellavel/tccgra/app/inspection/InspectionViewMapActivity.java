/*
 * Lets the user pick an inspection location by dragging a marker on a Google map, then returns it
 * to the calling screen as string "lat" and "lng" extras. The map loads asynchronously. onMapReady
 * seeds choiceLocation from the current position held in GlobalVar and drops a draggable marker
 * there. Each drag end either accepts the new position into choiceLocation or snaps the marker
 * back when it leaves a fixed latitude and longitude box. Both buttons set the same result code
 * and close the screen: Back always sends empty strings, and Confirm sends choiceLocation.
 */
package com.sellavel.tccgra.app.inspection;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class InspectionViewMapActivity extends FragmentActivity implements View.OnClickListener, 
GoogleMap.OnMarkerDragListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
	
	/**
	 * Both buttons pass this as the result code, so it does not tell whether a location was
	 * confirmed; only the extras do.
	 */
	private static int FROM_INSPECTION_VIEW = 5555;
	private GoogleMap map;
	private Button emergencyMapBack, emergencyMapConfirm;
	private Marker clickMarker;
	/**
	 * Last accepted position. It is set in onMapReady and replaced only by an in-range drag end,
	 * so Confirm returns whatever passed the range check last.
	 */
	private LatLng choiceLocation;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_view_map);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        
        emergencyMapBack = (Button) findViewById(R.id.emergencyMapBack);
        emergencyMapConfirm = (Button) findViewById(R.id.emergencyMapConfirm);
        
        emergencyMapBack.setOnClickListener(this);
        emergencyMapConfirm.setOnClickListener(this);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.inspectionViewMapFragment)).getMapAsync(this);
    }

	@Override
	public void onMapReady(GoogleMap map) {
		this.map=map;
		// The form opens the map only with a current position; the marker starts there.
		choiceLocation = new LatLng(Double.valueOf(GlobalVar.getInstance().getLatNow()), Double.valueOf(GlobalVar.getInstance().getLngNow()));
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		
		// Without fine or coarse location permission the method stops here. The camera is not
		// moved and no marker is added, so clickMarker stays null while choiceLocation keeps the
		// current position.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		map.setMyLocationEnabled(false);
		map.setOnMarkerClickListener(this);
		
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(choiceLocation, 15));
		// The marker must be draggable for the drag callbacks to fire. Its reference is kept
		// because onMarkerDragEnd reads clickMarker rather than its own argument.
		clickMarker = map.addMarker(new MarkerOptions().position(choiceLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.inspection_location)).draggable(true));
		map.setOnMarkerDragListener(this);
	}
    
    @Override
	public void onClick(View v) {
		Intent inspectionViewIntent = null;
		switch (v.getId()) {
			case R.id.emergencyMapBack:
				inspectionViewIntent = new Intent(InspectionViewMapActivity.this, InspectionViewActivity.class);
				// Back sends empty strings rather than leaving the extras out, so both keys are
				// always present in the result.
				inspectionViewIntent.putExtra("lat", "");
				inspectionViewIntent.putExtra("lng", "");
				// The result is set before onBackPressed finishes the activity, so it is the one
				// delivered to the caller.
				this.setResult(FROM_INSPECTION_VIEW, inspectionViewIntent);
				onBackPressed();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			case R.id.emergencyMapConfirm:
				inspectionViewIntent = new Intent(InspectionViewMapActivity.this, InspectionViewActivity.class);
				// choiceLocation is null only if the map never became ready. Confirm then falls
				// back to the same empty extras as Back.
				if(choiceLocation == null){
					inspectionViewIntent.putExtra("lat", "");
					inspectionViewIntent.putExtra("lng", "");
				}else{
					inspectionViewIntent.putExtra("lat", String.valueOf(choiceLocation.latitude));
					inspectionViewIntent.putExtra("lng", String.valueOf(choiceLocation.longitude));
				}
				this.setResult(FROM_INSPECTION_VIEW, inspectionViewIntent);
				onBackPressed();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			default:
				break;
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		double markerLat = clickMarker.getPosition().latitude;
		double markerLng = clickMarker.getPosition().longitude;
		// 23.997544 ,120.460854
		// 24.447150 ,121.453056
		if(markerLat < 23.997544 || markerLat > 24.447150){
			Toast.makeText(InspectionViewMapActivity.this, "你移動到錯誤的位置", Toast.LENGTH_LONG).show();
			clickMarker.setPosition(choiceLocation);
		}else if(markerLng < 120.460854 || markerLng > 121.453056){
			Toast.makeText(InspectionViewMapActivity.this, "你移動到錯誤的位置", Toast.LENGTH_LONG).show();
			clickMarker.setPosition(choiceLocation);
		}else{
			// Both comparisons are strict, so a drop exactly on a bound is accepted.
			choiceLocation = clickMarker.getPosition();
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the map's default marker-click behaviour in place.
		return false;
	}
}
