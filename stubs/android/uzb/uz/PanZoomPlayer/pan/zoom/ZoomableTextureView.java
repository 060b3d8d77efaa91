// Stand-in for uzb.uz.PanZoomPlayer's ZoomableTextureView (not served here): a TextureView the
// video plays in, zoomed with two fingers (1x to 4x) and panned with one, within the display size
// given by setDisplayMetrics; a tap shows or hides its MediaController.
package uzb.uz.PanZoomPlayer.pan.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.widget.MediaController;

public class ZoomableTextureView extends TextureView {
	private static final float MAX_SCALE = 4f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private final Matrix matrix = new Matrix();
	private float scale = 1f, dx, dy;
	private int displayWidth, displayHeight;
	private MediaController mediaController;

	public ZoomableTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				// The point between the fingers stays where it is.
				dx = detector.getFocusX() - (detector.getFocusX() - dx) * next / scale;
				dy = detector.getFocusY() - (detector.getFocusY() - dy) * next / scale;
				scale = next;
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				dx -= distanceX;
				dy -= distanceY;
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mediaController != null) {
					if (mediaController.isShowing())
						mediaController.hide();
					else
						mediaController.show();
				}
				return true;
			}
		});
	}

	public void setMediaController(MediaController mediaController) {
		this.mediaController = mediaController;
	}

	public void setDisplayMetrics(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}

	/** Scales about the top left corner, then moves so the picture still covers the display area. */
	private void apply() {
		int w = displayWidth > 0 ? displayWidth : getWidth();
		int h = displayHeight > 0 ? displayHeight : getHeight();
		dx = Math.max(Math.min(0, w - getWidth() * scale), Math.min(0, dx));
		dy = Math.max(Math.min(0, h - getHeight() * scale), Math.min(0, dy));
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		setTransform(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
