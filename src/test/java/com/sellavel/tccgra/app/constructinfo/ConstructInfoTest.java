/*
 * Runs ConstructTabActivity logged in and with a fixed location, then waits in start until the
 * server's nearby cases fill the ListView. rows reads the "name" key of each adapter item as a
 * Map, so the tests compare plain lists of case names. The search test builds
 * ConstructSearchActivity from the intent the tab asked for. It then hands the search's result
 * code and intent back to the tab with receiveResult, as a real activity result would.
 */
package com.sellavel.tccgra.app.constructinfo;

import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.maps.GoogleMap;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ezek.ui.ClearableEditText;
import tccgra.server.TccgraServer;

/** 施工路況資訊: nearby list, type filter, search and detail against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ConstructInfoTest {

	private TccgraServer server;
	private ActivityController<ConstructTabActivity> tab;

	@Before
	public void start() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		LoginForTest.grantPermissions();
		tab = Robolectric.buildActivity(ConstructTabActivity.class).setup();
		// The list depends on this fix, so the wait for rows comes after it.
		LoginForTest.fix(24.1617, 120.6469);
		waitFor(() -> rows().size() > 0);
	}

	@After
	public void stop() {
		tab.pause().stop().destroy();
		server.stop();
	}

	private ListView list() {
		return (ListView) tab.get().findViewById(R.id.constructList);
	}

	/** The names of the rows the list shows. */
	private List<Object> rows() {
		List<Object> names = new ArrayList<Object>();
		ListView list = list();
		// Returns an empty list while the list or its adapter is missing, which lets waitFor poll
		// before the data arrives.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
		return names;
	}

	@Test
	public void nearbyListFromTheServerByTheFixAndOnTheMap() {
		assertEquals("附近工程", ((TextView) tab.get().findViewById(R.id.constructTabTitle)).getText().toString());
		assertEquals(List.of("臺灣大道三段自來水管汰換工程", "市政北二路路面養護", "西屯區AC管溝統一派工", "逢甲路配水管線工程"), rows());
		Map<?, ?> first = (Map<?, ?>) list().getAdapter().getItem(0);
		assertEquals("西屯區臺灣大道三段99號前、惠中路一段1號前", first.get("Location"));
		assertEquals("113/03/01~113/12/31  09:00~17:00", first.get("Mon"));
		// The icon depends on the case kind: the first row is a construction case, and the second
		// is the maintenance case the type filter test keeps.
		assertEquals(R.drawable.symbol_const, first.get("Img"));
		assertEquals(R.drawable.symbol_maint, ((Map<?, ?>) list().getAdapter().getItem(1)).get("Img"));

		// The map tab: a marker per case and one for the fix; back and forth again joins the bus anew.
		FragmentTabHost host = (FragmentTabHost) tab.get().findViewById(android.R.id.tabhost);
		// Switching tabs detaches and reattaches the map fragment. After the third switch the
		// markers must still be one per case plus the fix, 4 + 1 = 5, not a growing pile.
		host.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		host.setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		host.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = LoginForTest.map(tab.get().getSupportFragmentManager().findFragmentByTag("地圖"));
		assertEquals(5, map.getMarkers().size());
		assertEquals("市政北二路", map.getMarkers().get(1).getTitle());
	}

	@Test
	public void typeFilterKeepsOnlyTheChosenKind() {
		tab.get().findViewById(R.id.constructTabType).performClick();
		LoginForTest.pickInPopup("養護工程");
		assertEquals(List.of("市政北二路路面養護"), rows());
		tab.get().findViewById(R.id.constructTabType).performClick();
		LoginForTest.pickInPopup("道挖工程");
		// 道挖工程 keeps the other three of the four cases.
		assertEquals(3, rows().size());
		assertFalse(rows().contains("市政北二路路面養護"));
	}

	private static EditText field(ConstructSearchActivity search, int id) {
		// The search fields are ClearableEditText wrappers; the text lives in their inner
		// EditText.
		return ((ClearableEditText) search.findViewById(id)).getEditText();
	}

	private static void pickDate(ConstructSearchActivity search, int id, int year, int month, int day) {
		field(search, id).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based as in DatePicker, so 6 is July.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchNeedsItsFieldsAndNarrowsTheList() {
		tab.get().findViewById(R.id.constructTabSearch).performClick();
		Intent asked = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
		ConstructSearchActivity search = Robolectric.buildActivity(ConstructSearchActivity.class, asked).setup().get();

		// A road without a district is refused.
		field(search, R.id.constructSearchRoad).setText("臺灣大道");
		search.findViewById(R.id.searchDone).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("資料輸入檢核錯誤", shadowOf(refused).getTitle().toString());
		// A refused search stays open so the user can correct it.
		assertFalse(search.isFinishing());

		// District and both dates (ROC on screen) are enough.
		refused.dismiss();
		field(search, R.id.constructSearchRoad).setText("");
		field(search, R.id.constructSearchDist).performClick();
		LoginForTest.pickInPopup("西屯區");
		assertEquals("西屯區", field(search, R.id.constructSearchDist).getText().toString());
		pickDate(search, R.id.constructSearchSDate, 2024, 6, 1);
		pickDate(search, R.id.constructSearchEDate, 2024, 7, 1);
		// The date is shown in ROC form: 2024 − 1911 = 113, and zero-based month 6 is shown as 07.
		assertEquals("113/07/01", field(search, R.id.constructSearchSDate).getText().toString());
		search.findViewById(R.id.searchDone).performClick();
		assertTrue(search.isFinishing());
		assertEquals(1111, shadowOf(search).getResultCode());

		// This hands the search's result code and intent to the tab, as the system would on
		// finish.
		shadowOf(tab.get()).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// The search starts a new server request, so the narrowed list is polled for.
		waitFor(() -> rows().size() == 2);
		assertEquals(List.of("臺灣大道三段自來水管汰換工程", "市政北二路路面養護"), rows());
	}

	@Test
	public void rowOpensTheDetailWithItsFields() {
		// Filtered first, so that the row's position is not its place in the server's list.
		tab.get().findViewById(R.id.constructTabType).performClick();
		LoginForTest.pickInPopup("養護工程");
		ListView list = list();
		// Gives the list a size and lays it out, so its rows exist as child views before the
		// click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(tab.get()).getNextStartedActivity();
		ConstructDetailActivity shown = Robolectric.buildActivity(ConstructDetailActivity.class, detail).setup().get();

		int[] ids = { R.id.constructName, R.id.constructDist, R.id.constructRoad, R.id.constructTime,
				R.id.constructAdmitNum, R.id.constructAdmitUnit, R.id.constructDate, R.id.constructStatus,
				R.id.constructWorkUnit, R.id.constructContact, R.id.constructContactTel };
		String[] expected = { "市政北二路路面養護", "西屯區", "市政北二路", "09:00~16:00", "M1130001", "臺中市政府建設局",
				"113/03/01~113/12/31", "養護工程", "臺中市政府建設局", "林志明", "04-22289111" };
		// Each id is paired with the expected text at the same index.
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], ((TextView) shown.findViewById(ids[i])).getText().toString());

		// recreated after the process died, with no list in memory: it closes instead of crashing
		GlobalVar.getInstance().setConstructList(null);
		// The same intent is used again, so the only difference from the first launch is the
		// missing list.
		assertTrue(Robolectric.buildActivity(ConstructDetailActivity.class, detail).setup().get().isFinishing());
	}
}
