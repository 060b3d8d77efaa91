/*
 * Robolectric tests of the 3D viewer screen. Before the screen is built, each test starts its own
 * OviewServer, grants the run-time permissions and reports a GLES 3.0 device; the server is
 * stopped afterwards. open() builds and resumes the screen and renders frames until its three
 * pipeline layers are loaded. tap() selects one entity and reads the attribute dialog it opens
 * into a label-to-value map. The tests check the loaded camera, entities and attributes; a
 * location permission granted after the start; and the marker, visible distance and GPS listeners
 * as AR is switched on and off twice.
 */
package com.example.artc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.GLThreadForTest;
import dorlavex.terrain3d.TerrainForTest;
import dorlavex.terrain3d.ov;
import oview.server.OviewServer;

/**
 * The 3D/AR viewer on the replacement 3D data server. Drawing needs a GPU: the tests run the GL
 * thread's other work (GLThreadForTest) and stand for the select buffer in a tap (TerrainForTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private OviewServer server;

	@Before
	public void start() throws Exception {
		server = OviewServer.start();
		Application app = RuntimeEnvironment.getApplication();
		LoginForTest.grantPermissions();
		ConfigurationInfo gles3 = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
		// lower 16, so 0x30000 reads as OpenGL ES 3.0 to anything that takes the device
		// configuration from ActivityManager.
		gles3.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Starts the viewer and runs frames until the terrain and its three pipeline layers have opened. */
	private static ActivityController<MainActivity> open() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ov.TerrainView view = c.get().findViewById(R.id.terrainView);
		// waitFor idles the main looper and polls every 10 ms for up to 15 s. Each poll renders
		// one frame, so the GL thread's queued work runs.
		LoginForTest.waitFor(() -> {
			GLThreadForTest.frame(view);
			// A layer counts as ready once it exists and its visible distance is 0, the value the
			// AR test also expects with AR off.
			for (String name : new String[]{"TaichungPipeline", "TaichungManhole", "TaichungEquipment"})
				if (view.getLayer(name) == null || ((ov.PipelineLayer) view.getLayer(name)).getVisibleDistance() != 0f)
					return false;
			return true;
		});
		return c;
	}

	/** Taps an entity and returns the rows of the attribute dialog that opens: label to value. */
	private static Map<String, String> tap(ov.TerrainView view, String layer, int entityId) {
		// Remembered so the wait ends only on a dialog opened by this tap, not on one left from an
		// earlier tap.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		TerrainForTest.click(view.getLayer(layer), entityId);
		LoginForTest.waitFor(() -> {
			GLThreadForTest.frame(view);
			return ShadowAlertDialog.getLatestAlertDialog() != before;
		});
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_PipelineInfoList);
		ListAdapter adapter = list.getAdapter();
		Map<String, String> rows = new LinkedHashMap<>();
		// Each row is built fresh without a recycled view. text1 holds the label and text2 the
		// value, and a repeated label keeps its last value.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.put(((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
					((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		}
		return rows;
	}

	@Test
	public void theTerrainAndPipelinesOpenAndATapListsTheEntitysAttributes() {
		// Closing the controller at the end of the block ends the screen before @After stops the
		// server.
		try (ActivityController<MainActivity> c = open()) {
			ov.TerrainView view = c.get().findViewById(R.id.terrainView);
			assertEquals("三維初始化成功", ShadowToast.getTextOfLatestToast());
			assertTrue(view.isOpen() && TerrainForTest.isTrialServer(view));
			// The camera position holds longitude in x and latitude in y, as the marker checks in
			// the AR test also show.
			assertEquals(120.646675, view.getCamera().pos.x, 1e-6);
			assertEquals(24.161707, view.getCamera().pos.y, 1e-6);
			assertEquals(17, ((ov.PipelineLayer) view.getLayer("TaichungPipeline")).getPipelineAttrName().length);
			assertEquals(Arrays.asList(1, 2, 3), TerrainForTest.entityIds(view.getLayer("TaichungPipeline")));
			assertEquals(Arrays.asList(102, 101), TerrainForTest.entityIds(view.getLayer("TaichungManhole")));
			assertEquals(Arrays.asList(201, 202), TerrainForTest.entityIds(view.getLayer("TaichungEquipment")));

			Map<String, String> pipe = tap(view, "TaichungPipeline", 1);
			assertEquals("台灣自來水公司第四區管理處", pipe.get("管理單位"));
			assertEquals("DIP", pipe.get("管線材料"));
			assertEquals("新建", pipe.get("作業區分"));
			assertEquals("台中市", pipe.get("所在縣市代碼"));
			// Fields named as codes show names in the dialog; for example, the district code field
			// shows 西屯區.
			assertEquals("西屯區", pipe.get("所在區代碼"));

			Map<String, String> manhole = tap(view, "TaichungManhole", 102);
			assertEquals("手孔", manhole.get("孔蓋種類"));
			assertEquals("柏油覆蓋", manhole.get("孔蓋型態"));
			assertEquals("中華電信台灣中區電信分公司", manhole.get("管理單位"));

			// equipment is labelled by the TC_Equip tables of its category (a valve here)
			Map<String, String> valve = tap(view, "TaichungEquipment", 201);
			assertEquals("W0600201", valve.get("開關閥識別碼"));
			assertEquals("下地", valve.get("孔蓋型態"));
			assertEquals("V-12", valve.get("閥類編號"));
		}
	}

	@Test
	public void aLocationGrantAfterTheStartStartsTheGps() {
		// With fine location denied, the screen starts without GPS. Request code 0 matches the
		// location group of ShareTool.hasPermission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		try (ActivityController<MainActivity> c = open()) {
			MainActivity activity = c.get();
			// Granted in the shadow first, so a permission check made while handling the result
			// passes.
			LoginForTest.grantPermissions();
			activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					new int[]{PackageManager.PERMISSION_GRANTED});
			LoginForTest.fix(24.1620, 120.6470);
			// One marker point after a fix shows that GPS updates began once the grant arrived.
			assertEquals(1, TerrainForTest.points(activity.mCustLayer).size());
		}
	}

	@Test
	public void aFixMovesTheMarkerAndTheArToggleSetsTheVisibleDistanceAndTheArHeight() {
		try (ActivityController<MainActivity> c = open()) {
			MainActivity activity = c.get();
			ov.TerrainView view = activity.findViewById(R.id.terrainView);
			LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

			LoginForTest.fix(24.1620, 120.6470);
			List<Geo3DPoint> marker = TerrainForTest.points(activity.mCustLayer);
			assertEquals(1, marker.size());
			assertEquals(120.6470, marker.get(0).x, 1e-9);
			assertEquals(24.1620, marker.get(0).y, 1e-9);

			View gps = activity.findViewById(R.id.btn_gpsposition);
			View ar = activity.findViewById(R.id.tggbtn_aronoff);
			// Two rounds of AR on and then off show that a second toggle behaves like the first.
			for (int round = 0; round < 2; round++) {
				ar.performClick();
				if (round == 0) {
					// with AR on, a fix is placed at the ground height the 3D data server computes there
					LoginForTest.fix(24.1620, 120.6470);
					Geo3DPoint pos = TerrainForTest.arFix(view);
					assertEquals(120.6470, pos.x, 1e-9);
					assertEquals(63.8178, pos.z, 1e-3);
					// The AR camera sits at the fix's longitude and at the same ground height.
					ov.Camera camera = view.getARHelper().getCamera();
					assertEquals(120.6470, camera.pos.x, 1e-9);
					assertEquals(63.8178, camera.pos.z, 1e-3);
				}
				for (String name : new String[]{"TaichungPipeline", "TaichungManhole", "TaichungEquipment"})
					assertEquals(50f, ((ov.PipelineLayer) view.getLayer(name)).getVisibleDistance(), 0);
				// The GPS position button is hidden while AR is on.
				assertEquals(View.INVISIBLE, gps.getVisibility());
				// the AR helper follows the GPS while the viewer is in front, also after AR was off once
				assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(view.getARHelper()));
				// Pause must drop the AR helper's GPS listener, and resume must add it back.
				c.pause();
				assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(view.getARHelper()));
				c.resume();
				assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(view.getARHelper()));
				ar.performClick();
				// With AR off, the visible distance returns to 0; this is checked on the equipment
				// layer.
				assertEquals(0f, ((ov.PipelineLayer) view.getLayer("TaichungEquipment")).getVisibleDistance(), 0);
				assertEquals(View.VISIBLE, gps.getVisibility());
				assertNull(view.getARHelper());
				// One GPS listener stays after AR is off in both rounds, so toggling leaves no
				// extra listeners behind.
				assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
			}
		}
	}
}
