/*
 * Tests the hand-hole inspection screens against a local TccgraServer, with permissions granted, a
 * user logged in and Geocoder shadowed by LoginForTest.PlaceGeocoder. logIn also resets the
 * inspection list and records held in GlobalVar, so each test starts with none. The helpers chain
 * the screens: list waits for the server's hand-hole list, folder opens one row's photo folder,
 * and shoot presses a camera button, answers the kind dialog and supplies a photo. The tests cover
 * sending photos, keeping unsent photos after a failed send, deleting a photo row, and the record
 * form with a hole picked on the map.
 */
package com.sellavel.tccgra.app.inspection;

import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.gis.GisActivity;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ezek.tool.ShareTool;
import tccgra.server.TccgraServer;

/** 開孔作業拍攝 and the hand-hole record form against the replacement server, as user 陳小華 of W04. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginForTest.PlaceGeocoder.class)
public class InspectionTest {

	private TccgraServer server;

	@Before
	public void logIn() throws Exception {
		server = TccgraServer.start();
		LoginForTest.grantPermissions();
		LoginForTest.login("water", "water3");
		GlobalVar.getInstance().setInspectionApplyList(null);
		GlobalVar.getInspectionRecords().clear();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The patrol menu's list once the server's answer is shown. */
	private static InspectionListActivity list() {
		InspectionListActivity act = Robolectric.buildActivity(InspectionListActivity.class).setup().get();
		// The list counts as ready once it has rows and the latest dialog is no longer showing.
		waitFor(() -> ((ListView) act.findViewById(R.id.projectList)).getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return act;
	}

	/** The folder screen of the list's row. */
	private static InspectionFolderActivity folder(int row) {
		InspectionListActivity l = list();
		// A row click makes the list start the folder screen; building it from that Intent gives
		// it the row's extras.
		shadowOf((ListView) l.findViewById(R.id.projectList)).performItemClick(row);
		return Robolectric.buildActivity(InspectionFolderActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
	}

	/**
	 * Takes a photo. The folder screen asks for its kind: kind >= 0 picks it, -1 confirms the one shown;
	 * -2: the screen asks nothing.
	 */
	private static void shoot(Activity act, int camera, int kind) throws Exception {
		act.findViewById(camera).performClick();
		// Kind -2 skips the dialog. A kind of 0 or more clicks that item before OK, and -1 presses
		// OK on the item already selected. Idling then runs what the click posted before
		// takePhoto.
		if (kind != -2) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (kind >= 0)
				shadowOf(d.getListView()).performItemClick(kind);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		LoginForTest.takePhoto(act);
	}

	private static String text(Activity act, int id) {
		View v = act.findViewById(id);
		// Fields are either plain TextViews or wrappers whose text lives in the inner view with id
		// clearable_edit.
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.clearable_edit))).getText().toString();
	}

	@Test
	public void handHoleListOfTheUnitFromTheServer() {
		ListView lv = list().findViewById(R.id.projectList);
		assertEquals(2, lv.getCount());
		// populateItems lays out the rows so that getChildAt in text2 returns a real row.
		shadowOf(lv).populateItems();
		assertEquals("H0100002 建國路172號前", text2(lv, 1, R.id.projectHOLENUM) + " " + text2(lv, 1, R.id.projectE_ADDRES));
	}

	private static String text2(ListView lv, int row, int id) {
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void photosOfEachKindAreReceivedForTheHole() throws Exception {
		InspectionFolderActivity act = folder(1);
		assertEquals("H0100002", text(act, R.id.inspectionTextHOLENUM));
		// Kinds 2 and 1, then the default 施工前, put one photo in each folder, so each counter reads
		// 1 and the three together read "111".
		shoot(act, R.id.inspectionFolderCamera, 2);
		shoot(act, R.id.inspectionFolderCamera, 1);
		shoot(act, R.id.inspectionFolderCamera, -1);	// confirmed as shown: 施工前
		assertEquals("111", text(act, R.id.inspectionFolderStartNum) + text(act, R.id.inspectionFolderCenterNum)
				+ text(act, R.id.inspectionFolderAfterNum));
		act.findViewById(R.id.inspectionFolderSend).performClick();
		LoginForTest.alert("傳送成功");

		List<String> got = new ArrayList<>();
		// One upload per PHOTOTYPE. File names are sorted through a TreeSet to keep the string
		// stable. Types 1 to 3 each carry one file named <type>_PHOTO0, and type 4 arrives with no
		// file.
		for (TccgraServer.Received r : server.received("uploadHandHolePicture"))
			got.add(r.params.get("HOLENUM") + "," + r.params.get("PHOTOTYPE") + "," + r.params.get("USER") + new TreeSet<>(r.files.keySet()));
		assertEquals("[H0100002,1,陳小華[1_PHOTO0], H0100002,2,陳小華[2_PHOTO0], H0100002,3,陳小華[3_PHOTO0], H0100002,4,陳小華[]]", got.toString());
	}

	@Test
	public void failedSendKeepsOneRecordPerKindWithPhotos() throws Exception {
		InspectionFolderActivity act = folder(0);
		// Kinds 0 and 2 are expected back below as handholeBefore with PHOTOTYPE 1 and
		// handholeAfter with PHOTOTYPE 3.
		shoot(act, R.id.inspectionFolderCamera, 0);
		shoot(act, R.id.inspectionFolderCamera, 2);
		// With the server stopped the send fails, and the failure alert's negative button is then
		// pressed.
		server.stop();
		act.findViewById(R.id.inspectionFolderSend).performClick();
		LoginForTest.alert("通報單傳送失敗");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Reloads the stored upload records. The test expects exactly one record per kind that had
		// a photo, each holding the image bytes under upPhoto_<type>_PHOTO0.
		GlobalVar.readUploadRecords(act);
		List<String> got = new ArrayList<>();
		for (Map<?, ?> r : GlobalVar.getCompliteRecords())
			got.add(r.get("records_type") + "," + r.get("PHOTOTYPE") + "," + r.get("from_1") + "," + r.get("from_3") + ","
					+ (r.get("upPhoto_" + r.get("PHOTOTYPE") + "_PHOTO0") instanceof byte[]));
		// Sorted so the assertion does not depend on record order.
		Collections.sort(got);
		assertEquals("[handholeAfter,3,H0600001,臺灣大道三段99號前,true, handholeBefore,1,H0600001,臺灣大道三段99號前,true]", got.toString());
	}

	@Test
	public void deletingARowOfTheHoleDeletesThatPhoto() throws Exception {
		// the folder also holds a photo of another hole, which the screen does not list
		HashMap<String, Object> other = new HashMap<>();
		// A photo of hole H0100002 placed inside H0600001's folderBefore list; the screen, opened
		// for H0600001, must not list it, and a delete must leave it in place.
		other.put("index", "0");
		other.put("holenum", "H0100002");
		other.put("Img", "");
		other.put("Time", "113/03/05 10:00");
		ArrayList<HashMap<String, Object>> photos = new ArrayList<>(Collections.singletonList(other));
		HashMap<String, Object> record = new HashMap<>();
		record.put("HOLENUM", "H0600001");
		record.put("folderBefore", photos);
		GlobalVar.putInspectionRecord(record);
		// folderId 1 opens the folder titled 施工前照片, and holenum limits the listed photos to
		// H0600001.
		InspectionFolderDetailActivity act = Robolectric.buildActivity(InspectionFolderDetailActivity.class,
				new Intent().putExtra("folderId", 1).putExtra("holenum", "H0600001").putExtra("ListId", 0)).setup().get();
		assertEquals("施工前照片", text(act, R.id.inspectionFolderDetailName));
		// The detail screen's camera asks for no kind, hence -2; the two shots add two rows for
		// this hole.
		shoot(act, R.id.inspectionFolderDetailCamera, -2);
		shoot(act, R.id.inspectionFolderDetailCamera, -2);

		ListView lv = act.findViewById(R.id.inspectionFolderDetailList);
		assertEquals(2, lv.getCount());
		shadowOf(lv).populateItems();
		// Deleting the first listed row removes this hole's first photo; the other hole's entry
		// stays at index 0, and the second photo, saved as 2.jpg, remains.
		lv.getChildAt(0).findViewById(R.id.inspectionFolderDetailListDelete).performClick();
		List<?> left = (List<?>) ((Map<?, ?>) GlobalVar.getInspectionRecords().get(0)).get("folderBefore");
		assertEquals(2, left.size());
		assertEquals("H0100002", ((Map<?, ?>) left.get(0)).get("holenum"));
		assertEquals("2.jpg", new File((String) ((Map<?, ?>) left.get(1)).get("Img")).getName());
	}

	@Test
	public void recordFormSendsItsFieldsWithThePickedHole() throws Exception {
		// The record form finds the picked hole in this loaded list; H0100002 is its row 1, the
		// itemId checked at the end.
		list();	// the hand-hole list is loaded
		InspectionViewActivity act = Robolectric.buildActivity(InspectionViewActivity.class).setup().get();
		ShareTool.hasPermission(act, "102");	// as the main menu does: ShareTool keeps the context
		LoginForTest.fix(24.16, 120.65);
		// The site text is the geocoded city followed by the fix coordinates, and the wait covers
		// the time the geocode takes.
		waitFor(() -> text(act, R.id.inspectionViewSit).equals("台中市(24.16,120.65)"));

		// the hand-hole from the 2D map
		act.findViewById(R.id.inspectionViewChoiceHandHole).performClick();
		// Confirming starts GisActivity for a result with action 6666, the hand-hole pick mode,
		// and the test hands back a result as if H0100002 had been picked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent gis = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(GisActivity.class.getName() + " 6666", gis.getComponent().getClassName() + " " + gis.getIntExtra("action", 0));
		shadowOf(act).receiveResult(gis, Activity.RESULT_OK, new Intent().putExtra("inspection_holeID", "H0100002"));

		// the site moved on the map picker
		act.findViewById(R.id.inspectionViewMap).performClick();
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		// The picker is built from the requested Intent, its marker is dragged and confirmed, and
		// its result code and Intent are handed back, so the site text changes to the new
		// coordinates.
		InspectionViewMapActivity map = Robolectric.buildActivity(InspectionViewMapActivity.class, pick).setup().get();
		GoogleMap m = LoginForTest.map(map.getSupportFragmentManager().findFragmentById(R.id.inspectionViewMapFragment));
		m.dragMarker(m.getMarkers().get(0), new LatLng(24.14, 120.69));
		map.findViewById(R.id.emergencyMapConfirm).performClick();
		shadowOf(act).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitFor(() -> text(act, R.id.inspectionViewSit).equals("台中市(24.14,120.69)"));

		int[] typed = { R.id.inspectionViewEnginNo, R.id.inspectionViewAppUnitTel, R.id.inspectionViewWorkReason,
				R.id.inspectionViewWorkUnit, R.id.inspectionViewWorkUnitTel };
		String[] values = { "1130401", "04-2222", "閥栓檢修", "中興水電工程行", "04-3333" };
		for (int i = 0; i < typed.length; i++)
			((TextView) act.findViewById(typed[i]).findViewById(R.id.clearable_edit)).setText(values[i]);
		// Each date picker is confirmed without changes, so both the start and end dates are
		// today.
		for (int id : new int[] { R.id.inspectionViewWorkSdate, R.id.inspectionViewWorkEdate }) {
			act.findViewById(id).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		act.findViewById(R.id.inspectionViewSend).performClick();
		LoginForTest.alert("紀錄單傳送成功");

		Map<String, String> p = server.received("uploadInspectionView").get(0).params;
		Calendar c = Calendar.getInstance();
		// Dates are sent in the ROC calendar: year minus 1911 in three digits, then month and day,
		// so 5 March 2024 gives "1130305".
		String today = String.format("%03d%02d%02d", c.get(Calendar.YEAR) - 1911, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		// The fields in order are: hole, project number, unit, applicant phone, site, start and
		// end dates, the logged-in user's name, reason, contractor and contractor phone.
		assertEquals("H0100002|1130401|W04|04-2222|台中市(24.14,120.69)|" + today + "|" + today + "|陳小華|閥栓檢修|中興水電工程行|04-3333",
				String.join("|", p.get("HOLEID"), p.get("ENGIN_NO"), p.get("APP_UNITID"), p.get("APP_UNIT_TEL"), p.get("SIT"),
						p.get("WORK_SDATE"), p.get("WORK_EDATE"), p.get("CHARGE_PEOPLE"), p.get("WORK_REASON"),
						p.get("WORK_UNITID"), p.get("WORK_UNIT_TEL")));

		// its photos are the picked hole's
		act.findViewById(R.id.inspectionImgDetail).performClick();
		// Opening the photos passes itemId 1, the picked hole's row in the loaded list.
		assertEquals(1, shadowOf(act).getNextStartedActivity().getIntExtra("itemId", -1));
	}
}
