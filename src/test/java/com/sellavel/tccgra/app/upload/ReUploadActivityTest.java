/*
 * Robolectric tests of ReUploadActivity, which lists records kept on the phone and resends them.
 * Records are made by running CompleteCheckActivity or EmergencyCaseActivity with the server
 * stopped and choosing to keep the data (sendLater), after which the server is started again.
 * list() builds ReUploadActivity once per test and lays out its rows, and its send button resends
 * the listed records. Assertions read the requests the server recorded and the files left in the
 * app's records_dir directory. The PlaceGeocoder shadow from LoginForTest applies to the whole
 * class.
 */
package com.sellavel.tccgra.app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.complete.CompleteCheckActivity;
import com.sellavel.tccgra.app.emergency.EmergencyCaseActivity;
import com.sellavel.tccgra.app.emergency.EmergencyCaseActivityTest;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import tccgra.server.TccgraServer;

/** 補傳: records kept by the completion check and the emergency case when the server was down. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginForTest.PlaceGeocoder.class)
public class ReUploadActivityTest {

	private TccgraServer server;
	private final GlobalVar gv = GlobalVar.getInstance();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Built lazily by list() and reused, so row(), send() and later list() calls all read the same
	 * screen.
	 */
	private ActivityController<ReUploadActivity> re;

	@Before
	public void start() throws Exception {
		server = TccgraServer.start();
		LoginForTest.grantPermissions();
	}

	@After
	public void stop() {
		if (re != null)
			re.pause().stop().destroy();
		server.stop();
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs the main looper so the dialog that follows the click is showing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sent with the server down: the user picks 稍後補傳, then the server comes back. */
	private void sendLater(View send, String title) throws Exception {
		server.stop();
		send.performClick();
		// The failure dialog's negative button and then the next dialog's negative button keep the
		// data; only then is a new server started.
		click(LoginForTest.alert(title), AlertDialog.BUTTON_NEGATIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);	// 確定: kept on the phone
		server = TccgraServer.start();
	}

	/** A completion check of the first case in the list, with loc + flat photos, kept for later. */
	private void saveCheck(int loc, int flat) throws Exception {
		LoginForTest.login("checker", "check2");
		// The check screen opens case itemId 0 of this list, fetched from the IPgis host for the
		// logged-in unit.
		gv.setAllApplyList(JsonTool.convertJSONArrayToList(JsonTool.toJsonObject(TransportFactory.getInstance().transport(
				app.getString(R.string.IPgis) + "/tccgraAppWebServices/getAllApplyDataList2.aspx?choice=2&unitId="
						+ gv.getUnitId())).getJSONArray("list"), 0));
		gv.setCompleteLocList(LoginForTest.photos(loc));
		// A flat count of 0 stores null instead of an empty photo list.
		gv.setCompleteFlatList(flat == 0 ? null : LoginForTest.photos(flat));
		ActivityController<CompleteCheckActivity> c = Robolectric.buildActivity(CompleteCheckActivity.class,
				new Intent().putExtra("itemId", 0)).setup();
		c.get().findViewById(R.id.checkFive_unjudge).performClick();
		sendLater(c.get().findViewById(R.id.completeSend), "稍後補傳");
		c.pause().stop().destroy();
	}

	/** An emergency case with one photo, its place from the fix, kept for later. */
	private void saveEmergency() throws Exception {
		LoginForTest.login("water", "water3");
		ActivityController<EmergencyCaseActivity> c = Robolectric.buildActivity(EmergencyCaseActivity.class).setup();
		EmergencyCaseActivity act = c.get();
		ShareTool.hasPermission(act, "102");
		EmergencyCaseActivityTest.fillForm(act);
		((EditText) act.findViewById(R.id.emergencyPersonPhone).findViewById(R.id.clearable_edit)).setText("04-2222");
		((EditText) act.findViewById(R.id.emergencyPersonFax).findViewById(R.id.clearable_edit)).setText("04-3333");
		gv.setEmergencyImgList(LoginForTest.photos(1));
		sendLater(act.findViewById(R.id.emergencySend), "通報單傳送失敗");
		c.pause().stop().destroy();
	}

	private ListView list() {
		if (re == null)
			re = Robolectric.buildActivity(ReUploadActivity.class).setup();
		ListView list = re.get().findViewById(R.id.reUploadList);
		// populateItems lays out the rows so getChildAt returns them.
		shadowOf(list).populateItems();
		return list;
	}

	private String row(int i) {
		View row = list().getChildAt(i);
		return ((TextView) row.findViewById(R.id.uploadListKind)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.uploadListNum)).getText();
	}

	private String[] files() {
		// Names of the files in the private records_dir directory, where kept records are stored.
		return app.getDir("records_dir", 0).list();
	}

	private void send(String title) {
		re.get().findViewById(R.id.reUploadSend).performClick();
		LoginForTest.alert(title);
	}

	@Test
	public void recordsOfTwoKindsAreListedSentWithTheirPhotosAndLeaveTheList() throws Exception {
		saveCheck(1, 0);
		saveEmergency();
		try (FileOutputStream out = new FileOutputStream(new File(app.getDir("records_dir", 0), "broken"))) {
			out.write(1);	// a file that holds no record is not listed
		}
		assertEquals(2, list().getCount());
		// Rows are listed check first, then emergency, each with its kind and case number.
		assertEquals("完工報告查驗|許可證號：1130201", row(0));
		assertEquals("搶修案件申請|民眾受理編號：1130001", row(1));

		send("傳送成功");
		TccgraServer.Received check = server.received("uploadCompleteReport2").get(0);
		assertEquals("1130201|2", check.params.get("DIGNO") + "|" + check.params.get("PASS"));
		// The single completion photo is sent under 30_PHOTO0, the emergency photo under PHOTO0.
		assertEquals(Collections.singleton("30_PHOTO0"), check.files.keySet());
		TccgraServer.Received emergency = server.received("uploadEmergency2").get(0);
		assertEquals("1130001|0600", emergency.params.get("app_peonum") + "|" + emergency.params.get("app_area"));
		assertEquals(Collections.singleton("PHOTO0"), emergency.files.keySet());
		assertEquals(0, list().getCount());
		// Files of records that were sent are deleted; the unreadable file is left in place.
		assertArrayEquals(new String[] { "broken" }, files());
	}

	@Test
	public void aStopAtAnswerKeepsTheRecordWithThePhotosNotYetReceived() throws Exception {
		saveCheck(15, 6);	// one photo more than the server takes in a request
		list();
		send("資料傳送中斷");
		// The negative button on the interruption dialog keeps the record that was not finished.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// The first request received 21 files, yet the record stays listed and its file kept.
		assertEquals(21, server.received("uploadCompleteReport2").get(0).files.size());
		assertEquals(1, list().getCount());
		assertEquals(1, files().length);

		send("傳送成功");
		// The resend carries only the file keyed 31_PHOTO5.
		assertEquals(Collections.singleton("31_PHOTO5"), server.received("uploadCompleteReport2").get(1).files.keySet());
		assertEquals(0, list().getCount());
	}

	@Test
	public void aSwipeDeleteRemovesTheRecordsFile() throws Exception {
		saveCheck(1, 0);
		assertEquals(1, files().length);
		View front = list().getChildAt(0).findViewById(R.id.swipelist_frontview);
		// A long click opens the swipe row, so the delete icon can be tapped.
		front.performLongClick();	// opens the row onto its delete icon
		shadowOf(Looper.getMainLooper()).idle();
		list().getChildAt(0).findViewById(R.id.supplyListDelete).performClick();
		// Confirming removes both the row and the record's file.
		click(LoginForTest.alert("刪除紀錄"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, files().length);
		assertEquals(0, list().getCount());
	}
}
