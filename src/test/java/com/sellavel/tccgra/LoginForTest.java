package com.sellavel.tccgra;

import java.net.URLEncoder;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.pubVar.GlobalFunction;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;

import static org.robolectric.Shadows.shadowOf;

/** For screen tests: log in as MainActivity's login does it, and wait for ThreadWork jobs. */
public final class LoginForTest {

	private LoginForTest() {
	}

	/**
	 * verifyLogin2 on R.string.IPgis, then what MainActivity does with a "1" answer. Also forgets what earlier
	 * tests left in the process: the storage roots that androidx FileProvider caches (each test has its own
	 * storage), the screens still registered on the app's bus (each test has its own screens) and the
	 * position (no fix yet).
	 */
	public static JSONObject login(String account, String password) throws Exception {
		forgetFileProviderRoots();
		((Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType")).clear();
		Context ctx = RuntimeEnvironment.getApplication();
		String url = ctx.getString(R.string.IPgis) + "/tccgraAppWebServices/verifyLogin2.aspx?userId="
				+ URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		JSONObject json = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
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
}
