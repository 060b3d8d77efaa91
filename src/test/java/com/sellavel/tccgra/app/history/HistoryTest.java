/*
 * Tests the history search flow against a local TccgraServer: the search form, the case list it
 * launches, a case's stage timeline, a stage's document or photo detail, and a full-screen photo.
 * Each screen is started from the Intent the previous one tried to start, read through next. Every
 * controller is recorded so stop can tear them down in reverse order before the server stops.
 * timeline first uploads two photos over HTTP so the photo stage has content, then goes through
 * search, the list and a row click.
 */
package com.sellavel.tccgra.app.history;

import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;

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

import ezek.net.HttpPostUtil;
import ezek.ui.ClearableEditText;
import tccgra.server.TccgraServer;

/** 歷史資料查詢: the search form, the case list, a case's timeline, a stage's files, a photo. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private TccgraServer server;
	/**
	 * Controllers are kept in start order, and stop destroys them last-first, so a screen goes
	 * down before the one that launched it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private HistoryProjectActivity cases;

	@Before
	public void start() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
	}

	@After
	public void stop() {
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
		server.stop();
	}

	/**
	 * Builds the activity and runs it through setup, keeping its controller for teardown; an empty
	 * Intent works for screens that need no extras.
	 */
	private <T extends Activity> T open(Class<T> c, Intent intent) {
		ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
		opened.add(a);
		return a.get();
	}

	/**
	 * Returns null when the activity started nothing, which searchWithoutYearMonthIsRefused uses
	 * to show that the form did not advance.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The form filled with a year/month (when given) and a digno, then 查詢. */
	private HistorySearchActivity search(int year, int month, String digno) {
		HistorySearchActivity form = open(HistorySearchActivity.class, new Intent());
		((ClearableEditText) form.findViewById(R.id.constructSearchDigno)).getEditText().setText(digno);
		// With a year of 0 or less the date picker is skipped, leaving year and month unset. The
		// month is zero-based as in DatePickerDialog, so (2024, 1) is February 2024, and the
		// server receives it as "11302": 2024 - 1911 = 113, then month 02.
		if (year > 0) {
			form.findViewById(R.id.constructSearchYear).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(year, month, 1);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs any work the picker's positive button posted before 查詢 is pressed.
			shadowOf(Looper.getMainLooper()).idle();
		}
		form.findViewById(R.id.searchConfirm).performClick();
		return form;
	}

	/** The case list of February 113 for digno 11302, once the server has answered. */
	private ListView caseList() {
		// The form's next started Intent opens the case list; cases is kept so timeline can read
		// what a row click starts.
		cases = open(HistoryProjectActivity.class, next(search(2024, 1, "11302")));
		ListView rows = cases.findViewById(R.id.projectList);
		// The list fills after the server answers, so the test waits for both the
		// getHistoryApplydataList request and a non-empty adapter instead of reading an empty
		// list.
		waitFor(() -> !server.received("getHistoryApplydataList").isEmpty() && rows.getAdapter() != null
				&& rows.getAdapter().getCount() > 0);
		return rows;
	}

	/** The timeline of case 1130201, after the app sent two construction photos of it. */
	private HistoryConstructReportActivity timeline() throws Exception {
		for (int i = 1; i <= 2; i++) {
			// Each photo is posted directly over HTTP with PHOTOTYPE "01" or "02" and picCount 1
			// or 2; the second one's type and capture time show up later as "類別 02 拍攝 1130211".
			HttpPostUtil conn = new HttpPostUtil("http://127.0.0.1:18080/tccgraAppWebServices/uploadPicture2.aspx");
			conn.addTextParameter("PHOTOTYPE", "0" + i);
			conn.addFileParameter("BYTES", LoginForTest.jpeg(64, 48));
			conn.addTextParameter("DIGNO", "1130201");
			conn.addTextParameter("APPNO", "A113020101");
			conn.addTextParameter("CAPTURETIME", "1130211");
			conn.addTextParameter("picCount", String.valueOf(i));
			conn.send();
		}
		ListView rows = caseList();
		// Clicking row 0, case 1130201, makes the list start the timeline screen, which is then
		// opened from that Intent.
		rows.performItemClick(null, 0, 0);
		return open(HistoryConstructReportActivity.class, next(cases));
	}

	/** Taps the attachment or photo icon of timeline row pos and opens the detail it asks for. */
	private HistoryConstructReportDetailActivity detail(HistoryConstructReportActivity t, int pos, int icon) {
		ListView rows = t.findViewById(R.id.historyStatusList);
		// The icon is clicked on a row view built fresh from the adapter rather than one attached
		// to the list, so its click listener alone must start the detail screen.
		rows.getAdapter().getView(pos, null, rows).findViewById(icon).performClick();
		return open(HistoryConstructReportDetailActivity.class, next(t));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchWithoutYearMonthIsRefused() {
		HistorySearchActivity form = search(0, 0, "1130201");
		// With no year and month, the form shows an alert titled 資料驗證錯誤, starts no screen and
		// stays open.
		assertEquals("資料驗證錯誤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(next(form));
		assertFalse(form.isFinishing());
	}

	@Test
	public void searchListsTheServersCases() {
		ListView rows = caseList();
		// The first request shows what the form sent: yearMonth from the picker and unitId W04,
		// although the form has no field for the unit.
		Map<String, String> asked = server.received("getHistoryApplydataList").get(0).params;
		assertEquals("11302", asked.get("yearMonth"));
		assertEquals("W04", asked.get("unitId"));
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("1130201", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("cardNum"));
		assertEquals("中山路用戶接管工程", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("name"));
	}

	@Test
	public void aCaseOpensItsTimeline() throws Exception {
		HistoryConstructReportActivity t = timeline();
		assertEquals("1130201", ((TextView) t.findViewById(R.id.constructAddmitNumber)).getText().toString());
		assertEquals("建國路給水管修復工程", ((TextView) t.findViewById(R.id.constructWorkName)).getText().toString());
		assertEquals("22:00 ~ 06:00", ((TextView) t.findViewById(R.id.constructDigTime)).getText().toString());
		// Stage 1: application, its result line, the documents, a closing line; stage 2 likewise; stage 3 the
		// photos the app sent; stage 4 the completion filing; stages 5 and 6 not reached.
		ListView rows = t.findViewById(R.id.historyStatusList);
		// Row indexes used here and in the detail tests: 0 is the application, 1 its result line,
		// 2 its documents, 7 the uploaded photos, and 9 and 11 the rows drawn with the stage-4 and
		// stage-5 icons.
		assertEquals(15, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows), result = rows.getAdapter().getView(1, null, rows);
		assertEquals("申請案件", text(first, R.id.historyBarTitle));
		assertEquals("已受理", text(result, R.id.historyBarDetail2));
		// The result row hides its first detail line and shows only the status text.
		assertEquals(View.GONE, result.findViewById(R.id.historyBarDetail1Layout).getVisibility());
		assertEquals("施工照片", text(rows.getAdapter().getView(7, null, rows), R.id.historyBarTitle));
		// Pairs each expected icon with a row: row 0 stage1_pass, row 9 stage4_on, row 11
		// stage5_off; each icon is compared by the resource id it was created from.
		int[] stages = { R.drawable.stage1_pass, R.drawable.stage4_on, R.drawable.stage5_off };
		int[] at = { 0, 9, 11 };
		for (int i = 0; i < 3; i++) {
			ImageView img = rows.getAdapter().getView(at[i], null, rows).findViewById(R.id.statusImg1);
			assertEquals(stages[i], shadowOf(img.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void aStagesDetailListsItsPicturesAndAttachments() throws Exception {
		HistoryConstructReportActivity t = timeline();
		// Row 2's attachment icon opens the application documents, two files; clicking the second
		// starts ACTION_VIEW on its file URL on the server.
		HistoryConstructReportDetailActivity docs = detail(t, 2, R.id.historyAtt);
		assertEquals("申請書件", ((TextView) docs.findViewById(R.id.constructApplyStatus)).getText().toString());
		assertEquals("附件", ((TextView) docs.findViewById(R.id.constructApplyStatusTitle)).getText().toString());
		ListView files = docs.findViewById(R.id.attachmentListView);
		assertEquals(2, files.getAdapter().getCount());
		View plan = files.getAdapter().getView(1, null, files);
		assertEquals("交通維持計畫書", text(plan, R.id.attachmentListMemo));
		plan.performClick();
		Intent view = next(docs);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18080/files/A113020101-traffic.pdf", view.getDataString());

		// Row 7's detail icon opens the two photos the test uploaded, and the second row describes
		// the 02 photo.
		HistoryConstructReportDetailActivity photos = detail(t, 7, R.id.historyDetail);
		assertEquals("照片", ((TextView) photos.findViewById(R.id.constructApplyStatusTitle)).getText().toString());
		ListView shots = photos.findViewById(R.id.attachmentListView);
		assertEquals(2, shots.getAdapter().getCount());
		assertEquals("類別 02 拍攝 1130211", text(shots.getAdapter().getView(1, null, shots), R.id.pictureListMemo));
	}

	@Test
	public void aPictureOpensFullScreen() throws Exception {
		HistoryConstructReportDetailActivity photos = detail(timeline(), 7, R.id.historyDetail);
		ListView shots = photos.findViewById(R.id.attachmentListView);
		shots.getAdapter().getView(1, null, shots).performClick();
		Intent asked = next(photos);
		// picPos is the clicked row's index, so the full-screen screen opens at that photo.
		assertEquals(1, asked.getIntExtra("picPos", -1));
		HistoryConstructReportDetailPictureActivity pic = open(HistoryConstructReportDetailPictureActivity.class, asked);
		ImageView image = pic.findViewById(R.id.historyReportImage);
		// The picture is set asynchronously, so the test waits for the MATRIX scale type before it
		// reads the drawable; width 64 matches the uploaded 64x48 JPEG.
		waitFor(() -> image.getScaleType() == ImageView.ScaleType.MATRIX);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}
}
