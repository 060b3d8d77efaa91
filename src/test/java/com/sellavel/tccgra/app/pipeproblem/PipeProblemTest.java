/*
 * Tests the pipe-problem screens against a local TccgraServer, with a user logged in, permissions
 * granted and GlobalVar's pipe-problem list cleared. Most tests begin with startNearby, which
 * sends a GPS fix and waits for the list. lastQuery reads the server's latest
 * getPipeProblemApplydataList request, whose choice shows a query by position (1) or by search
 * (2). From there the tests follow the Intents the screens start: a row to its case and pipe rows,
 * a pipe to its photos and one full-screen photo, a map marker to its case, and the GPS button
 * after a wait.
 */
package com.sellavel.tccgra.app.pipeproblem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.net.HttpPostUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tccgra.server.TccgraServer;

/** 管線障礙查詢: nearby and searched cases, a case's pipe rows, a pipe's photos, a photo full screen, the map. */
@RunWith(RobolectricTestRunner.class)
public class PipeProblemTest {

	private TccgraServer server;

	@Before
	public void login() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		// Cleared so that the list on screen comes from this test's own requests.
		GlobalVar.getInstance().setPipeProblemList(null);
		LoginForTest.grantPermissions();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The screen, located by the phone's GPS beside case 1130301, with its list loaded. */
	private FragmentActivity startNearby() {
		FragmentActivity a = Robolectric.buildActivity(PipeProblemProjectActivity.class).setup().get();
		LoginForTest.fix(24.1618, 120.6469);
		// A non-null adapter means the server's answer has been put on screen.
		LoginForTest.waitFor(() -> list(a).getAdapter() != null);
		return a;
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.projectList);
	}


	private TccgraServer.Received lastQuery() {
		List<TccgraServer.Received> r = server.received("getPipeProblemApplydataList");
		// Returns the most recent request; it throws if none has arrived, so callers wait for the
		// list first.
		return r.get(r.size() - 1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theNearbyListAndTheUnitContacts() {
		FragmentActivity a = startNearby();
		// A query by position sends lat with six decimals, so 24.1618 becomes "24.161800",
		// together with unitId W04.
		assertEquals("1", lastQuery().params.get("choice"));
		assertEquals("24.161800", lastQuery().params.get("lat"));
		assertEquals("W04", lastQuery().params.get("unitId"));
		assertEquals(List.of("1130301", "1130302"), LoginForTest.cardNumbers(a));
		assertEquals("附近的管障案件", text(a, R.id.tabProjectTitle));

		a.findViewById(R.id.tabProjectPipeContactInfo).performClick();
		// The contacts button opens an alert listing two contacts; the second row's unitTel is
		// checked.
		ListView contacts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contactInfoList);
		assertEquals(2, contacts.getAdapter().getCount());
		assertEquals("04-22244191", ((Map<?, ?>) contacts.getAdapter().getItem(1)).get("unitTel"));
	}

	@Test
	public void aSearchNarrowsTheList() {
		FragmentActivity a = startNearby();
		a.findViewById(R.id.tabProjectSearch).performClick();
		Intent toSearch = shadowOf(a).getNextStartedActivity();
		Activity search = Robolectric.buildActivity(PipeProblemSearchActivity.class, toSearch).setup().get();
		((TextView) search.findViewById(R.id.constructSearchLocation).findViewById(R.id.clearable_edit)).setText("逢甲");
		search.findViewById(R.id.searchConfirm).performClick();
		// Search returns result code 1111 with its fields, and handing that back to the list
		// screen triggers a choice 2 query carrying the typed address.
		assertEquals(1111, shadowOf(search).getResultCode());

		shadowOf(a).receiveResult(toSearch, 1111, shadowOf(search).getResultIntent());
		LoginForTest.waitFor(() -> LoginForTest.cardNumbers(a).size() == 1);
		assertEquals("2", lastQuery().params.get("choice"));
		assertEquals("逢甲", lastQuery().params.get("address"));
		assertEquals(List.of("1130302"), LoginForTest.cardNumbers(a));
	}

	@Test
	public void aRowOpensItsCaseWithItsPipeRows() {
		FragmentActivity a = startNearby();
		shadowOf(list(a)).performItemClick(0);
		// A row click starts the case screen for a result, and that Intent is used to build it.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity c = Robolectric.buildActivity(PipeProblemConstructReportActivity.class, intent).setup().get();
		assertEquals("1130301", text(c, R.id.constructAddmitNumber));
		assertEquals("09:00 ~ 17:00", text(c, R.id.constructDigTime));
		// The dig location lists numbered places, and the second one is checked by containment.
		assertTrue(text(c, R.id.constructDigLocation).contains("2.惠中路一段1號前"));
		ListView pipes = c.findViewById(R.id.supplyPictureList);
		assertEquals(2, pipes.getAdapter().getCount());
		View row = pipes.getAdapter().getView(1, null, pipes);
		assertEquals("EL-0607", ((TextView) row.findViewById(R.id.supplyListPipeID)).getText().toString());
		assertEquals("0.5", ((TextView) row.findViewById(R.id.supplyListRealDP)).getText().toString());
	}

	@Test
	public void aPipeRowShowsItsMeasuresAndPhotosAndAPhotoOpensFullScreen() throws Exception {
		// Uploads one photo of type 28 for pipe P1130002 of case 1130301 before any screen loads;
		// it becomes the single photo whose date and coordinates are checked below.
		HttpPostUtil up = new HttpPostUtil(server.base + "/tccgraAppWebServices/uploadPicture2.aspx");
		for (String[] kv : new String[][] { { "DIGNO", "1130301" }, { "picCount", "1" }, { "PHOTOTYPE", "28" },
				{ "PIPE_PNO_PARM", "P1130002" }, { "CAPTURETIME", "1130305" }, { "LOCATION_X", "120.647000" }, { "LOCATION_Y", "24.161900" } })
			up.addTextParameter(kv[0], kv[1]);
		up.addFileParameter("BYTES", LoginForTest.jpeg(40, 30));
		up.send();

		// Loads the list first; the case screen is then opened with itemId 0, the first case.
		startNearby();
		Activity c = Robolectric.buildActivity(PipeProblemConstructReportActivity.class,
				new Intent().putExtra("itemId", 0)).setup().get();
		ListView pipes = c.findViewById(R.id.supplyPictureList);
		pipes.getAdapter().getView(0, null, pipes).performClick();
		Intent intent = shadowOf(c).getNextStartedActivity();
		// listPos is the index of the clicked pipe row.
		assertEquals(0, intent.getIntExtra("listPos", -1));
		Activity d = Robolectric.buildActivity(PipeProblemReportDetailActivity.class, intent).setup().get();
		assertEquals("GS-0601", text(d, R.id.supplyListPipeID));
		assertEquals("0.9", text(d, R.id.supplyListRealMinDP));
		assertEquals("透地雷達", text(d, R.id.supplyListMeasureType));
		assertEquals("與自來水管交越", text(d, R.id.supplyListPipeMeasure));
		ListView photos = d.findViewById(R.id.folderList);
		assertEquals(1, photos.getAdapter().getCount());
		View photo = photos.getAdapter().getView(0, null, photos);
		// Capture time 1130305 is shown as 113/03/05, and the location as LOCATION_Y then
		// LOCATION_X, that is, latitude before longitude.
		assertEquals("113/03/05", ((TextView) photo.findViewById(R.id.pictureListTime)).getText().toString());
		assertEquals("24.161900,120.647000", ((TextView) photo.findViewById(R.id.pictureListLatLng)).getText().toString());

		photo.performClick();
		Activity p = Robolectric.buildActivity(PipeProblemReportDetailPictureActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		ImageView image = p.findViewById(R.id.historyReportImage);
		// The full-screen picture loads asynchronously; a width of 40 shows it is the uploaded
		// 40x30 photo.
		LoginForTest.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void aMarkerOpensItsOwnCase() {
		FragmentActivity a = startNearby();
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = LoginForTest.map(a.getSupportFragmentManager().findFragmentByTag("地圖"));
		List<Marker> markers = map.getMarkers();
		assertEquals(3, markers.size()); // two cases and the phone's place
		// Marker 1 opens case 1130302, while marker 2's info window must start nothing.
		assertEquals("許可證號:1130302", markers.get(1).getTitle());
		map.clickMarker(markers.get(1));
		map.getInfoWindow().performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		Activity c = Robolectric.buildActivity(PipeProblemConstructReportActivity.class, intent).setup().get();
		assertEquals("1130302", text(c, R.id.constructAddmitNumber));

		map.clickMarker(markers.get(2));
		map.getInfoWindow().performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void theGpsButtonAfterATimeoutAsksForTheFix() {
		FragmentActivity a = Robolectric.buildActivity(PipeProblemProjectActivity.class).setup().get();
		// Idles 16 seconds before pressing the GPS button; a fix sent after that must still lead
		// to a query carrying its latitude.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		a.findViewById(R.id.tabProjectGps).performClick();
		LoginForTest.fix(24.1618, 120.6469);
		LoginForTest.waitFor(() -> !server.received("getPipeProblemApplydataList").isEmpty());
		assertEquals("24.161800", lastQuery().params.get("lat"));
	}
}
