/*
 * Fills and sends the EmergencyCaseActivity form under Robolectric, with Geocoder shadowed by
 * LoginForTest.PlaceGeocoder. Afterwards it checks the uploadEmergency2 request the server
 * recorded, or that none was sent. Phone and fax are seeded in prefs before launch, so the form
 * shows them prefilled. pick walks the latest popup window's views to list and tap items, and
 * settle waits out the progress dialog of a district's road lookup before the road picker opens.
 * photos drives the separate photo activity, then pauses and resumes the form so its resume code
 * runs again.
 */
package com.sellavel.tccgra.app.emergency;

import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;

import ezek.tool.ShareTool;
import tccgra.server.TccgraServer;

/** 搶修案件申請 against the replacement server, the phone's fix and geocoder set by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginForTest.PlaceGeocoder.class)
public class EmergencyCaseActivityTest {

	/**
	 * What the form shows for the fix that fillForm sets; it is compared with the location field
	 * and with the sent app_route.
	 */
	private static final String ADDRESS = "台中市(24.25,120.63)";
	private TccgraServer server;
	private ActivityController<EmergencyCaseActivity> controller;
	private EmergencyCaseActivity act;

	@Before
	public void logIn() throws Exception {
		server = TccgraServer.start();
		LoginForTest.grantPermissions();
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
		// Assumes the latest dialog is the progress dialog of the last job; it also passes once
		// any latest dialog is closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String text(Activity act, int id) {
		View v = act.findViewById(id);
		// A field is either a plain TextView or a wrapper whose inner clearable_edit view holds
		// the text; both are read the same way.
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.clearable_edit))).getText().toString();
	}

	private static EditText edit(Activity act, int id) {
		return act.findViewById(id).findViewById(R.id.clearable_edit);
	}

	/** Opens the picker under the view and taps the item shown as item (if any); the items shown. */
	private static List<String> pick(View anchor, String item) {
		anchor.performClick();
		// Assumes a fixed nesting: child 1 of the popup's content view holds a group with one
		// TextView per item. A change to that layout breaks this lookup.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(1)).getChildAt(0);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			items.add(((TextView) rows.getChildAt(i)).getText().toString());
		// An item not in the list, such as "", taps nothing and only reads the items.
		if (items.contains(item))
			rows.getChildAt(items.indexOf(item)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	/** Everything but the photos, with the location from the fix turned into an address (also for ReUploadActivityTest). */
	public static void fillForm(EmergencyCaseActivity act) {
		// The fix is turned into an address through the shadowed geocoder asynchronously, hence
		// the wait.
		LoginForTest.fix(24.25, 120.625);
		waitFor(() -> text(act, R.id.emergencyLocation).equals(ADDRESS));
		pick(act.findViewById(R.id.emergencyContractor_C), "中興水電工程行");
		pick(edit(act, R.id.emergencyDist), "西屯區");
		// Choosing a district starts a road lookup under a progress dialog, and the road picker is
		// empty until it ends.
		settle();
		pick(edit(act, R.id.emergencyRoadID), "逢甲路");
		pick(act.findViewById(R.id.emergencyReason), "管線阻塞");
		// Each picker is accepted with its preset date, today, which is what prj_s_date and
		// prj_e_date are later checked against.
		for (int id : new int[] { R.id.emergencyWorkStart, R.id.emergencyWorkEnd }) {
			act.findViewById(id).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		act.findViewById(R.id.emergencyDayNight).performClick();
		edit(act, R.id.emergencyCivil).setText("1130001");
		edit(act, R.id.emergencyDigL).setText("2.5");
		edit(act, R.id.emergencyDigW).setText("1.2");
		edit(act, R.id.emergencyDigD).setText("1");
	}

	/** Takes n photos on the photo screen, deletes the row at delete (-1: none) and goes back. */
	private void photos(int n, int delete) throws Exception {
		act.findViewById(R.id.emergencyImgDetail).performClick();
		ActivityController<EmergencyCaseImgActivity> ctl = Robolectric.buildActivity(EmergencyCaseImgActivity.class,
				shadowOf(act).getNextStartedActivity()).setup();
		EmergencyCaseImgActivity img = ctl.get();
		for (int i = 0; i < n; i++) {
			img.findViewById(R.id.emergencyCaseImgDetailCamera).performClick();
			LoginForTest.takePhoto(img);
		}
		ListView list = img.findViewById(R.id.emergencyCaseImgDetailList);
		// Creates the row views, so a row's delete button exists to click.
		shadowOf(list).populateItems();
		if (delete >= 0)
			list.getChildAt(delete).findViewById(R.id.emergenctCaseImgListDelete).performClick();
		// n photos, minus one when a row was deleted.
		assertEquals(n - (delete >= 0 ? 1 : 0), list.getAdapter().getCount());
		img.findViewById(R.id.emergencyCaseImgBack).performClick();
		ctl.pause().stop().destroy();
		// Pausing and resuming runs the form's resume path again, so it reflects what the photo
		// screen changed, such as the photo count.
		controller.pause().resume();
	}

	private void send(String title) {
		act.findViewById(R.id.emergencySend).performClick();
		LoginForTest.alert(title);
	}

	@Test
	public void fullCaseWithTwoPhotosIsReceivedWithItsFields() throws Exception {
		assertEquals("台灣自來水公司第四區管理處", text(act, R.id.emergencyApplyUnit));
		assertEquals("陳小華", text(act, R.id.emergencyPerson));
		assertEquals("04-2222", text(act, R.id.emergencyPersonPhone));
		fillForm(act);
		// Picking the contractor fills this field, and its value is sent as company_id.
		assertEquals("87654321", text(act, R.id.emergencyOverman));
		// Three photos with the second one deleted leave two, shown as 2張.
		photos(3, 1);
		assertEquals("2張", text(act, R.id.emergencyImgDetail));
		// Changed after filling, so the sent phone_num and the stored pref are shown to take the
		// typed value, not the seeded one.
		edit(act, R.id.emergencyPersonPhone).setText("04-5555");
		send("申報單傳送成功");

		TccgraServer.Received r = server.received("uploadEmergency2").get(0);
		Map<String, String> p = r.params;
		Calendar c = Calendar.getInstance();
		// Today in ROC form, with the year minus 1911 and a two-digit month and day; for example,
		// 2024-07-01 becomes 1130701.
		String today = String.format("%03d%02d%02d", c.get(Calendar.YEAR) - 1911, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		// The coordinates are sent with eight decimals, so 24.25 becomes 24.25000000.
		assertEquals("1130001|W04|0600|0600003|" + ADDRESS + "|管線阻塞|" + today + "|" + today + "|1|2.5|1.2|1|陳小華|04-5555|04-3333|中興水電工程行|87654321|04-22015678|24.25000000|120.62500000",
				String.join("|", p.get("app_peonum"), p.get("unit_no"), p.get("app_area"), p.get("roadID"), p.get("app_route"),
						p.get("repair_reason"), p.get("prj_s_date"), p.get("prj_e_date"), p.get("work_time"), p.get("a_long"),
						p.get("a_wide"), p.get("a_depth"), p.get("sales_id"), p.get("phone_num"), p.get("tax_num"),
						p.get("vendor_boss"), p.get("company_id"), p.get("com_phone_num"), p.get("user_lat"), p.get("user_lng")));
		// Sorted so the order of the file parts does not matter; the two photos left after the
		// deletion are named from 0.
		assertEquals("[PHOTO0, PHOTO1]", new TreeSet<>(r.files.keySet()).toString());
		assertEquals("04-5555", act.getSharedPreferences("Preference", 0).getString("emergencyPersonPhone", ""));
	}

	@Test
	public void caseWithNoPhotoIsRefused() throws Exception {
		fillForm(act);
		// Without photos the form is refused on the device, before any request is sent.
		send("資料驗證錯誤");
		assertEquals(0, server.received("uploadEmergency2").size());
	}

	@Test
	public void districtChoiceFillsTheRoadsFromGetRoadID() throws Exception {
		pick(edit(act, R.id.emergencyDist), "西屯區");
		settle();
		// The roads offered come from the server for the chosen district.
		assertEquals("[臺灣大道三段, 惠中路一段, 逢甲路]", pick(edit(act, R.id.emergencyRoadID), "逢甲路").toString());
		pick(edit(act, R.id.emergencyDist), "中區");
		// Changing the district clears the chosen road at once, before the new lookup ends.
		assertEquals("", text(act, R.id.emergencyRoadID));
		settle();
		// An empty item taps nothing and only lists the new district's roads.
		assertEquals("[建國路, 中山路]", pick(edit(act, R.id.emergencyRoadID), "").toString());
	}

	@Test
	public void otherWorkTimeNeedsItsMemoAlsoWithAnotherContractor() throws Exception {
		fillForm(act);
		pick(act.findViewById(R.id.emergencyContractor_C), "其他");
		edit(act, R.id.emergencyContractor_O).setText("大同工程行");
		edit(act, R.id.emergencyOverman).setText("12345678");
		edit(act, R.id.emergencyContractorPhone).setText("04-1234");
		// The "other" work time without its memo is refused, even with a photo and a complete
		// other contractor.
		act.findViewById(R.id.emergencyDayOther).performClick();
		photos(1, -1);
		send("預計施工時間錯誤");
		assertEquals(0, server.received("uploadEmergency2").size());
	}
}
