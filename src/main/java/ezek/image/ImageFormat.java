package ezek.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;

/**
 * Photo fixes after the camera: turn the image upright from its EXIF orientation and stamp the
 * time on it.
 */
public class ImageFormat {

	/**
	 * The EXIF orientation of a JPEG file; ORIENTATION_NORMAL when it has none or can't be read.
	 */
	public static int resolveBitmapOrientation(File file) {
		try {
			return new ExifInterface(file.getAbsolutePath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
		int rotate = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		default:
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * A writable copy of the bitmap with text written at its lower right corner.
	 */
	public static Bitmap setTextToBmp(Bitmap bitmap, String text) {
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copy);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.YELLOW);
		paint.setTextSize(Math.max(copy.getWidth() / 20, 12));
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(text, copy.getWidth() - paint.getTextSize() / 2, copy.getHeight() - paint.getTextSize() / 2, paint);
		return copy;
	}
}
