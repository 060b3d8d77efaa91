/*
 * Builds the camera screen in code: a preview surface, the crosshair drawn over it, and a shoot
 * button at the bottom. The camera is opened in onResume and released in onPause. The preview
 * starts from onResume when the surface already exists; otherwise it starts from the surface
 * callbacks once the surface is there. A tap disables the button and asks for a JPEG, and the
 * picture callback shrinks it, turns it, writes it and then always finishes the screen.
 */
package ezek.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

/**
 * An in-app camera with a crosshair in the middle of the picture. The photo is saved upright as
 * a JPEG of at most 1600 px to the path in the "tmpFile" extra, and the result is RESULT_OK.
 * Back leaves with RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class PhotoActivity extends Activity implements SurfaceHolder.Callback {
	private static final int MAX_SIZE = 1600;
	private Camera camera;
	private SurfaceHolder holder;
	private String tmpFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file the photo is written to; the caller reads it after RESULT_OK.
		tmpFile = getIntent().getStringExtra("tmpFile");
		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		holder = preview.getHolder();
		holder.addCallback(this);
		layout.addView(preview);
		layout.addView(new Crosshair());
		Button shoot = new Button(this);
		shoot.setText("拍照");
		shoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (camera != null) {
					// Disabled so a second tap can't start another capture; the screen finishes
					// after the picture, so the button is never enabled again.
					v.setEnabled(false);
					camera.takePicture(null, null, jpegCallback);
				}
			}
		});
		layout.addView(shoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() gives the first back-facing camera, or null when there is none. Any
			// failure here, including the null reaching the next line, closes the screen with
			// RESULT_CANCELED.
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			// After a pause the surface can still be valid, and then no surfaceCreated call
			// follows to start the preview.
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Cleared so the shoot button and startPreview do nothing until the next onResume.
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview() {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera cam) {
			try {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Only shrinks, never enlarges. A 4000x3000 photo gets 1600/4000 = 0.4 and becomes
				// 1600x1200, then 1200x1600 after the turn; a 1200x900 photo keeps scale 1.
				float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// The sensor is landscape and the screen portrait.
				matrix.postRotate(90);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				FileOutputStream fos = new FileOutputStream(tmpFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
				// Set only after the file is written; when decoding or writing fails, finish()
				// leaves the default RESULT_CANCELED.
				setResult(RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	};

	private class Crosshair extends View {
		private Paint paint = new Paint();

		Crosshair() {
			super(PhotoActivity.this);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each arm reaches a third of the smaller half-size from the centre. A 1080x1920 view
			// gives x=540, y=960 and len=180, so both lines are 360 px long.
			float x = getWidth() / 2f, y = getHeight() / 2f, len = Math.min(x, y) / 3;
			canvas.drawLine(x - len, y, x + len, y, paint);
			canvas.drawLine(x, y - len, x, y + len, paint);
		}
	}
}
