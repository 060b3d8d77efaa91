/*
 * Exercises the CCTV screens under Robolectric against a local TccgraServer: the camera list, the
 * player with its live and past periods, the station screen and the camera screen. Each test
 * starts the server, logs in, and registers a create listener so each MediaPlayer the screens
 * build lands in players in creation order. A test calls stream before opening a screen, which
 * both builds the stream URL and registers media info for it so the shadow player can prepare that
 * source. Surfaces are handed to TextureViews by hand, and waitPlaying polls until the player at a
 * given index reaches STARTED, then checks its data source.
 */
package com.sellavel.tccgra.cctv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;

import tccgra.server.TccgraServer;

/** The CCTV screens against the replacement camera server (url_camera of the login answer). */
@RunWith(RobolectricTestRunner.class)
public class CCTVTest {

	private TccgraServer server;
	/**
	 * Filled by the create listener in creation order, so index 0 is the first stream a screen
	 * plays and index 1 the next one, which pickingAPeriodPlaysThatPeriodsStream depends on.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void start() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		// The listener is static on ShadowMediaPlayer; setting it in setup lets every test index
		// players by the order the screens create them.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** A stream address of the server, made playable for the shadow MediaPlayer. */
	private String stream(String camera, String start) {
		// The tests pass "now" as the start time for the live stream and an ISO time for a past
		// period.
		String url = server.base + "/video/cctv.mp4?cameraid=" + camera + "&starttime=" + start;
		// MediaInfo of 60000 ms duration and 0 preparation delay; the shadow player looks up this
		// entry by data source, so it must be added before the screen sets the URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(60000, 0));
		return url;
	}

	private static String text(ListView lv, int row, int id) {
		// Builds a fresh row view from the adapter for the position and reads one TextView from
		// it, so no layout pass of the ListView is needed.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	private static ListView loaded(Activity a, int id) {
		ListView lv = a.findViewById(id);
		// The adapter is set once the server's answer arrives off the main thread, so this polls
		// until it is non-null.
		LoginForTest.waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	/** Robolectric draws no surface: hand the view's listener one, as the first draw would. */
	private static void surfaceAvailable(TextureView v) {
		// The 480x320 size and texture name 0 only satisfy the callback's signature.
		v.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 320);
	}

	private void waitPlaying(int player, String url) {
		// The size check comes first so get(player) is not called before that player has been
		// created.
		LoginForTest.waitFor(() -> players.size() > player && shadowOf(players.get(player)).getState() == State.STARTED);
		assertEquals(DataSource.toDataSource(url), shadowOf(players.get(player)).getDataSource());
	}

	/** The camera list as the query menu opens it; a tap on a row opens the player as the list starts it. */
	private CCTVMediaPlayerActivity openPlayer(int row) {
		CCTVListViewActivity list = Robolectric.buildActivity(CCTVListViewActivity.class).setup().get();
		// The row index picks the camera in the server's order, 0 for the first one.
		shadowOf(loaded(list, R.id.list_journal)).performItemClick(row);
		// The intent the list started is reused unchanged, so the player sees exactly the extras
		// the list put in.
		Intent i = shadowOf(list).getNextStartedActivity();
		CCTVMediaPlayerActivity player = Robolectric.buildActivity(CCTVMediaPlayerActivity.class, i).setup().get();
		// Waits for the period menu so every caller gets a player whose periods are already
		// loaded.
		loaded(player, R.id.cameraMenuLV);
		return player;
	}

	@Test
	public void listShowsTheServersCameras() {
		CCTVListViewActivity list = Robolectric.buildActivity(CCTVListViewActivity.class).setup().get();
		ListView lv = loaded(list, R.id.list_journal);
		// The server lists two cameras; row 0 is checked by name and row 1 by id.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("臺灣大道市政路口", text(lv, 0, R.id.cameraName));
		assertEquals("CAM02", text(lv, 1, R.id.cameraID));
	}

	@Test
	public void cameraOpensPlayerWithItsPeriodsAndLiveStream() {
		String live = stream("CAM01", "now");
		CCTVMediaPlayerActivity player = openPlayer(0);
		assertEquals("臺灣大道市政路口", ((TextView) player.findViewById(R.id.cctv_title)).getText().toString());
		ListView menu = player.findViewById(R.id.cameraMenuLV);
		// Three rows: the live entry first, then the camera's two past periods from row 1 on.
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("即時訊號", text(menu, 0, R.id.cameraName));
		assertEquals("2024-03-01T08:00:00.000", text(menu, 1, R.id.cameraName));
		// The player asked the server for the live stream of the camera picked in row 0.
		assertEquals("CAM01", server.received("GetRealtimeStream").get(0).params.get("cameraid"));
		// The surface is handed over before waiting, as a first draw would do on a device.
		surfaceAvailable(player.findViewById(R.id.mp4view));
		waitPlaying(0, live);
	}

	@Test
	public void positionOtherThanSuccessShowsItsText() {
		// Row 1 is the camera whose answer carries a status other than success; its text is shown
		// behind a fixed prefix.
		CCTVMediaPlayerActivity player = openPlayer(1);
		TextView error = player.findViewById(R.id.cctv_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("主機回應訊息:攝影機離線", error.getText().toString());
	}

	@Test
	public void pickingAPeriodPlaysThatPeriodsStream() {
		String live = stream("CAM01", "now"), past = stream("CAM01", "2024-03-02T08:00:00.000");
		CCTVMediaPlayerActivity player = openPlayer(0);
		surfaceAvailable(player.findViewById(R.id.mp4view));
		waitPlaying(0, live);
		// Row 2 is the second past period, whose start time becomes the starttime of the new
		// stream.
		shadowOf((ListView) player.findViewById(R.id.cameraMenuLV)).performItemClick(2);
		waitPlaying(1, past);
		assertEquals("2024-03-02T08:00:00.000", server.received("GetPasstimeStream").get(0).params.get("starttime"));
		// END is the shadow state after release, so the live player was released when the past
		// period was picked.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void stationPlaysTheStreamTheServerGives() {
		String live = stream("CAM01", "now");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CCTVStationActivity.class)
				.putExtra("cameraName", "臺灣大道市政路口").putExtra("cameraID", "CAM01");
		CCTVStationActivity station = Robolectric.buildActivity(CCTVStationActivity.class, i).setup().get();
		// Unlike the player, no surface is handed over here, yet the stream still reaches STARTED
		// below.
		assertEquals("2024-03-01T08:00:00.000", text(loaded(station, R.id.cameraMenuLV), 1, R.id.cameraName));
		waitPlaying(0, live);
	}

	@Test
	public void stationCameraEnablesVideoAndOpensPlayerForIt() {
		// The camera list comes in the jsonObject extra instead of from the server, one connected
		// camera.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CCTVCameraActivity.class).putExtra("jsonObject",
				"{\"CamInfo\":[{\"CamID\":\"CAM01\",\"CamName\":\"臺灣大道市政路口\",\"IsConnected\":\"Y\"}]}");
		CCTVCameraActivity cameras = Robolectric.buildActivity(CCTVCameraActivity.class, i).setup().get();
		ListView lv = cameras.findViewById(R.id.cctv_carema_ListView);
		assertEquals("臺灣大道市政路口", text(lv, 0, R.id.cctv_showText));
		shadowOf(lv).performItemClick(0);
		// The next screen is started only after the VRSService answer, so this waits with peek,
		// which leaves the intent for the getNextStartedActivity call below.
		LoginForTest.waitFor(() -> shadowOf(cameras).peekNextStartedActivity() != null);
		assertEquals("CAM01", server.received("VRSService").get(0).params.get("CamID"));
		assertEquals("CAM01", shadowOf(cameras).getNextStartedActivity().getStringExtra("cameraID"));
	}
}
