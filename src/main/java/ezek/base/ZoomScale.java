/*
 * Lazily created singleton that records the first Activity's screen size, density and dpi. Callers
 * use getInstance(Activity) once, then getInstance(). It scales drawables to given pixel sizes and
 * sorts the screen into three layout classes by its size in inches.
 */
package ezek.base;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * 縮放圖片抓取
 * getDrawable
 * getBitmap
 * getDeviceWidth：取得手機寬度
 * getDeviceHeight：取得手機高度
 * getLayoutType：取得layout 類型
 *
 */
public class ZoomScale {
    private float deviceDpi = 0;
    private float deviceWidth = 0;
    private float deviceHeight = 0;
    /**
     * Not retained. getDrawable uses the application resources taken from the first Activity.
     */
    private static Activity activity;
    private static Resources resources;
    private float mDensity;
    private float mScaledDensity = 0;
    private static ZoomScale zoomScale;
    public static int normal = 0;
    public static int large = 1;
    public static int xlarge = 2;


    private ZoomScale(Activity act) {
        // Using the application context's resources avoids holding on to the Activity that created
        // the singleton.
        resources = act.getApplicationContext().getResources();
        DisplayMetrics dMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        deviceWidth = dMetrics.widthPixels;
        deviceHeight = dMetrics.heightPixels;
        deviceDpi = dMetrics.densityDpi;
        mDensity = dMetrics.density;
        mScaledDensity = dMetrics.scaledDensity;
    }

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

    /**
     * 都是首選取得instance後在使用
     */

    public static ZoomScale getInstance(Activity act) {
        // Metrics are captured only on the first call. Later Activities passed here are ignored,
        // even after a rotation or configuration change.
        if (zoomScale == null) {
            zoomScale = new ZoomScale(act);
        }
        return zoomScale;

    }

    /**
     * Returns null until getInstance(Activity) has run once.
     */
    public static ZoomScale getInstance() {
        if (zoomScale != null) {
            return zoomScale;
        }
        return null;

    }

    public Bitmap getBitmap(Drawable drawable, float scaleWidth, float ScaleHeight) {
        // The cast needs a BitmapDrawable; any other Drawable type throws ClassCastException.
        Bitmap originalImage = ((BitmapDrawable) drawable).getBitmap();
        // Sizes are truncated to int, and filtering is off (nearest-neighbour scaling). A width or
        // height below 1 makes createScaledBitmap throw IllegalArgumentException.
        return Bitmap.createScaledBitmap(originalImage, (int) scaleWidth, (int) ScaleHeight, false);
    }

    public Drawable getDrawable(Drawable drawable, float scaleWidth, float ScaleHeight) {
        Bitmap originalImage = getBitmap(drawable, scaleWidth, ScaleHeight);
        return new BitmapDrawable(resources, originalImage);
    }

    public int getLayoutType() {
        int type = xlarge;
        // 依螢幕寬高的英吋數分類
        if ((deviceWidth / deviceDpi) < 3 && (deviceHeight / deviceDpi) < 5) {    //3 type
            type = normal;
        } else if ((deviceWidth / deviceDpi) < 5 && (deviceHeight / deviceDpi) < 6) {   // 5 type
            type = large;
        } else //7 type
        {
            type = xlarge;
        }
        return type;
    }
}
