/*
 * Robolectric tests drive ConstructReportActivity against a TccgraServer that is started before
 * each test and stopped after it, with the user logged in and a fixed current position stored in
 * GlobalVar. Each test builds the screen in one of two ways: from a one-case list fetched through
 * the same web service the app uses (fromList), or from a ScanResult extra. It then fills the
 * screen with fill, presses send, and checks either the request the server recorded as
 * uploadConstructReport2 (sent) or the dialogs shown. GlobalVar is the state shared with the
 * activity: the apply list, apply URL and upload records set or read here are the ones it uses.
 */
package com.sellavel.tccgra.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import tccgra.server.TccgraServer;

/** 施工通報: from the project list and from a QR scan, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ConstructReportActivityTest {

	/**
	 * Base URL that loadList queries directly; one test points the apply URL at a page under it
	 * that the server does not serve.
	 */
	static final String WS = "http://127.0.0.1:18080/tccgraAppWebServices/";
	private TccgraServer server;

	@Before
	public void login() throws Exception {
		// A new server per test; stop() in @After shuts it down even when an assertion fails.
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		// This position ends up in the report: the first test expects CENTER_COORDS_Y to equal
		// "24.161800".
		GlobalVar.getInstance().setLatNow("24.161800");
		GlobalVar.getInstance().setLngNow("120.646900");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The list of one case as TabProjectActivity loads it (a search by permit number). */
	static void loadList(String digno) throws Exception {
		// Permit-number search (digno) for unit W04, so the list holds the one case the tests open
		// with itemId 0.
		String url = WS + "getApplyDataList2.aspx?choice=2&unitId=W04&digno=" + digno
				+ "&address=&sdate=&edate=&lat=&lon=&groupId=2&userDist=3000";
		GlobalVar.getInstance().setApplyList(JsonTool.convertJSONArrayToList(JsonTool.toJsonObject(
				TransportFactory.getInstance().transport(url)).getJSONArray("list"), 0));
		// The activity reloads the list from this URL after a send, which is how the tests see
		// STATUS change in getApplyList().
		GlobalVar.getInstance().setApplyURL(url);
	}

	static String latestTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Yields "" when no dialog exists or the latest one is dismissed, so a caller compares
		// only against a dialog still on screen.
		return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle().toString();
	}

	/** Picks the address from the popup, checks the status box (and 順開), takes the photos given. */
	private Activity fill(Activity a, String address, int status, int... photos) throws Exception {
		// Clicking the inner clearable edit of the address field opens the address popup that
		// pickInPopup answers.
		a.findViewById(R.id.constructAddress).findViewById(R.id.clearable_edit).performClick();
		LoginForTest.pickInPopup(address);
		a.findViewById(status).performClick();
		// The 順開 box is ticked only when its row is visible, so the same helper works for reports
		// that don't show it.
		if (a.findViewById(R.id.constructBlockOpenKnd).getVisibility() == View.VISIBLE)
			a.findViewById(R.id.constructSmoothOpenCB).performClick();
		for (int n : photos) {
			// Photo number 1 uses Img11 and any other number uses Img12; passing 1, 2 takes both
			// photos and none takes no photo.
			a.findViewById(n == 1 ? R.id.constructReportImg11 : R.id.constructReportImg12).performClick();
			LoginForTest.takePhoto(a);
		}
		return a;
	}

	private TccgraServer.Received sent() {
		// Returns the first uploadConstructReport2 request, or null when the send never reached
		// the server, as after a refusal.
		for (TccgraServer.Received r : server.received)
			if (r.name.equals("uploadConstructReport2")) return r;
		return null;
	}

	private Activity fromList(String digno, String kind) throws Exception {
		loadList(digno);
		// itemId 0 picks the single case loadList stored; UPD_KND is OPEN or CLOSE and decides
		// which report the screen makes.
		Intent i = new Intent().putExtra("UPD_KND", kind).putExtra("itemId", 0).putExtra("fromlist", 0);
		return Robolectric.buildActivity(ConstructReportActivity.class, i).setup().get();
	}

	@Test
	public void openReportFromTheListReachesTheServerWithBothPhotos() throws Exception {
		Activity a = fill(fromList("1130301", "OPEN"), "臺灣大道三段99號前", R.id.constructBlockOpenCB, 1, 2);
		assertTrue(((TextView) a.findViewById(R.id.constructDigLocation)).getText().toString()
				.contains("長 : 12; 寬 : 1.2; 深 : 1.5; 面積 : 14.4"));
		a.findViewById(R.id.constructCameraAdd).performClick(); // OriQrcodeActivity scans a camera id
		// The camera button starts a scan screen; its result carries the id in QR_Num, and the
		// report is expected to send it as VIDEO_ID.
		Intent scan = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("QR_Num", "CAM-0601"));
		a.findViewById(R.id.constructReportSend).performClick();
		LoginForTest.alert("傳送成功");

		Map<String, String> p = sent().params;
		assertEquals("1130301", p.get("DIGNO"));
		assertEquals("A113030101", p.get("APP_NO"));
		assertEquals("water", p.get("PSN_NO"));
		assertEquals("1", p.get("NUM"));
		assertEquals("OPEN", p.get("UPD_KND"));
		assertEquals("1", p.get("KIND_WORK"));
		assertEquals("1", p.get("FIRST"));
		assertEquals("24.161800", p.get("CENTER_COORDS_Y"));
		assertEquals("CAM-0601", p.get("VIDEO_ID"));
		assertEquals("Y", p.get("PHOTO1"));
		assertEquals("Y", p.get("PHOTO2"));
		assertTrue(sent().files.get("ImgbyteArray_1").length() > 0);
		assertTrue(sent().files.get("ImgbyteArray_2").length() > 0);
		// the screen's case and the reloaded list now say 施工中
		assertEquals("3", GlobalVar.getInstance().getApplyList().get(0).get("STATUS"));
	}

	@Test
	public void closeWithoutTheSitePhotoIsRefused() throws Exception {
		Activity a = fill(fromList("1130302", "CLOSE"), "逢甲路20號前", R.id.constructBlockOpenCB);
		assertEquals("退場通報", ((TextView) a.findViewById(R.id.constructBlockOpenDesc)).getText().toString());
		a.findViewById(R.id.constructReportSend).performClick();
		// Runs the main looper so the refusal dialog is up before its message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[現地照片]必須上傳", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, sent());
	}

	@Test
	public void aFailedSendKeptForLaterIsInTheReUploadRecords() throws Exception {
		Activity a = fill(fromList("1130301", "OPEN"), "惠中路一段1號前", R.id.constructBlockOpenCB, 1, 2);
		// With the server down the send fails; BUTTON_NEGATIVE on the failure dialog keeps the
		// report, and the next dialog is titled upload_complite_tittle.
		server.stop();
		a.findViewById(R.id.constructReportSend).performClick();
		LoginForTest.alert("通報單傳送失敗");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.upload_complite_tittle), latestTitle());

		// Reads the kept records back from storage into GlobalVar before the first one is checked.
		GlobalVar.readUploadRecords(a);
		Map rec = GlobalVar.getCompliteRecords().get(0);
		assertEquals("construct", rec.get("records_type"));
		assertEquals("1130301", rec.get("from_1"));
		assertEquals("2", rec.get("NUM"));
		assertTrue(((byte[]) rec.get("upPhoto_ImgbyteArray_2")).length > 0);
		// A running server is assigned again so that stop() in @After has one to shut down.
		server = TccgraServer.start();
	}

	@Test
	public void aReportFromTheQrScanShowsItsSuccess() throws Exception {
		// Clears any apply URL left in the GlobalVar singleton, so the scan path does not depend
		// on an earlier list.
		GlobalVar.getInstance().setApplyURL(null);
		Activity a = Robolectric.buildActivity(ConstructReportActivity.class,
				new Intent().putExtra("ScanResult", "1130301")).setup().get();
		TextView no = a.findViewById(R.id.constructAddmitNumber);
		// The case is fetched from the scan result in the background; the test waits until the
		// permit number is shown.
		LoginForTest.waitFor(() -> no.getText().toString().equals("1130301"));
		fill(a, "臺灣大道三段99號前", R.id.constructBlockOpenCB, 1, 2).findViewById(R.id.constructReportSend).performClick();
		LoginForTest.alert("傳送成功");
		assertEquals("1130301", sent().params.get("DIGNO"));
		assertEquals("A113030101", sent().params.get("APP_NO"));
		assertFalse(sent().files.isEmpty());
	}

	@Test
	public void aPauseNeedsItsDateAndThenStopsTheCase() throws Exception {
		Activity a = fill(fromList("1130302", "CLOSE"), "逢甲路20號前", R.id.constructBlockPauseCB, 1);
		a.findViewById(R.id.constructReportSend).performClick();
		// A pause report sent with no date is refused before anything reaches the server.
		assertEquals("選擇[停工通報]時必須選擇日期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		a.findViewById(R.id.constructPauseDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so (2024, 3, 15) is 15 April; the expected SUSPEND_TIME
		// "1130415" writes the year as 113 (2024 − 1911), then 04 and 15.
		picker.updateDate(2024, 3, 15);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.constructReportSend).performClick();
		LoginForTest.alert("傳送成功");
		assertEquals("1130415", sent().params.get("SUSPEND_TIME"));
		assertEquals("", sent().params.get("OPEN_TIME"));
		// A pause report leaves the case at STATUS "2", where an opening report gives "3".
		assertEquals("2", GlobalVar.getInstance().getApplyList().get(0).get("STATUS"));
	}

	@Test
	public void aSentReportIsASuccessEvenWhenTheListReloadFails() throws Exception {
		Activity a = fill(fromList("1130301", "OPEN"), "臺灣大道三段99號前", R.id.constructBlockOpenCB, 1, 2);
		// Sending must still succeed when the list reload after it finds no page at this URL.
		GlobalVar.getInstance().setApplyURL(WS + "noSuchList.aspx");
		a.findViewById(R.id.constructReportSend).performClick();
		LoginForTest.alert("傳送成功");
	}
}
