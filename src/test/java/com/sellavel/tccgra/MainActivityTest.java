/*
 * Drives MainActivity under Robolectric against a TccgraServer that is started fresh for each
 * test. The GlobalVar login fields are cleared first, so no test inherits another's session. Each
 * test either stores credentials in the "Preference" shared preferences before launch or types
 * them into the login dialog through fill. It then polls until the main screen's user name is
 * filled, and asserts on views, prefs, started intents, files or what the server recorded. Dialog
 * clicks go through click, which idles the main looper so posted work runs before the next
 * assertion.
 */
package com.sellavel.tccgra;

import static com.sellavel.tccgra.LoginForTest.alert;
import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.tccgra.app.constructinfo.ConstructTabActivity;
import com.sellavel.tccgra.complete.project.CompleteTabPrjActivity;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tccgra.server.TccgraServer;

/** The launcher against the replacement server: login, version update, logout, the menu's gates. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Stopped and restarted inside aMenuTapDoesNotWaitForTheUsageLog, so tearDown always stops
	 * whichever instance is current.
	 */
	private TccgraServer server;
	private MainActivity main;
	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences holds its change listeners only weakly; a lambda
	 * held in a local could be collected before logout's write fires it.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener stopAtExit;

	/** Thrown from a prefs listener, so that logout stops before its System.exit(0). */
	private static class LogoutStopped extends RuntimeException {
	}

	@Before
	public void setUp() throws Exception {
		server = TccgraServer.start();
		// Login state lives in the GlobalVar singleton, which outlives each activity, so it is
		// reset here before every test.
		GlobalVar.getInstance().setLogin(false);
		GlobalVar.getInstance().setUserName("");
		GlobalVar.getInstance().setUnitName("");
		// Mode 0 is MODE_PRIVATE; this is the same file the app reads remembered credentials from
		// and writes them to.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the app with remembered credentials (none when account is null). */
	private void start(String account, String password) {
		// With a null account nothing is written, so the app finds no stored credentials and shows
		// the login dialog.
		if (account != null)
			prefs.edit().putString("userId_preference", account).putString("password_preference", password).commit();
		// setup() runs create, start, resume and visible, so anything the app starts at launch,
		// such as a dialog or a request, has begun when this returns.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling runs what the click posted, such as the next dialog, before the caller looks for
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fill(AlertDialog login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		click(login, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void loginFillsMainScreen() throws Exception {
		start(null, null);
		fill(alert("身份驗證"), "checker", "check2");
		// The login completes asynchronously, so the test polls for the user name instead of
		// asserting at once.
		waitFor(() -> !text(R.id.mainUser).isEmpty());

		assertEquals("李美玲", text(R.id.mainUser));
		assertEquals("臺中市政府建設局", text(R.id.mainUnit));
		assertEquals("版本：120322", text(R.id.version));
		assertEquals("check2", prefs.getString("password_preference", ""));
		assertTrue(new File(main.getFilesDir(), "mainBaseData").exists());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void emptyFieldOrWrongPasswordShowTheErrorAndTheDialogAgain() {
		start(null, null);
		AlertDialog login = alert("身份驗證");
		// An empty password is refused on the device: an input-check error shows, and no
		// verifyLogin2 request ever reaches the server.
		fill(login, "checker", "");
		click(alert("資料輸入檢核錯誤"), AlertDialog.BUTTON_POSITIVE);
		// Closing the error brings back the same login dialog, not a new one.
		assertTrue(login.isShowing());
		assertTrue(server.received("verifyLogin2").isEmpty());

		// A wrong password does reach the server; after its error nothing of the session is set
		// and no password is stored.
		fill(login, "checker", "wrong");
		AlertDialog error = alert("身份驗證錯誤");
		assertEquals("[帳號]或[密碼]不正確", shadowOf(error).getMessage().toString());
		click(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(login.isShowing());
		assertFalse(GlobalVar.getInstance().isLogin());
		assertEquals("", text(R.id.mainUser));
		assertEquals("", prefs.getString("password_preference", ""));
	}

	@Test
	public void otherVersionOffersTheUpdateAndInstallsTheDownload() throws Exception {
		// A server version that differs from the app's own 120322 makes the app offer the update
		// dialog at launch.
		server.verAndroid = "120401";
		LoginForTest.forgetFileProviderRoots();
		start("water", "water3");
		click(alert("版本更新"), AlertDialog.BUTTON_POSITIVE);
		// The install intent is only started once the download ends, so the test polls for it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.sellavel.tccgra.provider", install.getData().getAuthority());
		// kept in the app's own folder, where no other app can swap it before the install
		assertEquals(null, new File(Environment.getExternalStorageDirectory(), "Download").list());
		String[] apks = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list();
		assertEquals(1, apks.length);
		assertTrue(apks[0].endsWith("tccgRA.apk"));
		// Reading through the content URI shows that the provider serves the downloaded file; that
		// file is a zip whose first entry holds the offered version.
		try (InputStream in = main.getContentResolver().openInputStream(install.getData());
				ZipInputStream zip = new ZipInputStream(in)) {
			assertEquals("version.txt", zip.getNextEntry().getName());
			assertEquals("120401", new String(zip.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void logoutClearsTheStoredPassword() {
		// Stored credentials log in without the dialog.
		start("water", "water3");
		waitFor(() -> !text(R.id.mainUser).isEmpty());
		main.findViewById(R.id.logout).performClick();
		AlertDialog confirm = alert("登出");
		// A commit applies the change before notifying listeners, so logout's first pref write
		// lands, and the throw then unwinds the click before System.exit is reached.
		stopAtExit = (p, key) -> {
			throw new LogoutStopped();
		};
		prefs.registerOnSharedPreferenceChangeListener(stopAtExit);
		try {
			click(confirm, AlertDialog.BUTTON_POSITIVE);
			fail("logout went on to System.exit");
		} catch (LogoutStopped expected) {
		}
		// Only the password is blanked; the account stays stored for the next login.
		assertEquals("", prefs.getString("password_preference", null));
		assertEquals("water", prefs.getString("userId_preference", null));
	}

	@Test
	public void aMenuTapDoesNotWaitForTheUsageLog() throws Exception {
		LoginForTest.grantPermissions();
		start("checker", "check2");
		waitFor(() -> !text(R.id.mainUser).isEmpty());
		server.stop();
		// Stopping the server frees its port so this bare socket can bind there; connections queue
		// in its backlog but nothing is ever read or answered.
		try (ServerSocket silent = new ServerSocket(TccgraServer.PORT)) {	// takes the log's connection, never answers
			long before = System.currentTimeMillis();
			main.findViewById(R.id.mainCompleteCheckItem).performClick();
			// A tap that waited on the silent socket would take far longer than five seconds, so
			// this bound shows the log is sent without blocking the tap.
			assertTrue(System.currentTimeMillis() - before < 5000);
		} finally {
			// A new server is started so tearDown has a running instance to stop.
			server = TccgraServer.start();
		}
	}

	@Test
	public void menuGatesByPriorityAndStartsTheChosenScreen() {
		LoginForTest.grantPermissions();
		start("checker", "check2");
		waitFor(() -> !text(R.id.mainUser).isEmpty());

		// checker lacks the right for this item: the app shows an error and starts no activity.
		main.findViewById(R.id.mainEmergencyCaseItem).performClick();
		assertEquals("你的帳號無使用此功能的權限", shadowOf(alert("身份驗證錯誤")).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.mainCompleteCheckItem).performClick();
		assertEquals(CompleteTabPrjActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.mainQueryImgItem).performClick();
		AlertDialog query = alert("道挖資訊查詢");
		ListView items = query.getListView();
		// The position is looked up in the string array rather than written as a number, so
		// reordering the array keeps the test valid.
		int road = Arrays.asList(main.getResources().getStringArray(R.array.queryProjectType)).indexOf("施工路況資訊");
		shadowOf(items).performItemClick(road);
		click(query, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ConstructTabActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Each screen opened from the menu sends one usage-log line; two were opened, and the
		// third comma-separated field of each line is compared in order.
		waitFor(() -> server.appLog.size() == 2);
		assertEquals(Arrays.asList("40", "63"), server.appLog.stream().map(l -> l.split(",")[2]).toList());
		assertTrue(server.appLog.get(0).startsWith("checker,"));
	}
}
