/*
 * Tests the construction-report case list and map under Robolectric against a local TccgraServer,
 * logged in with permissions granted. startAt opens TabProjectActivity, feeds a GPS fix and waits
 * for the list adapter; lastQuery reads the newest getApplyDataList2 request the server received.
 * The tests cover the nearby query, the round trip through SearchActivity with result code 1111,
 * opening ConstructReportActivity from a row or a map marker, the refusal of a case with all
 * places closed, and the alert when no fix arrives.
 */
package com.sellavel.tccgra.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.report.ConstructReportActivity;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.fragment.app.FragmentActivity;
import ezek.net.HttpPostUtil;
import tccgra.server.TccgraServer;

/** 施工通報的工程案件清單與地圖: nearby by the phone's fix, a search, and on to the report. */
@RunWith(RobolectricTestRunner.class)
public class TabProjectActivityTest {

	private TccgraServer server;

	@Before
	public void login() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		LoginForTest.grantPermissions();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The screen, located at lat/lon by the phone's GPS, with its list loaded. */
	private FragmentActivity startAt(double lat, double lon) throws Exception {
		FragmentActivity a = Robolectric.buildActivity(TabProjectActivity.class).setup().get();
		// The fix is fed after setup, once the screen is up and waiting for a location.
		LoginForTest.fix(lat, lon);
		// The adapter is set only after the server's answer, so this polls until it exists.
		LoginForTest.waitFor(() -> list(a).getAdapter() != null);
		return a;
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.projectList);
	}


	private TccgraServer.Received lastQuery() {
		// Each load of the list is a new request, so the last one received is the newest query.
		List<TccgraServer.Received> r = server.received("getApplyDataList2");
		return r.get(r.size() - 1);
	}

	@Test
	public void theNearbyListShowsTheCasesNearTheFix() throws Exception {
		FragmentActivity a = startAt(24.1618, 120.6469);
		assertEquals("1", lastQuery().params.get("choice"));
		// choice "1" marks the nearby query; the fix 24.1618 is sent with six decimals as
		// "24.161800".
		assertEquals("24.161800", lastQuery().params.get("lat"));
		// Rows keep the server's order, permit numbers and the U-prefixed number mixed.
		assertEquals(List.of("1130301", "U1130001", "1130302"), LoginForTest.cardNumbers(a));
		assertEquals("附近的工程案件", ((TextView) a.findViewById(R.id.tabProjectTitle)).getText().toString());
	}

	@Test
	public void aSearchNarrowsTheList() throws Exception {
		FragmentActivity a = startAt(24.1618, 120.6469);
		a.findViewById(R.id.tabProjectSearch).performClick();
		Intent toSearch = shadowOf(a).getNextStartedActivity();
		Activity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
		((TextView) search.findViewById(R.id.constructSearchLocation).findViewById(R.id.clearable_edit)).setText("逢甲路");
		search.findViewById(R.id.searchConfirm).performClick();
		// Result code 1111, and searchOrGps set to 2 for a search.
		assertEquals(1111, shadowOf(search).getResultCode());
		assertEquals(2, GlobalVar.getInstance().getSearchOrGps());

		// Robolectric does not deliver the result to the list screen, so it is handed over by
		// hand.
		shadowOf(a).receiveResult(toSearch, 1111, shadowOf(search).getResultIntent());
		// The nearby list had three rows; waiting for two means the search answer has replaced it.
		LoginForTest.waitFor(() -> LoginForTest.cardNumbers(a).size() == 2);
		assertEquals("2", lastQuery().params.get("choice"));
		assertEquals(List.of("1130302", "U1130001"), LoginForTest.cardNumbers(a));
	}

	@Test
	public void aRowOpensTheReportOfItsCase() throws Exception {
		FragmentActivity a = startAt(24.1618, 120.6469);
		shadowOf(list(a)).performItemClick(0);
		// Opened for a result, with UPD_KND OPEN, the row index as itemId and fromlist 0.
		Intent report = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ConstructReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("OPEN", report.getStringExtra("UPD_KND"));
		assertEquals(0, report.getIntExtra("itemId", -1));
		assertEquals(0, report.getIntExtra("fromlist", -1));

		Activity r = Robolectric.buildActivity(ConstructReportActivity.class, report).setup().get();
		assertEquals("1130301", ((TextView) r.findViewById(R.id.constructAddmitNumber)).getText().toString());
	}

	@Test
	public void aCaseWithAllItsPlacesClosedIsRefusedOnTheMap() throws Exception {
		// A fix near case 1130201, whose places are all closed on the server.
		FragmentActivity a = startAt(24.1372, 120.6869);
		List<String> rows = LoginForTest.cardNumbers(a);
		assertEquals("1130201", rows.get(0));
		((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = LoginForTest.map(a.getSupportFragmentManager().findFragmentByTag("地圖"));
		assertEquals(rows.size() + 1, map.getMarkers().size()); // the cases and the phone's place
		assertEquals("許可證號:1130201", map.getMarkers().get(0).getTitle());
		map.clickMarker(map.getMarkers().get(0));
		map.getInfoWindow().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refusal shows as an alert and no screen is started.
		assertEquals("本案件已全數退場，無法進行通報。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void withoutAFixTheScreenSaysSoAndAsksNothing() throws Exception {
		Robolectric.buildActivity(TabProjectActivity.class).setup();
		// Sixteen seconds of looper time with no fix lets the screen stop waiting and show its
		// alert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("無法取得目前GPS座標， 請確認網路定位或GPS定位已開啟",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The latitude stays "0.0" and no list request is sent.
		assertEquals("0.0", GlobalVar.getInstance().getLatNow());
		assertTrue(server.received("getApplyDataList2").isEmpty());
	}

	@Test
	public void aCaseOpenAtOneOfItsPlacesAsksWhichReport() throws Exception {
		// Posts to the server the same upload the report sends, so place 1 of 1130301 is already
		// opened when the list loads.
		HttpPostUtil opened = new HttpPostUtil("http://127.0.0.1:18080/tccgraAppWebServices/uploadConstructReport2.aspx");
		opened.addTextParameter("DIGNO", "1130301"); // another phone reported 開工 at place 1
		opened.addTextParameter("NUM", "1");
		opened.addTextParameter("UPD_KND", "OPEN");
		opened.addTextParameter("OPEN_TIME", "1130305");
		opened.send();
		FragmentActivity a = startAt(24.1618, 120.6469);
		shadowOf(list(a)).performItemClick(0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the choice opens the report with UPD_KND CLOSE.
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CLOSE", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("UPD_KND"));
	}

	@Test
	public void thePhonesPlaceOnTheMapOpensNoCase() throws Exception {
		FragmentActivity a = startAt(24.1618, 120.6469);
		((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = LoginForTest.map(a.getSupportFragmentManager().findFragmentByTag("地圖"));
		List<Marker> markers = map.getMarkers();
		// The last marker has an empty title and starts nothing when its info window is tapped.
		assertEquals("", markers.get(markers.size() - 1).getTitle());
		map.clickMarker(markers.get(markers.size() - 1));
		map.getInfoWindow().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
	}
}
