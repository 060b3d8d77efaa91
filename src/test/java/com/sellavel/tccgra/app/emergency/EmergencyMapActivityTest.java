/*
 * Drives the emergency map picker with Robolectric. It seeds the current position in GlobalVar,
 * starts the activity, and drags its single marker first outside its allowed area and then inside
 * it. Finally it checks what the confirm button returns as the activity result.
 */
package com.sellavel.tccgra.app.emergency;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EmergencyMapActivityTest {

	@Test
	public void mapPickReturnsTheDraggedPositionInsideTheCity() {
		// The activity reads its starting marker position from these strings, so they must be set
		// before buildActivity; 24.15 is the latitude the snap-back assertion below expects.
		GlobalVar.getInstance().setLatNow("24.15000000");
		GlobalVar.getInstance().setLngNow("120.66000000");
		EmergencyMapActivity act = Robolectric.buildActivity(EmergencyMapActivity.class).setup().get();
		// Runs the work posted to the main looper so the map fragment has its marker before
		// getMarkers is read.
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = LoginForTest.map(act.getSupportFragmentManager().findFragmentById(R.id.emergencyMap));

		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		map.dragMarker(marker, new LatLng(25.03, 121.56));	// 台北: outside the box, snaps back
		assertEquals(24.15, marker.getPosition().latitude, 1e-9);
		map.dragMarker(marker, new LatLng(24.18, 120.61));
		act.findViewById(R.id.emergencyMapConfirm).performClick();

		ShadowActivity sa = shadowOf(act);
		// Confirm must finish with result code 3333, and its extras must carry the second drag's
		// coordinates as the strings "24.18" and "120.61".
		assertEquals(3333, sa.getResultCode());
		assertEquals("24.18", sa.getResultIntent().getStringExtra("lat"));
		assertEquals("120.61", sa.getResultIntent().getStringExtra("lng"));
	}
}
