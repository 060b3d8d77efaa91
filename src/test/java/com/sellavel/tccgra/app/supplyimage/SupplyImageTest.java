/*
 * Robolectric tests walk the supply photo and video screens as a user would. Each test starts a
 * fresh TccgraServer, logs in, clears the case records in GlobalVar and grants permissions. It
 * then adds a case by permit number on SupplyPictureListActivity, opens its folder, pipe-problem,
 * dispatch-location or video screens, takes photos or picks files, and presses send. A screen is
 * opened by capturing the intent the previous screen started (next) and building that class from
 * it (start). settle runs the main looper between taps so dialogs and list rows exist before they
 * are read. Assertions read the requests the server recorded by name and check that
 * GlobalVar.getRecords() is emptied after a successful send.
 */
package com.sellavel.tccgra.app.supplyimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import tccgra.server.TccgraServer;

/** The supply photo and video jobs, driven from the case list against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SupplyImageTest {

	private TccgraServer server;

	@Before
	public void start() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		// Records live in the GlobalVar singleton across tests; clearing them lets count(), size()
		// and isEmpty() see only this test's case.
		GlobalVar.getRecords().clear();
		// Permissions are granted up front, so no permission prompt interrupts the tapped flows.
		LoginForTest.grantPermissions();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void addCaseByAdmitNumber() {
		SupplyPictureListActivity list = Robolectric.buildActivity(SupplyPictureListActivity.class).setup().get();
		addCase(list, "1130399");
		// An unknown number only shows this message; the later size of 1 shows it added no record.
		assertEquals("您所輸入的許可證號不存在", shadowOf(dialog()).getMessage().toString());
		addCase(list, "1130301");
		assertEquals(1, GlobalVar.getRecords().size());
		assertEquals("A113030101", GlobalVar.getRecords().get(0).get("APPNO"));
		assertEquals("1130301", text(row(list, 0), R.id.supplyListApplyNum));
		assertEquals("臺灣大道三段自來水管汰換工程", text(row(list, 0), R.id.supplyListName));
	}

	@Test
	public void photosOfTwoFoldersAreSentWithTheirTypesAndTheCaseIsRemoved() throws Exception {
		SupplyFolderActivity folders = openFolders("1130301");
		// picture1 through its folder screen, picture2 through the folder overview's camera
		FolderDetailActivity detail = start(next(folders, R.id.picture1));
		click(detail, R.id.folderCamera);
		LoginForTest.takePhoto(detail);
		// The photo is stored in the background; the test waits until the first record's picture1
		// list holds it.
		LoginForTest.waitFor(() -> count("picture1") == 1);
		detail.finish();
		click(folders, R.id.constructFolderCamera);
		// Item 1 of the folder choice dialog is the folder that ends up in picture2.
		shadowOf(dialog()).clickOnItem(1);
		positive(dialog());
		LoginForTest.takePhoto(folders);
		LoginForTest.waitFor(() -> count("picture2") == 1);

		click(folders, R.id.pictureSend);
		LoginForTest.alert("傳送成功");
		List<TccgraServer.Received> sent = server.received("uploadPicture2");
		// One request per photo, in folder order; the second carries ADD_NUM "1" and picCount "2".
		assertEquals(2, sent.size());
		assertEquals("41", sent.get(0).params.get("PHOTOTYPE"));
		assertEquals("59", sent.get(1).params.get("PHOTOTYPE"));
		assertEquals("1", sent.get(1).params.get("ADD_NUM"));
		assertEquals("2", sent.get(1).params.get("picCount"));
		// LOCATION_X comes from the fix 121.0 set in openFolders, written with six decimals.
		assertEquals("121.000000", sent.get(1).params.get("LOCATION_X"));
		assertTrue(GlobalVar.getRecords().isEmpty());
	}

	@Test
	public void pipeProblemEntryWithPickedPipeIsSentWithItsFields() throws Exception {
		SupplyFolderActivity folders = openFolders("1130301");
		FolderListDetailActivity pipe = start(next(folders, R.id.folderPipeProblem));
		click(pipe, R.id.supplyListPipeID);
		// Confirming the dialog starts a pipe picker for a result, marked by action 9999.
		positive(dialog());
		IntentForResult gis = shadowOf(pipe).getNextStartedActivityForResult();
		assertEquals(9999, gis.intent.getIntExtra("action", 0));
		// The picked pipe's extras become request fields: objectid → UNITID, layerName → UNKIND,
		// material → MATAL, maxDp → MAXDEP, realMinDp → ACTMINDEP.
		Intent picked = new Intent().putExtra("objectid", "WP-0601").putExtra("layerName", "自來水")
				.putExtra("material", "DIP").putExtra("minDp", "0.9").putExtra("maxDp", "1.2")
				.putExtra("realMinDp", "1.0").putExtra("realDpUnit", "m");
		shadowOf(pipe).receiveResult(gis.intent, Activity.RESULT_OK, picked);
		edit(pipe, R.id.supplyListOdiameter, "300");
		edit(pipe, R.id.supplyListAddress, "臺灣大道三段99號前");
		click(pipe, R.id.supplyListMeasureType);
		LoginForTest.pickInPopup("透地雷達");
		click(pipe, R.id.folderCamera);
		LoginForTest.takePhoto(pipe);
		// The no-data view hides once the taken photo is listed, which marks the photo as stored.
		LoginForTest.waitFor(() -> pipe.findViewById(R.id.folderListNoData).getVisibility() == View.GONE);
		click(pipe, R.id.folderBack);
		assertTrue(pipe.isFinishing());

		// Called by hand, because the folder screen refreshes its counts in onResume after the
		// pipe screen finishes.
		folders.onResume();
		LoginForTest.waitFor(() -> !busy());
		assertEquals("1", text(folders, R.id.folderPipeProblemNum));
		click(folders, R.id.pictureSend);
		LoginForTest.alert("傳送成功");
		Map<String, String> p = server.received("uploadPicture2").get(0).params;
		assertEquals("28", p.get("PHOTOTYPE"));
		assertEquals("WP-0601", p.get("UNITID"));
		assertEquals("自來水", p.get("UNKIND"));
		assertEquals("DIP", p.get("MATAL"));
		assertEquals("1.2", p.get("MAXDEP"));
		assertEquals("1.0", p.get("ACTMINDEP"));
		assertEquals("300", p.get("odiameter"));
		// Picking 透地雷達 in the popup is sent as measureTypeNo "1".
		assertEquals("1", p.get("measureTypeNo"));
		assertEquals("臺灣大道三段99號前", p.get("address"));
		assertTrue(GlobalVar.getRecords().isEmpty());
	}

	@Test
	public void mapPickerReturnsTheDraggedPoint() {
		// The current position is where the map puts its first marker; the longitude check below
		// compares against 120.6469.
		GlobalVar.getInstance().setLatNow("24.161800");
		GlobalVar.getInstance().setLngNow("120.646900");
		FolderListDetailMapActivity map = Robolectric.buildActivity(FolderListDetailMapActivity.class).setup().get();
		GoogleMap g = LoginForTest.map(map.getSupportFragmentManager().findFragmentById(R.id.supplyPipeMap));
		LoginForTest.waitFor(() -> !g.getMarkers().isEmpty());
		Marker marker = g.getMarkers().get(0);
		assertEquals(120.6469, marker.getPosition().longitude, 1e-6);
		// The drag goes through the map from LoginForTest; confirming returns the new point as the
		// strings "24.17" and "120.65".
		g.dragMarker(marker, new LatLng(24.17, 120.65));
		click(map, R.id.supplyMapConfirm);
		Intent result = shadowOf(map).getResultIntent();
		assertEquals("24.17", result.getStringExtra("lat"));
		assertEquals("120.65", result.getStringExtra("lng"));
	}

	@Test
	public void dispatchLocationPhotosNeedTheirSizesAndAreSentWithThemAlsoFromAnAddedLocation() throws Exception {
		SupplyPictureListActivity list = Robolectric.buildActivity(SupplyPictureListActivity.class).setup().get();
		// A dispatch number, whose screens show locations grouped under header rows.
		addCase(list, "U1130001");
		SupplyUnityDetailActivity unity = start(open(list, 0, 0));
		ListView rows = unity.findViewById(R.id.supplyUnityDisDetailList);
		// ＋新增地點 on the first group's row adds a location to that group
		rows.getChildAt(1).findViewById(R.id.supplyUnityAdd).performClick();
		AlertDialog add = dialog();
		((TextView) add.findViewById(R.id.itemLoc)).setText("臺灣大道三段101號前");
		positive(add);
		View loc = rows.getChildAt(1), added = rows.getChildAt(2);
		takePhoto(unity, loc);
		takePhoto(unity, added);
		int[] sizes = { R.id.supplyUnityLong, R.id.supplyUnityWidth, R.id.supplyUnityHeight, R.id.supplyUnityArea };
		// The added row gets 2, 3, 4, 5 for long, width, height and area; its height 4 comes back
		// as DEEP "4".
		for (int i = 0; i < sizes.length; i++)
			edit(added, sizes[i], String.valueOf(i + 2));

		// A row that has a photo but an empty size field makes the send refuse with the message
		// below.
		edit(loc, R.id.supplyUnityHeight, "");
		click(unity, R.id.supplyUnitySend);
		assertEquals("有現場照片的資料欄位皆需填值", shadowOf(dialog()).getMessage().toString());
		edit(loc, R.id.supplyUnityHeight, "1.3");
		click(unity, R.id.supplyUnitySend);
		LoginForTest.alert("傳送成功");
		Map<String, String> p = server.received("uploadPicture2").get(0).params;
		assertEquals("01", p.get("PHOTOTYPE"));
		assertEquals("A113030101", p.get("APPNO"));
		assertEquals("A113030101-1", p.get("APP_ID"));
		// LENGTH "12" is the stored size of the existing location; the added location is sent with
		// an empty LNUM.
		assertEquals("12", p.get("LENGTH"));
		assertEquals("1.3", p.get("DEEP"));
		assertEquals("D1130001", p.get("DISPATCH_NO"));
		p = server.received("uploadPicture2").get(1).params;
		assertEquals("A113030101", p.get("APPNO"));
		assertEquals("臺灣大道三段101號前", p.get("APP_LOCATION"));
		assertEquals("", p.get("LNUM"));
		assertEquals("4", p.get("DEEP"));
		assertTrue(GlobalVar.getRecords().isEmpty());
	}

	@Test
	public void videoIsUploadedAndOneDeleted() throws Exception {
		SupplyPictureListActivity list = Robolectric.buildActivity(SupplyPictureListActivity.class).setup().get();
		addCase(list, "1130302");
		// Each file is uploaded by reopening the video screen from the list, as a user would.
		for (String name : new String[] { "a.mp4", "b.mp4" }) {
			SupplyVideoUploadActivity video = start(open(list, 0, 1));
			LoginForTest.waitFor(() -> !busy());
			click(video, R.id.supplyListMeasureType);
			LoginForTest.pickInPopup("逢甲路20號前");
			click(video, R.id.ezekVideoBrowse);
			IntentForResult pick = shadowOf(video).getNextStartedActivityForResult();
			// A small file is written to the cache dir and returned as the picked video's Uri.
			File file = new File(video.getCacheDir(), name);
			Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
			shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertEquals(name, text(video, R.id.ezekVideoName));
			click(video, R.id.ezekActivitySend);
			LoginForTest.alert("傳送成功");
		}
		SupplyVideoUploadActivity video = start(open(list, 0, 1));
		androidx.recyclerview.widget.RecyclerView rv = video.findViewById(R.id.my_recycler_view);
		LoginForTest.waitFor(() -> rv.getAdapter() != null);
		settle();
		// After two uploads the reopened screen lists both videos.
		assertEquals(2, rv.getAdapter().getItemCount());
		rv.getChildAt(0).findViewById(R.id.videoDelCB).performClick();
		click(video, R.id.ezekActivitySend);
		LoginForTest.alert("傳送成功");
		// Requests 0 and 1 were the uploads; the third carries the ticked row as DEL_VIDEO "V1"
		// and no VIDEO file.
		TccgraServer.Received del = server.received("uploadVideo").get(2);
		assertEquals("V1", del.params.get("DEL_VIDEO"));
		assertEquals(null, del.files.get("VIDEO"));
	}

	// ---- helpers ----

	private void addCase(SupplyPictureListActivity list, String digno) {
		click(list, R.id.supplyPictureListAdd);
		AlertDialog add = dialog();
		((TextView) add.findViewById(R.id.dialogAdmitNum)).setText(digno);
		// The count from before the tap lets the wait tell the new lookup from earlier ones; it
		// also waits for the progress dialog to close.
		int before = server.received("getPictureCaseInfo2").size();
		positive(add);
		LoginForTest.waitFor(() -> server.received("getPictureCaseInfo2").size() > before && !busy());
	}

	/** Taps a row of the case list and picks 照片拍攝 (0) or 影片上傳 (1): the screen it opens. */
	private Intent open(SupplyPictureListActivity list, int position, int choice) {
		// Lays out the list first, so getChildAt returns the row to tap.
		settle();
		row(list, position).findViewById(R.id.swipelist_frontview).performClick();
		// The choice dialog's item 0 is 照片拍攝 and item 1 is 影片上傳; confirming it starts the chosen
		// screen.
		shadowOf(dialog()).clickOnItem(choice);
		positive(dialog());
		return shadowOf(list).getNextStartedActivity();
	}

	/** Adds the case, opens its folders and picks its first route once the list has loaded. */
	private SupplyFolderActivity openFolders(String digno) {
		SupplyPictureListActivity list = Robolectric.buildActivity(SupplyPictureListActivity.class).setup().get();
		addCase(list, digno);
		SupplyFolderActivity folders = start(open(list, 0, 0));
		// The folder screen is ready once its getUploadVideoList request is recorded and no
		// progress dialog is showing.
		LoginForTest.waitFor(() -> !server.received("getUploadVideoList").isEmpty() && !busy());
		click(folders, R.id.supplyListMeasureType);
		LoginForTest.pickInPopup("臺灣大道三段99號前");
		// A location fix is set before photos are taken, so uploads from these folders carry
		// 24.1618, 121.0.
		LoginForTest.fix(24.1618, 121.0);
		return folders;
	}

	/** A location row's 明細, its first stage and one photo there. */
	private static void takePhoto(SupplyUnityDetailActivity unity, View row) throws Exception {
		// Opens the row's stage screen, then its first stage folder, and takes one photo there.
		SupplyUnityFolderActivity stages = start(next(row.findViewById(R.id.supplyUnityPic), unity));
		UnityFolderDetailActivity stage = start(next(stages, R.id.folder1));
		LoginForTest.fix(24.1618, 121.0);
		click(stage, R.id.folderCamera);
		LoginForTest.takePhoto(stage);
		LoginForTest.waitFor(() -> ((ListView) stage.findViewById(R.id.folderList)).getCount() == 1);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Intent intent) {
		try {
			// The class comes from the intent's component, so the caller's declared type must
			// match the screen started, or the assignment throws ClassCastException.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// A missing class fails the test as an assertion instead of a checked exception.
			throw new AssertionError(e);
		}
	}

	private static Intent next(Activity act, int id) {
		return next(act.findViewById(id), act);
	}

	private static Intent next(View view, Activity act) {
		// Clicks, lets the looper run, then takes the next intent the activity started; it returns
		// null if none was started.
		view.performClick();
		settle();
		return shadowOf(act).getNextStartedActivity();
	}

	private static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		settle();
	}

	/** Runs what is due on the main looper, layout passes included. */
	private static void settle() {
		// Advances the main looper clock by 100 ms, so delayed posts run as well as tasks already
		// due.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private static void edit(Object in, int id, String value) {
		// Accepts an Activity or a list row; the view found must be a ClearableEditText, or the
		// cast fails.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		((ezek.ui.ClearableEditText) v).getEditText().setText(value);
	}

	private static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static View row(SupplyPictureListActivity list, int position) {
		return ((ListView) list.findViewById(R.id.supplyPictureList)).getChildAt(position);
	}

	private static void positive(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static AlertDialog dialog() {
		// The latest AlertDialog made, which can be null or already dismissed.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A progress dialog is up: a ThreadWork job hasn't come back yet. */
	private static boolean busy() {
		// True only while the latest dialog is a showing ProgressDialog.
		return dialog() instanceof ProgressDialog && dialog().isShowing();
	}

	private int count(String folder) {
		// Counts the entries of one folder in the first record; 0 when there are no records or the
		// folder has no list yet.
		Object list = GlobalVar.getRecords().isEmpty() ? null : GlobalVar.getRecords().get(0).get(folder);
		return list == null ? 0 : ((List<?>) list).size();
	}

	@Test
	public void dispatchVideoListShowsTheLocationsOfEachGroup() {
		SupplyPictureListActivity list = Robolectric.buildActivity(SupplyPictureListActivity.class).setup().get();
		addCase(list, "U1130001");
		SupplyUnityVideoListActivity video = start(open(list, 0, 1));
		ListView rows = video.findViewById(R.id.supplyUnityDisDetailList);
		settle();
		// two groups, one location each: header, location, header, location
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals("(1)臺灣大道三段99號前", text(rows.getChildAt(1), R.id.supplyUnityDigLoc));
		// The location's stored length is shown in its ClearableEditText.
		assertEquals("12", ((ezek.ui.ClearableEditText) rows.getChildAt(1).findViewById(R.id.supplyUnityLong)).getText().toString());
	}

	@Test
	public void aPhotoTakenWhileTheStageScreenWasRecreatedIsKept() throws Exception {
		SupplyPictureListActivity list = Robolectric.buildActivity(SupplyPictureListActivity.class).setup().get();
		addCase(list, "U1130001");
		SupplyUnityDetailActivity unity = start(open(list, 0, 0));
		ListView rows = unity.findViewById(R.id.supplyUnityDisDetailList);
		SupplyUnityFolderActivity stages = start(next(rows.getChildAt(1).findViewById(R.id.supplyUnityPic), unity));
		org.robolectric.android.controller.ActivityController<UnityFolderDetailActivity> c =
				Robolectric.buildActivity(UnityFolderDetailActivity.class, next(stages, R.id.folder1)).setup();
		LoginForTest.fix(24.1618, 121.0);
		click(c.get(), R.id.folderCamera);
		Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// The camera chooser wraps the capture intent; its EXTRA_OUTPUT is the Uri the photo must
		// be written to.
		Uri out = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The screen is recreated between starting the camera and getting its result, and the
		// photo must still be listed afterwards.
		c.recreate();
		UnityFolderDetailActivity stage = c.get();
		try (java.io.OutputStream os = stage.getContentResolver().openOutputStream(out)) {
			// An 80×60 JPEG written to the output Uri plays the part of the camera's file; the
			// result comes back with null data.
			android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(stage).receiveResult(chooser, Activity.RESULT_OK, null);
		LoginForTest.waitFor(() -> ((ListView) stage.findViewById(R.id.folderList)).getCount() == 1);
	}

	@Test
	public void reopenedPipeProblemEntryKeepsItsMeasureType() throws Exception {
		SupplyFolderActivity folders = openFolders("1130301");
		FolderListDetailActivity pipe = start(next(folders, R.id.folderPipeProblem));
		click(pipe, R.id.supplyListPipeID);
		positive(dialog());
		IntentForResult gis = shadowOf(pipe).getNextStartedActivityForResult();
		shadowOf(pipe).receiveResult(gis.intent, Activity.RESULT_OK, new Intent().putExtra("objectid", "WP-0601"));
		click(pipe, R.id.supplyListMeasureType);
		LoginForTest.pickInPopup("透地雷達");
		click(pipe, R.id.folderCamera);
		LoginForTest.takePhoto(pipe);
		LoginForTest.waitFor(() -> pipe.findViewById(R.id.folderListNoData).getVisibility() == View.GONE);
		click(pipe, R.id.folderBack);
		// opened again and left without picking the measure type anew
		FolderListDetailActivity again = start(next(folders, R.id.folderPipeProblem));
		LoginForTest.waitFor(() -> !busy());
		// The reopened entry shows the measure type chosen before, without picking it again.
		assertEquals("透地雷達", text(again, R.id.supplyListMeasureType));
		click(again, R.id.folderBack);
		folders.onResume();
		LoginForTest.waitFor(() -> !busy());
		click(folders, R.id.pictureSend);
		LoginForTest.alert("傳送成功");
		// The kept choice is still sent as measureTypeNo "1".
		assertEquals("1", server.received("uploadPicture2").get(0).params.get("measureTypeNo"));
	}
}
