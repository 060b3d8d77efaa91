package com.sellavel.tccgra.app.emergency;

import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ezek.tool.ShareTool;
import tccgra.server.TccgraServer;

/** 搶修案件申請 against the replacement server, the phone's fix and geocoder set by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmergencyCaseActivityTest.PlaceGeocoder.class)
public class EmergencyCaseActivityTest {

	/** The phone's geocoder: every position lies at ADDRESS. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.TAIWAN);
			a.setAddressLine(0, ADDRESS);
			return Collections.singletonList(a);
		}
	}

	private static final String ADDRESS = "台中市西屯區逢甲路20號";
	private TccgraServer server;
	private ActivityController<EmergencyCaseActivity> controller;
	private EmergencyCaseActivity act;

	@Before
	public void logIn() throws Exception {
		server = TccgraServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		LoginForTest.login("water", "water3");
		RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0).edit()
				.putString("emergencyPersonPhone", "04-2222").putString("emergencyPersonFax", "04-3333").commit();
		controller = Robolectric.buildActivity(EmergencyCaseActivity.class).setup();
		act = controller.get();
		ShareTool.hasPermission(act, "102");	// as the main menu does: ShareTool keeps the context
	}

	@After
	public void stop() {
		server.stop();
		controller.pause().stop().destroy();
	}

	/** Waits until the progress dialog of the last job has closed. */
	private static void settle() {
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private String text(int id) {
		View v = act.findViewById(id);
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.clearable_edit))).getText().toString();
	}

	private EditText edit(int id) {
		return act.findViewById(id).findViewById(R.id.clearable_edit);
	}

	/** Opens the picker under the view and taps the item shown as item (if any); the items shown. */
	private List<String> pick(View anchor, String item) {
		anchor.performClick();
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(1)).getChildAt(0);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			items.add(((TextView) rows.getChildAt(i)).getText().toString());
		if (items.contains(item))
			rows.getChildAt(items.indexOf(item)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Everything but the photos, with the location from the fix turned into an address. */
	private void fillForm() throws Exception {
		fix(24.25, 120.625);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// the screen looks for a fix each second
		waitFor(() -> text(R.id.emergencyLocation).equals(ADDRESS));
		pick(act.findViewById(R.id.emergencyContractor_C), "中興水電工程行");
		pick(edit(R.id.emergencyDist), "西屯區");
		settle();
		pick(edit(R.id.emergencyRoadID), "逢甲路");
		pick(act.findViewById(R.id.emergencyReason), "管線阻塞");
		for (int id : new int[] { R.id.emergencyWorkStart, R.id.emergencyWorkEnd }) {
			act.findViewById(id).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		}
		act.findViewById(R.id.emergencyDayNight).performClick();
		edit(R.id.emergencyCivil).setText("1130001");
		edit(R.id.emergencyDigL).setText("2.5");
		edit(R.id.emergencyDigW).setText("1.2");
		edit(R.id.emergencyDigD).setText("1");
	}

	/** Takes n photos on the photo screen, deletes the row at delete (-1: none) and goes back. */
	private void photos(int n, int delete) throws Exception {
		act.findViewById(R.id.emergencyImgDetail).performClick();
		ActivityController<EmergencyCaseImgActivity> ctl = Robolectric.buildActivity(EmergencyCaseImgActivity.class,
				shadowOf(act).getNextStartedActivity()).setup();
		EmergencyCaseImgActivity img = ctl.get();
		for (int i = 0; i < n; i++) {
			img.findViewById(R.id.emergencyCaseImgDetailCamera).performClick();
			Intent chooser = shadowOf(img).getNextStartedActivityForResult().intent;
			Uri out = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// the camera writes where the FileProvider uri (path "external" = external storage) points
			File file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external".length()));
			try (OutputStream os = new FileOutputStream(file)) {
				Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			shadowOf(img).receiveResult(chooser, Activity.RESULT_OK, null);
		}
		ListView list = img.findViewById(R.id.emergencyCaseImgDetailList);
		shadowOf(list).populateItems();
		if (delete >= 0)
			list.getChildAt(delete).findViewById(R.id.emergenctCaseImgListDelete).performClick();
		assertEquals(n - (delete >= 0 ? 1 : 0), list.getAdapter().getCount());
		img.findViewById(R.id.emergencyCaseImgBack).performClick();
		ctl.pause().stop().destroy();
		controller.pause().resume();
	}

	private void send(String title) {
		act.findViewById(R.id.emergencySend).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void fullCaseWithTwoPhotosIsReceivedWithItsFields() throws Exception {
		assertEquals("台灣自來水公司第四區管理處", text(R.id.emergencyApplyUnit));
		assertEquals("陳小華", text(R.id.emergencyPerson));
		assertEquals("04-2222", text(R.id.emergencyPersonPhone));
		fillForm();
		assertEquals("87654321", text(R.id.emergencyOverman));
		photos(3, 1);
		assertEquals("2張", text(R.id.emergencyImgDetail));
		edit(R.id.emergencyPersonPhone).setText("04-5555");
		send("申報單傳送成功");

		TccgraServer.Received r = server.received("uploadEmergency2").get(0);
		Map<String, String> p = r.params;
		Calendar c = Calendar.getInstance();
		String today = String.format("%03d%02d%02d", c.get(Calendar.YEAR) - 1911, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		assertEquals("1130001|W04|0600|0600003|" + ADDRESS + "|管線阻塞|" + today + "|" + today + "|1|2.5|1.2|1|陳小華|04-5555|04-3333|中興水電工程行|87654321|04-22015678|24.25000000|120.62500000",
				String.join("|", p.get("app_peonum"), p.get("unit_no"), p.get("app_area"), p.get("roadID"), p.get("app_route"),
						p.get("repair_reason"), p.get("prj_s_date"), p.get("prj_e_date"), p.get("work_time"), p.get("a_long"),
						p.get("a_wide"), p.get("a_depth"), p.get("sales_id"), p.get("phone_num"), p.get("tax_num"),
						p.get("vendor_boss"), p.get("company_id"), p.get("com_phone_num"), p.get("user_lat"), p.get("user_lng")));
		assertEquals("[PHOTO0, PHOTO1]", new TreeSet<>(r.files.keySet()).toString());
		assertEquals("04-5555", act.getSharedPreferences("Preference", 0).getString("emergencyPersonPhone", ""));
	}

	@Test
	public void caseWithNoPhotoIsRefused() throws Exception {
		fillForm();
		send("資料驗證錯誤");
		assertEquals(0, server.received("uploadEmergency2").size());
	}

	@Test
	public void failedSendIsKeptForLater() throws Exception {
		fillForm();
		photos(1, -1);
		server.stop();
		send("通報單傳送失敗");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GlobalVar.readUploadRecords(act);
		Map<?, ?> record = GlobalVar.getCompliteRecords().get(0);
		assertEquals("emergency|0600|1130001", record.get("records_type") + "|" + record.get("app_area") + "|" + record.get("from_1"));
		assertTrue(record.get("upPhoto_PHOTO0") instanceof byte[]);
	}

	@Test
	public void districtChoiceFillsTheRoadsFromGetRoadID() throws Exception {
		pick(edit(R.id.emergencyDist), "西屯區");
		settle();
		assertEquals("[臺灣大道三段, 惠中路一段, 逢甲路]", pick(edit(R.id.emergencyRoadID), "逢甲路").toString());
		pick(edit(R.id.emergencyDist), "中區");
		assertEquals("", text(R.id.emergencyRoadID));
		settle();
		assertEquals("[建國路, 中山路]", pick(edit(R.id.emergencyRoadID), "").toString());
	}
}
