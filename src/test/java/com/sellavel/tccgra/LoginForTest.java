package com.sellavel.tccgra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.pubVar.GlobalFunction;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** For screen tests: log in as MainActivity's login does it, and what the phone and its user do around a screen. */
public final class LoginForTest {

	private LoginForTest() {
	}

	/** The login answer of verifyLogin2 on R.string.IPgis. */
	public static JSONObject verifyLogin(String account, String password) throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.IPgis)
				+ "/tccgraAppWebServices/verifyLogin2.aspx?userId=" + URLEncoder.encode(account, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8");
		return JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
	}

	/**
	 * verifyLogin2, then what MainActivity does with a "1" answer. Also forgets what earlier tests left in the
	 * process: the storage roots that androidx FileProvider caches (each test has its own storage), the
	 * screens still registered on the app's bus (each test has its own screens) and the position (no fix yet).
	 */
	public static JSONObject login(String account, String password) throws Exception {
		forgetFileProviderRoots();
		((Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType")).clear();
		Context ctx = RuntimeEnvironment.getApplication();
		JSONObject json = verifyLogin(account, password);
		if (!"1".equals(json.getString("result")))
			throw new IllegalStateException("login refused: " + account);
		GlobalVar.setBaseData(json.toString());
		GlobalFunction.iniBaseData(json);
		ctx.getSharedPreferences("Preference", 0).edit().putString("userId_preference", account)
				.putString("password_preference", password).commit();
		GlobalVar.getInstance().setUrlCamera(json.getString("url_camera"));
		GlobalVar.getInstance().setLatNow("");
		GlobalVar.getInstance().setLngNow("");
		return json;
	}

	/** For tests that log in through MainActivity itself. */
	public static void forgetFileProviderRoots() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/** The run-time permissions the app asks for, granted. */
	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
	}

	/** A GPS fix at lat/lon now, then a second on the main looper (the screens look for a fix each second). */
	public static void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The phone's geocoder (@Config(shadows = LoginForTest.PlaceGeocoder.class)): a position's address names it. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.TAIWAN);
			a.setAddressLine(0, String.format(Locale.ROOT, "台中市(%.2f,%.2f)", lat, lng));
			return Collections.singletonList(a);
		}
	}

	/** A w×h JPEG. */
	public static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** n photos kept on the phone as the screens keep them, each a 40×30 JPEG in the cache. */
	public static List<HashMap<String, Object>> photos(int n) throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		Files.write(jpg.toPath(), jpeg(40, 30));
		List<HashMap<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			HashMap<String, Object> photo = new HashMap<>();
			photo.put("index", String.valueOf(i));
			photo.put("Img", jpg.getPath());
			photo.put("Time", "113/05/01 10:00");
			photo.put("LatLng", "24.138500,120.684000");
			photo.put("Memo", "照片" + i);
			photo.put("ADD_NUM", "1");
			list.add(photo);
		}
		return list;
	}

	/** The camera the screen last asked for: a JPEG where its EXTRA_OUTPUT uri points, then RESULT_OK. */
	public static void takePhoto(Activity act) throws Exception {
		Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
		Uri out = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = act.getContentResolver().openOutputStream(out)) {
			os.write(jpeg(80, 60));
		}
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert titled title, once it shows. */
	public static AlertDialog alert(String title) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the row showing text in the popup (QuickAction) last shown. */
	public static void pickInPopup(String text) {
		assertTrue("no popup row " + text, click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/** The map a SupportMapFragment hands out. */
	public static GoogleMap map(Fragment fragment) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** Idles the main looper until cond holds (background ThreadWork jobs run on real threads). */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 15 s");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The permit numbers ("cardNum") of the rows a project list (R.id.projectList) shows. */
	public static List<String> cardNumbers(Activity a) {
		android.widget.ListView list = a.findViewById(R.id.projectList);
		List<String> digno = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			digno.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("cardNum").toString());
		return digno;
	}
}
