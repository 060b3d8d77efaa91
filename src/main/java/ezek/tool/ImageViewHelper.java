/*
 * The constructor scales the bitmap to fit the screen and centres it, and onTouch then edits a
 * single Matrix. Each gesture starts by saving the matrix, and every move rebuilds from that saved
 * copy, so offset and scale are measured from the start of the gesture and do not pile up.
 */
package ezek.tool;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Fits a bitmap into the screen, centred, and lets the user drag it with one finger and zoom it
 * with two. The ImageView must use ScaleType.MATRIX.
 */
public class ImageViewHelper implements View.OnTouchListener {
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private int mode = NONE;

	public ImageViewHelper(DisplayMetrics dm, ImageView imageView, Bitmap bitmap) {
		// E.g. a 2000×1000 bitmap on a 1080×1920 screen: min(0.54, 1.92) gives 0.54, so the bitmap
		// becomes 1080×540 and moves down (1920−540)/2 = 690 px.
		float scale = Math.min((float) dm.widthPixels / bitmap.getWidth(), (float) dm.heightPixels / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((dm.widthPixels - bitmap.getWidth() * scale) / 2,
				(dm.heightPixels - bitmap.getHeight() * scale) / 2);
		imageView.setImageMatrix(matrix);
		imageView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px apart don't start a zoom, which keeps the scale ratio away
			// from a tiny divisor.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, and the remaining finger moves nothing until a
			// new touch begins.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
