/*
 * Opens the camera on resume and shows it in a CameraPreview; each preview frame goes to ZBar
 * until one yields a code, which is returned before the activity finishes. onPause releases the
 * camera and removes the preview, and the previewing flag stops the one-second autofocus loop once
 * scanning ends or the screen pauses.
 */
package com.sellavel.tccgra.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellavel.tccgra.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * 一般條碼掃描(現地監看攝影機編號): 與 QrcodeActivity 相同的相機與 ZBar 掃描，不驗證內容，
 * 掃到的文字以 RESULT_OK 及 extra "QR_Num" 回傳。
 */
public class OriQrcodeActivity extends Activity {

	private Camera mCamera;
	private CameraPreview mPreview;//相機畫面
	private Handler autoFocusHandler;
	private ImageScanner scanner;
	private boolean previewing = true;
	private ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		img = (ImageView) findViewById(R.id.qrImg);
		Button qrBack = (Button) findViewById(R.id.qrBack);
		qrBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Builds the camera, scanner and preview only after onPause has released the previous
		// ones, so no second preview is added.
		if (mCamera == null) {
			autoFocusHandler = new Handler();
			mCamera = QrcodeActivity.getCameraInstance();
			scanner = new ImageScanner();
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);
			previewing = true;
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			((FrameLayout) findViewById(R.id.cameraView)).addView(mPreview);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCamera != null) {
			previewing = false;
			// The callback is cleared before release so no frame reaches previewCb with a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			((FrameLayout) findViewById(R.id.cameraView)).removeView(mPreview);
			mPreview = null;
		}
	}

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Refocuses one second after each focus finishes, giving continuous focus while
			// previewing is true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Y800 is eight-bit greyscale, so ZBar reads the luminance plane at the start of the
			// preview frame.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			if (scanner.scanImage(barcode) != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				// Only the first symbol is returned; break ends the loop after finish().
				for (Symbol sym : scanner.getResults()) {
					img.setImageResource(R.drawable.capturegreen);
					Intent intent = new Intent();
					intent.putExtra("QR_Num", sym.getData());
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
			}
		}
	};
}
