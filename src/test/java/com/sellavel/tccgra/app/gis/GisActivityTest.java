/*
 * Tests the GIS map screen against a local TccgraServer started for each test, with a user logged
 * in. It covers browsing from a GPS fix, switching the map type, and picking markers in the two
 * pick modes set by the action extra, where the right kind of marker finishes the screen with that
 * marker's attributes. Markers are found by title: titles lists them in map order, and pick taps
 * one and then its info window. One test also checks that the latitude sent to the server uses a
 * dot under a comma-decimal default locale.
 */
package com.sellavel.tccgra.app.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import tccgra.server.TccgraServer;

@RunWith(RobolectricTestRunner.class)
public class GisActivityTest {

	private TccgraServer server;

	@Before
	public void start() throws Exception {
		// A fresh server per test keeps each test's received requests separate; stop ends it after
		// every test.
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Titles come in getMarkers order, so indexOf in pick maps a title back to its marker; the
	 * own-position marker's title is null.
	 */
	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker m : map.getMarkers())
			titles.add(m.getTitle());
		return titles;
	}

	/** A tap on the marker with this title, then on its info window. */
	private static void pick(GoogleMap map, String title) {
		// indexOf gives -1 for an unknown title, and get(-1) then throws, so a missing marker
		// fails the test at this step.
		map.clickMarker(map.getMarkers().get(titles(map).indexOf(title)));
		map.getInfoWindow().performClick();
	}

	@Test
	public void browsingLocatesThenShowsTheUnitsHandHolesAndThePipesNearby() {
		LoginForTest.grantPermissions();
		try (ActivityController<GisActivity> c = Robolectric.buildActivity(GisActivity.class).setup()) {
			GoogleMap map = LoginForTest.map(c.get().getSupportFragmentManager().findFragmentById(R.id.gisMap));
			// A simulated fix makes the screen query the server, and waitFor holds until more
			// markers than the own position are on the map.
			LoginForTest.fix(24.1619, 120.647);
			LoginForTest.waitFor(() -> map.getMarkers().size() > 1);

			// the own position, the unit's two hand-holes, the two pipes within 3000 m (nearest first)
			assertEquals("[null, 手孔編號:H0600001, 手孔編號:H0100002, 管線編號:1001, 管線編號:2001]", titles(map).toString());
			assertEquals(24.1619, map.getMarkers().get(0).getPosition().latitude, 1e-6);
			assertEquals(24.1619, map.getMarkers().get(3).getPosition().latitude, 1e-6);
			// The last request the server received carries lat with six decimals, so 24.1619
			// becomes "24.161900".
			assertEquals("24.161900", server.received.get(server.received.size() - 1).params.get("lat"));

			c.get().findViewById(R.id.mapSatellite).performClick();
			assertEquals(GoogleMapLayerTypes.IMAGE_GOOGLE_MAP, map.getMapType());
			pick(map, "管線編號:1001");
			// In browse mode, picking a pipe must not close the screen.
			assertFalse(c.get().isFinishing());
		}
	}

	private static Intent pickAs(int action, String wrong, String title) {
		// In pick mode the position is preset in GlobalVar, with no permission grant and no fix,
		// and the helper waits for all five markers.
		GlobalVar.getInstance().setLatNow("24.161900");
		GlobalVar.getInstance().setLngNow("120.647000");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GisActivity.class).putExtra("action", action);
		try (ActivityController<GisActivity> c = Robolectric.buildActivity(GisActivity.class, intent).setup()) {
			GoogleMap map = LoginForTest.map(c.get().getSupportFragmentManager().findFragmentById(R.id.gisMap));
			LoginForTest.waitFor(() -> map.getMarkers().size() == 5);
			// The marker of the other kind is picked first and must leave the screen open; only
			// after the requested kind is picked is the screen finishing with RESULT_OK.
			pick(map, wrong);
			assertFalse(c.get().isFinishing());
			pick(map, title);
			assertTrue(c.get().isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
			return shadowOf(c.get()).getResultIntent();
		}
	}

	@Test
	public void pipePickReturnsThePipesAttributes() {
		// Action 9999 asks for a pipe, so a hand-hole is the wrong pick here; 6666 in the next
		// test asks for a hand-hole.
		Intent data = pickAs(9999, "手孔編號:H0600001", "管線編號:1001");
		assertEquals("1001", data.getStringExtra("objectid"));
		assertEquals("自來水", data.getStringExtra("layerName"));
		assertEquals("DIP", data.getStringExtra("material"));
		assertEquals("1.2", data.getStringExtra("minDp"));
		assertEquals("1.5", data.getStringExtra("maxDp"));
		assertEquals("1.6", data.getStringExtra("realMinDp"));
		assertEquals("m", data.getStringExtra("realDpUnit"));
	}

	@Test
	public void handHolePickReturnsTheHoleId() {
		Intent data = pickAs(6666, "管線編號:2001", "手孔編號:H0100002");
		assertEquals("H0100002", data.getStringExtra("inspection_holeID"));
	}

	@Test
	public void aFixOnAPhoneWithACommaLocaleIsSentWithADot() {
		java.util.Locale before = java.util.Locale.getDefault();
		// Under GERMANY the default number format uses a comma as the decimal separator, so
		// locale-dependent formatting would send "24,161900"; the finally block restores the
		// locale for later tests.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		LoginForTest.grantPermissions();
		try (ActivityController<GisActivity> c = Robolectric.buildActivity(GisActivity.class).setup()) {
			GoogleMap map = LoginForTest.map(c.get().getSupportFragmentManager().findFragmentById(R.id.gisMap));
			LoginForTest.fix(24.1619, 120.647);
			LoginForTest.waitFor(() -> map.getMarkers().size() > 1);
			assertEquals("24.161900", server.received.get(server.received.size() - 1).params.get("lat"));
		} finally {
			java.util.Locale.setDefault(before);
		}
	}
}
