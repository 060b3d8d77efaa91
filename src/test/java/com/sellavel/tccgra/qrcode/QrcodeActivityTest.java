/*
 * Tests the permit scan and the plain code scan under Robolectric against a local TccgraServer.
 * scan opens the camera through the preview's surface callbacks, draws a QR code into an NV21
 * frame the size of the preview, and pushes it through the shadow camera's preview callback. The
 * projectId extra picks what a permit opens: 1 the construction report, 2 the photo folder, which
 * may ask the server for the case and keep it in GlobalVar records. Records are cleared before
 * each test since the store outlives a single test.
 */
package com.sellavel.tccgra.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellavel.tccgra.LoginForTest;
import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.report.ConstructReportActivity;
import com.sellavel.tccgra.app.supplyimage.SupplyFolderActivity;
import com.sellavel.tccgra.pubVar.GlobalVar;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tccgra.server.TccgraServer;

/** 掃描路證條碼 and the plain code scan: a preview frame holding a QR code goes through the camera. */
@RunWith(RobolectricTestRunner.class)
public class QrcodeActivityTest {

	/**
	 * Permit URL prefix; the tests append the case number to it.
	 */
	static final String PERMIT = "https://dig.taichung.gov.tw/tcdig/home/case_show.aspx?case_no=";
	private TccgraServer server;

	@Before
	public void login() throws Exception {
		server = TccgraServer.start();
		LoginForTest.login("water", "water3");
		// The records live in a static store, so a case kept by one test would change the next.
		GlobalVar.getRecords().clear();
		// a phone plays R.raw.beep; Robolectric's player needs to be told it can
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The screen's camera shows a frame (NV21, its Y800 luminance first) holding text as a QR code. */
	static void scan(Activity a, String text) throws Exception {
		// The screen's CameraPreview is the first child of the camera frame.
		CameraPreview preview = (CameraPreview) ((FrameLayout) a.findViewById(R.id.cameraView)).getChildAt(0);
		// The surface callbacks are called by hand to open the camera and set up the preview, as a
		// real surface would.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 480, 640);
		// The activity's camera field is read by reflection to get the shadow camera and its
		// preview size.
		Camera camera = ReflectionHelpers.getField(a, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Encoding at the preview size makes one matrix cell match one pixel of the frame.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 takes width times height times 3/2 bytes, e.g. 640 by 480 gives 460800; only the
		// first width times height bytes of luminance are filled.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		// Idling runs what the decoding posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Activity start(int projectId) {
		return Robolectric.buildActivity(QrcodeActivity.class, new Intent().putExtra("projectId", projectId)).setup().get();
	}

	@Test
	public void aPermitOpensTheConstructionReport() throws Exception {
		Activity a = start(1);
		scan(a, PERMIT + "1130301");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConstructReportActivity.class.getName(), next.getComponent().getClassName());
		// ScanResult carries the case number taken after the prefix.
		assertEquals("1130301", next.getStringExtra("ScanResult"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aNewPermitForPhotosIsAskedForAndKeptAsARecord() throws Exception {
		Activity a = start(2);
		scan(a, "https://tcroad.taichung.gov.tw/tcdig/home/case_show.aspx?case_no=1130302");
		// The screen finishes only after the server has answered about the case.
		LoginForTest.waitFor(() -> a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SupplyFolderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("itemId", -1));
		assertEquals("1130302", next.getStringExtra("digno"));
		assertEquals("A113030201", next.getStringExtra("appno"));
		assertEquals("逢甲路配水管線工程", GlobalVar.getRecords().get(0).get("PRJNAME"));
		// The case number was sent to the server to fetch the case information.
		assertEquals("1130302", server.received("getPictureCaseInfo2").get(0).params.get("digno"));
	}

	@Test
	public void anotherTextIsNotAPermit() throws Exception {
		Activity a = start(1);
		scan(a, "https://example.org/case_show.aspx?case_no=1130301");
		assertEquals("你所掃描的QRcode並非挖掘道路許可證上的QRcode",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void thePlainScanReturnsItsText() throws Exception {
		// The plain scan takes no projectId and hands back the text as its result.
		Activity a = Robolectric.buildActivity(OriQrcodeActivity.class).setup().get();
		scan(a, "CAM-0601");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("CAM-0601", shadowOf(a).getResultIntent().getStringExtra("QR_Num"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aCaseKeptOnThePhoneOpensWithoutAskingAndAnotherUnitsCaseIsRefused() throws Exception {
		Map<String, Object> kept = new HashMap<>();
		kept.put("DIGNO", "1130301");
		kept.put("APPNO", "A113030101");
		GlobalVar.putRecord(kept);
		Activity a = start(2);
		// The case is already kept, so the folder opens with its APPNO and the server is not
		// asked.
		scan(a, PERMIT + "1130301");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SupplyFolderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("A113030101", next.getStringExtra("appno"));

		Activity b = start(2);
		scan(b, PERMIT + "1130303");
		// The server refuses the other unit's case: it was asked once, and no record was added.
		LoginForTest.alert("權限不足");
		assertEquals(1, server.received("getPictureCaseInfo2").size());
		assertEquals(1, GlobalVar.getRecords().size());
	}
}
