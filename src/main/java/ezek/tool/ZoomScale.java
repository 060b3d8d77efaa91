/*
 * Captures the screen metrics of the first Activity passed to getInstance into a process-wide
 * singleton. It then uses them to scale bitmaps and to bucket the screen, by its size in inches,
 * into the normal, large or xlarge codes.
 */
package ezek.tool;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class ZoomScale {

	public static   int normal = 0;
	public static   int large =1;
	public static   int xlarge =2;
	
	private float deviceDpi = 0;
	private float deviceWidth = 0;
	private float deviceHeight = 0;
	private float  mDensity;
	private float mScaledDensity = 0;
	

	public float getmScaledDensity() {
		return mScaledDensity;
	}

	public void setmScaledDensity(float mScaledDensity) {
		this.mScaledDensity = mScaledDensity;
	}

	public float getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(float deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public float getDeviceHeight() {
		return deviceHeight;
	}

	public void setDeviceHeight(float deviceHeight) {
		this.deviceHeight = deviceHeight;
	}

	private static Activity activity;
	private static ZoomScale zoomScale;

	/**
	 * The activity is only needed to read DisplayMetrics; the static reference is cleared at the
	 * end so the singleton does not keep it alive.
	 */
	private ZoomScale(Activity act) {
		activity = act;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;
		deviceDpi= metrics.densityDpi;
		mDensity = metrics.density;  
		mScaledDensity = metrics.scaledDensity;
		activity = null;
	}

	

	/**
	 * Later calls ignore their argument and return the metrics taken on the first call.
	 */
	public static ZoomScale getInstance(Activity act) {
		if (zoomScale == null)
			zoomScale = new ZoomScale(act);
		return zoomScale;
	}
	
	/**
	 * Returns null until getInstance(Activity) has run once.
	 */
	public static ZoomScale getInstance() {
		if (zoomScale != null)
			return zoomScale;
		return null;
	}
	

	/**
	 * The drawable must be a BitmapDrawable or the cast throws ClassCastException; the factors
	 * multiply the source size, so 0.5 and 0.5 halve both sides, with filtering on.
	 */
	public Bitmap getBitmap(Drawable drawable, float scaleWidth, float ScaleHeight) {
		// 縮放圖片動作 
		 
		Bitmap originalImage  = ((BitmapDrawable) drawable).getBitmap();
		Matrix matrix = new Matrix();		 
		matrix.postScale(scaleWidth, ScaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(originalImage,
				0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
		
		return resizedBitmap;
	}
	
	/**
	 * 取得目前畫面的布局類別
	 */
	public int  getLayoutType(){
		
		
		// Pixels divided by dpi gives inches; a 1080 by 1920 screen at 480 dpi measures 2.25 by 4
		// and is normal.
		if (	deviceWidth/ deviceDpi <3   &&  deviceHeight/ deviceDpi <5 ){
			 
			return normal;
		}
		
		
		if (	deviceWidth/ deviceDpi <5   &&  deviceHeight/ deviceDpi <6 ){
			 
 			return large;
		}
		
			return xlarge;
		
	}
	
}
