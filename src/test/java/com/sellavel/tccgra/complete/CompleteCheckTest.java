/*
 * Drives the completion-check screens under Robolectric against a local TccgraServer, logged in as
 * a checker with permissions granted. Most tests start from nearby, which opens the tab screen,
 * feeds a GPS fix and waits for two cases, then open the check form for one row, fill it, send it,
 * and assert the parameters and files of uploadCompleteReport2 as the server received them. Each
 * activity opened through open is recorded and closed in reverse order after the test, before the
 * server stops. Photo lists pass between screens through the GlobalVar singleton, which one test
 * also fills directly.
 */
package com.sellavel.tccgra.complete;

import static com.sellavel.tccgra.LoginForTest.alert;
import static com.sellavel.tccgra.LoginForTest.photos;
import static com.sellavel.tccgra.LoginForTest.pickInPopup;
import static com.sellavel.tccgra.LoginForTest.takePhoto;
import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.complete.CompleteCheckActivity;
import com.sellavel.tccgra.app.complete.CompleteFolderActivity;
import com.sellavel.tccgra.app.complete.CompleteFolderDetailActivity;
import com.sellavel.tccgra.complete.project.CompleteSearchActivity;
import com.sellavel.tccgra.complete.project.CompleteTabPrjActivity;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.util.ArrayList;
import java.util.Collections;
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

import tccgra.server.TccgraServer;

/** The completion check: cases near the user or searched, the check report with its photos. */
@RunWith(RobolectricTestRunner.class)
public class CompleteCheckTest {

	private TccgraServer server;
	/**
	 * The singleton the screens share; reading it shows what they stored, and writing it seeds
	 * photos without the camera.
	 */
	private final GlobalVar gv = GlobalVar.getInstance();
	/**
	 * Controllers in the order they were opened, so stop can close children before parents.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void login() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("checker", "check2");
		LoginForTest.grantPermissions();
	}

	@After
	public void stop() {
		// Walking backwards closes the last opened screen first, e.g. a folder screen before the
		// check form that started it.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).close();
		server.stop();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
		// setup runs the activity through create, start and resume before the test touches it.
		ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
		opened.add(a);
		return a;
	}

	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.completeList);
	}

	private static int rows(Activity a) {
		// A list with no adapter yet counts as zero rows, so waitFor can poll this without
		// throwing.
		return list(a).getAdapter() == null ? 0 : list(a).getAdapter().getCount();
	}

	private static String row(Activity a, int i) {
		// Each adapter item is a map, and cardNum holds the permit number shown in the row.
		return ((Map<?, ?>) list(a).getAdapter().getItem(i)).get("cardNum").toString();
	}

	/** The screen opened from the menu, with a fix near the cases 1130201 and 1130202 of the server. */
	private ActivityController<CompleteTabPrjActivity> nearby() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = open(CompleteTabPrjActivity.class, null);
		LoginForTest.fix(24.1385, 120.684);
		// Waits both for the two rows and for the most recent dialog to stop showing, so no dialog
		// from the load is still up when the test goes on.
		waitFor(() -> rows(tab.get()) == 2 && !ShadowDialog.getLatestDialog().isShowing());
		return tab;
	}

	private ActivityController<CompleteCheckActivity> check(ActivityController<CompleteTabPrjActivity> tab, int row) {
		// ListView.performItemClick with a null view, using the row as both position and id.
		list(tab.get()).performItemClick(null, row, row);
		return open(CompleteCheckActivity.class, shadowOf(tab.get()).getNextStartedActivity());
	}

	@Test
	public void nearbyCasesFromTheServerInTheListAndOnTheMap() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = nearby();
		assertEquals("1130201", row(tab.get(), 0));
		assertEquals("1130202", row(tab.get(), 1));
		Map<String, String> q = server.received("getAllApplyDataList2").get(0).params;
		// choice "1" marks the nearby query; the fix 24.1385 is sent with six decimals as
		// "24.138500".
		assertEquals("1", q.get("choice"));
		assertEquals("C01", q.get("unitId"));
		assertEquals("24.138500", q.get("lat"));

		((FragmentTabHost) tab.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = LoginForTest.map(tab.get().getSupportFragmentManager().findFragmentByTag("地圖"));
		List<Marker> markers = map.getMarkers();
		// Three markers; tapping the info window of the one at index 2 starts no screen, while
		// index 1 is case 1130202.
		assertEquals(3, markers.size());
		map.clickMarker(markers.get(2));
		map.getInfoWindow().performClick();
		assertNull(shadowOf(tab.get()).getNextStartedActivity());
		assertEquals("許可證號:1130202", markers.get(1).getTitle());
		map.clickMarker(markers.get(1));
		map.getInfoWindow().performClick();
		Intent started = shadowOf(tab.get()).getNextStartedActivity();
		assertEquals(CompleteCheckActivity.class.getName(), started.getComponent().getClassName());
		// itemId 1 is the row of case 1130202 in the list as well.
		assertEquals(1, started.getIntExtra("itemId", -1));
	}

	@Test
	public void aSearchNeedsOneFieldAndNarrowsTheList() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = nearby();
		tab.get().findViewById(R.id.comTabProjectSearch).performClick();
		Intent asked = shadowOf(tab.get()).getNextStartedActivity();
		CompleteSearchActivity search = open(CompleteSearchActivity.class, asked).get();
		search.findViewById(R.id.completeSearchConfirm).performClick();
		// Confirming with no field filled shows this alert and keeps the search screen open.
		assertEquals("查詢條件必須擇一輸入", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(search.isFinishing());

		search.findViewById(R.id.completeSearchDist).performClick();
		// The district picked here is sent as dist "0100" below.
		pickInPopup("中區");
		((CheckBox) search.findViewById(R.id.completeSearchProStatus)).setChecked(true);
		search.findViewById(R.id.completeSearchConfirm).performClick();
		assertTrue(search.isFinishing());
		// Robolectric does not carry the result back to the caller, so it is handed to the tab by
		// hand.
		shadowOf(tab.get()).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		waitFor(() -> rows(tab.get()) == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1130201", row(tab.get(), 0));
		List<TccgraServer.Received> asks = server.received("getAllApplyDataList2");
		// The last request is the search, since nearby already made one for the fix.
		Map<String, String> q = asks.get(asks.size() - 1).params;
		assertEquals("2", q.get("choice"));
		assertEquals("0100", q.get("dist"));
		assertEquals("0", q.get("proStatus"));
		// After the search the checked status is sent as "0", while the GlobalVar search status
		// reads empty.
		assertEquals("", gv.getComSearchProStatus());
	}

	@Test
	public void aPassingCheckWithAPhotoIsReceivedAndLeavesTheList() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = nearby();
		CompleteCheckActivity check = check(tab, 1).get();
		assertEquals("1130202", text(check, R.id.completeAddmitNumber));
		check.findViewById(R.id.checkFive_yes).performClick();

		check.findViewById(R.id.completeImgDetail).performClick();
		CompleteFolderActivity folder = open(CompleteFolderActivity.class, shadowOf(check).getNextStartedActivity()).get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		folder.findViewById(R.id.supplyListMeasureType).performClick();
		pickInPopup("中山路55號前");
		folder.findViewById(R.id.completeFolderCamera).performClick();
		// The camera button first asks for the photo type; accepting it lets takePhoto deliver a
		// picture, after which the memo dialog appears.
		ok(alert("照片種類"));
		takePhoto(folder);
		AlertDialog memo = alert("照片備註");
		((EditText) memo.findViewById(R.id.itemMemo)).setText("路面平整");
		ok(memo);
		// One photo counted at the place picked above.
		assertEquals("1", text(folder, R.id.completeFolderLocNum));
		folder.findViewById(R.id.completeFolderLoc).performClick();
		CompleteFolderDetailActivity detail = open(CompleteFolderDetailActivity.class, shadowOf(folder).getNextStartedActivity()).get();
		ListView shown = detail.findViewById(R.id.completeFolderDetailList);
		assertEquals(1, shown.getAdapter().getCount());
		View photo = shown.getAdapter().getView(0, null, shown);
		assertEquals("路面平整", ((TextView) photo.findViewById(R.id.completeFolderDetailListMemo)).getText().toString());
		assertEquals("中山路55號前", ((TextView) photo.findViewById(R.id.completeFolderDetailListRoute)).getText().toString());

		check.findViewById(R.id.completeSend).performClick();
		// Accepting the success notice runs its handler, which finishes the form.
		ok(alert("傳送成功"));
		TccgraServer.Received r = server.received("uploadCompleteReport2").get(0);
		assertEquals("1130202", r.params.get("DIGNO"));
		assertEquals("A113020201", r.params.get("APPNO"));
		assertEquals("1", r.params.get("PASS"));
		assertEquals("1", r.params.get("MARKLINE"));
		assertEquals("0000", r.params.get("ASPHALT_MISS"));
		// The second field follows the length of the first area row; compare "4.5" in the failed
		// recheck below.
		assertEquals("A113020201-1,4,0.8,1,3.2", r.params.get("COMBINE_AREA"));
		// PHOTOINFO holds the permit, photo type 30, a seven-digit date such as 1130501, the user,
		// the current fix, the memo, the file key and 1.
		assertTrue(r.params.get("PHOTOINFO").matches("1130202,30,\\d{7},checker," + gv.getLatNow() + "," + gv.getLngNow() + ",路面平整,30_PHOTO0,1"));
		// The single uploaded file carries the same key named in PHOTOINFO.
		assertEquals(Collections.singleton("30_PHOTO0"), r.files.keySet());
		assertTrue(check.isFinishing());
		// Pausing and resuming the tab reloads its list, where the passed case no longer appears.
		tab.pause().resume();
		assertEquals(1, rows(tab.get()));
		assertEquals("1130201", row(tab.get(), 0));
	}

	@Test
	public void aFailedRecheckSendsItsDefectsAreasAndFixDate() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = nearby();
		ActivityController<CompleteCheckActivity> form = check(tab, 0);
		CompleteCheckActivity check = form.get();
		check.findViewById(R.id.completeSend).performClick();
		// Sending an untouched form is refused with this alert.
		assertEquals("紀錄表填寫不完整， 不允許傳送", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		for (int id : new int[] { R.id.checkOne_yes, R.id.checkThree_yes, R.id.checkFour_yes, R.id.checkTwo_no })
			check.findViewById(id).performClick();
		// Choosing no for item two opens the multi-choice list of defects.
		AlertDialog defects = alert("不合格項目(可複選)");
		// Items 1 and 4 are checked, shown joined by ";" as checked in completeItemTwo.
		shadowOf(defects).clickOnItem(1);
		shadowOf(defects).clickOnItem(4);
		ok(defects);
		assertEquals("坑洞;接縫不良", text(check, R.id.completeItemTwo));
		// Choosing a defect also checks the no box of item five.
		assertTrue(((CheckBox) check.findViewById(R.id.checkFive_no)).isChecked());
		form.pause().resume(); // back from the photos: the choices stay
		check.findViewById(R.id.completeFixDay).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 4 is May: 2024-05-01 is sent below as "1130501", with 2024
		// minus 1911 giving 113.
		date.updateDate(2024, 4, 1);
		ok(date);
		check.findViewById(R.id.completeCheckType).performClick();
		AlertDialog type = alert("請選擇查驗類型");
		// Item 1 of the type list is sent as CHECK_TYPE "1".
		shadowOf(type).clickOnItem(1);
		ok(type);
		((EditText) check.findViewById(R.id.completeRecheckCount)).setText("2");
		ListView areas = check.findViewById(R.id.completeCheckAreaList);
		View area = areas.getAdapter().getView(0, null, areas);
		((EditText) area.findViewById(R.id.supplyUnityLong).findViewById(R.id.clearable_edit)).setText("4.5");

		check.findViewById(R.id.completeSend).performClick();
		ok(alert("傳送成功"));
		Map<String, String> p = server.received("uploadCompleteReport2").get(0).params;
		assertEquals("0", p.get("PASS"));
		assertEquals("1130501", p.get("PREPARE_OTH_CHECK_DATE"));
		assertEquals("0", p.get("ASPHALT"));
		assertEquals("0100", p.get("ASPHALT_MISS"));
		assertEquals("10", p.get("ASPHALT_ITEM2"));
		assertEquals("1", p.get("CHECK_TYPE"));
		assertEquals("2", p.get("RECHECK_COUNT"));
		assertEquals("C1130001", p.get("CHECKLIST_NO"));
		assertEquals("A113020101-1,4.5,1,1.2,5", p.get("COMBINE_AREA"));
		tab.pause().resume();
		// A failed check leaves the case in the list, so both rows remain.
		assertEquals(2, rows(tab.get()));
	}

	@Test
	public void aStopAtAnswerKeepsThePhotosNotYetReceived() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = nearby();
		CompleteCheckActivity check = check(tab, 0).get();
		// 21 photos: one more than the server takes in a request
		gv.setCompleteLocList(photos(15));
		gv.setCompleteFlatList(photos(6));
		// Leaving item five unjudged is sent as PASS "2".
		check.findViewById(R.id.checkFive_unjudge).performClick();
		check.findViewById(R.id.completeSend).performClick();
		// The first upload is answered with a stop notice; accepting it lets the form send again.
		ok(alert("資料傳送中斷"));
		alert("傳送成功");
		List<TccgraServer.Received> sent = server.received("uploadCompleteReport2");
		// The first request carried all 21 photos, and the second only the one the server did not
		// take.
		assertEquals(21, sent.get(0).files.size());
		assertEquals(Collections.singleton("31_PHOTO0"), sent.get(1).files.keySet());
		assertEquals("2", sent.get(1).params.get("PASS"));
		// The location list is gone while the flat list still holds the photo not yet received,
		// whose memo is 照片5.
		assertNull(gv.getCompleteLocList());
		assertEquals("照片5", gv.getCompleteFlatList().get(0).get("Memo"));
	}

	@Test
	public void cancelledPassItemsAreNotSent() throws Exception {
		ActivityController<CompleteTabPrjActivity> tab = nearby();
		CompleteCheckActivity check = check(tab, 0).get();
		check.findViewById(R.id.completeItemFive).performClick();
		AlertDialog items = alert("不合格項目(可複選)");
		shadowOf(items).clickOnItem(0);
		// The negative button drops the choices made in the dialog.
		items.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(check, R.id.completeItemFive));
		check.findViewById(R.id.checkFive_unjudge).performClick();
		check.findViewById(R.id.completeSend).performClick();
		ok(alert("傳送成功"));
		// The cancelled choice leaves no "1" in PASS_ITEM.
		assertFalse(server.received("uploadCompleteReport2").get(0).params.get("PASS_ITEM").contains("1"));
	}
}
