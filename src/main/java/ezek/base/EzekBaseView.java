/*
 * Base Activity that hides the title bar and soft keyboard, sets up the ZoomScale and PublicVars
 * singletons, and keeps the screen in portrait. When a subclass turns on location with setGps,
 * onResume registers GPS and network listeners. Each listener writes the latest recent fix into
 * PublicVars as six-decimal latitude and longitude strings. onPause unregisters both listeners,
 * and onDestroy blanks the shared coordinates.
 */
package ezek.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import ezek.bean.PublicVars;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class EzekBaseView extends Activity {
    private boolean gpsFlag = false;
    private double locationLat = 0f;
    private double locationLng = 0f;
    private String result = "";
    private LocationManager locationMgr;
    private LocationListener locationGpsListener;
    private LocationListener locationWifiListener;
    public ProgressDialog prodig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before content is added, so subclasses must call
        // super.onCreate before their own setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //標題列不顯示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The first Activity to get here fixes the screen metrics for the whole app. Later calls
        // return that same instance.
        ZoomScale.getInstance(EzekBaseView.this);
        PublicVars.getInstance(this);
        locationMgr = (LocationManager) this.getSystemService(LOCATION_SERVICE);//取得系統定位服務
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so a subclass cannot keep another orientation set in onCreate.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The flag is read only here, so setGps must be called before onResume (for example in a
        // subclass's onCreate) to take effect for this resume.
        if (gpsFlag) {
            if (ShareTool.isGpsAvailable(this, true)) {
                locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
                // The network listener is added only when the device has that provider. Fixes from
                // both sources write the same PublicVars fields, and the last callback wins.
                if (locationMgr.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                    locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
            } else {
                // When GPS is unavailable, no listener is registered and the user only gets this
                // alert.
                ShareTool.alertMessage(this, "定位服務提醒", "定位服務功可能未開啟！\n\n請至 設定 > 位置服務  設定");
            }
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes through onBackPressed and plays a slide-right animation.
        // Repeat events from a held key are consumed (true) so nothing more happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Both listeners are created in onCreate. removeUpdates is called even if they were never
        // registered because gpsFlag was false.
        if (locationGpsListener != null) {
            locationMgr.removeUpdates(locationGpsListener);
        }
        if (locationWifiListener != null) {
            locationMgr.removeUpdates(locationWifiListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Blanks the shared coordinates when this screen is destroyed, so other code reading
        // PublicVars sees empty strings instead of a stale position.
        PublicVars.getInstance().setNowLat("");
        PublicVars.getInstance().setNowLng("");
        super.onDestroy();
    }

    /**
     * Call before onResume. Setting it false does not unregister listeners that are already active
     * until the next onPause.
     */
    public void setGps(boolean Flag) {
        gpsFlag = Flag;
    }

    private class GpsInfo implements LocationListener {
        public GpsInfo() {
        }

        public void onLocationChanged(Location location) {
            if (location != null) {
                Date date = new Date();
                long getUpdataTime = date.getTime();
                long locationGpsTime = location.getTime();

                // Keeps only fixes stamped within the last second, so cached old positions are
                // dropped. With the clock at 10000 ms, a fix at 9500 is stored and one at 8500 is
                // ignored.
                if (locationGpsTime > getUpdataTime - 1000) {
                    // Locale.US forces '.' as the decimal separator. The ".000000" pattern gives
                    // six decimals and no leading zero below 1, e.g. 25.0339 becomes "25.033900"
                    // and 0.5 becomes ".500000".
                    PublicVars.getInstance().setNowLat(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
                    PublicVars.getInstance().setNowLng(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
                }
            }
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private class NetInfo implements LocationListener {
        public NetInfo() {
        }

        public void onLocationChanged(Location location) {
            if (location != null) {
                Date date = new Date();
                long getUpdataTime = date.getTime();
                long locationWifiTime = location.getTime();
                // Same one-second freshness check and formatting as the GPS listener.
                if (locationWifiTime > getUpdataTime - 1000) {
                    PublicVars.getInstance().setNowLat(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
                    PublicVars.getInstance().setNowLng(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }


        public void onProviderEnabled(String provider) {

        }


        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
