/*
 * Base activity that listens to both the GPS and network location providers and publishes a fresh
 * fix into GlobalVar's current latitude and longitude as six-decimal strings. Updates start in
 * onResume only when GlobalVar has no latitude yet or keeoGPS is set, and only if setHasGPS(true)
 * was called and ShareTool.hasPermission(this, "0") passes. They stop in onPause, and after the
 * first fix unless keeoGPS is true. Fixes older than one second are kept in the lat and lng fields
 * instead, and setLatLng copies them to GlobalVar only while it still has no latitude.
 */
package ezek.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class BasicActivity extends Activity {
    private LocationManager locationMgr;

    private LocationListener locationGpsListener;
    private LocationListener locationWifiListener;

    /**
     * Hold the latest stale fix; empty until a listener sees a location older than one second.
     */
    protected String lat = "";
    protected String lng = "";

    /**
     * False by default, so startGps does nothing until a subclass calls setHasGPS(true), which
     * must happen before onResume for updates to start there.
     */
    private Boolean hasGPS = false;
    /**
     * When true, listeners stay registered after each fix and onResume restarts them even if a
     * position is already known.
     */
    private Boolean keeoGPS = false;
    private Boolean hasPhoto = false;
    private Boolean hasStore = false;
    private Boolean hasHttp = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalVar.getInstance();

        locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();
    }

    @Override
    protected void onResume() {
        if (GlobalVar.getInstance().getLatNow().isEmpty() || keeoGPS) {
            startGps();
        }
        super.onResume();
    }

    public void setHasGPS(Boolean hasGPS) {
        this.hasGPS = hasGPS;
    }

    public void setKeeoGPS(Boolean keeoGPS) {
        this.keeoGPS = keeoGPS;
    }

    /**
     * Goes back as the back key would, then replaces the default transition with a slide-in-left
     * and slide-out-right animation.
     */
    protected void exitActivity() {
        onBackPressed();
        overridePendingTransition( android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Unlike exitActivity this finishes directly, without going through onBackPressed.
     */
    protected void forceExit() {
        finish();
        overridePendingTransition( android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    public void startGps() {
        // Both conditions must hold; otherwise no listener is registered and the stored position
        // stays as it was.
        if (!hasGPS || !ShareTool.hasPermission(this, "0")) {
            return;
        }

        try {
            // Minimum time and distance of 0 ask for every update the provider delivers.
            locationMgr.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
            locationMgr.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setLatLng() {
        // Stale fixes serve only as a fallback: nothing is copied when no stale fix exists or
        // GlobalVar already holds a latitude.
        if (lat.isEmpty() || !GlobalVar.getInstance().getLatNow().isEmpty()) {
            return;
        }

        GlobalVar.getInstance().setLatNow(lat);
        GlobalVar.getInstance().setLngNow(lng);
    }

    @Override
    protected void onPause() {
        // Listeners are removed whenever the activity leaves the foreground, so no updates arrive
        // while paused.
        if (locationGpsListener != null) locationMgr.removeUpdates(locationGpsListener);
        if (locationWifiListener != null) locationMgr.removeUpdates(locationWifiListener);
        super.onPause();
    }

    /**
     * Invoked after each received fix; without keeoGPS the first fix, fresh or stale, ends all
     * updates.
     */
    public void gpsCallBack() {
        if (!keeoGPS) {
            stopLocationListener();
        }
    }

    public void stopLocationListener() {
        if (locationWifiListener != null) locationMgr.removeUpdates(locationWifiListener);
        if (locationGpsListener != null) locationMgr.removeUpdates(locationGpsListener);
    }

    /**
     * Handles GPS fixes; NetInfo repeats the same logic for network fixes, so without keeoGPS
     * whichever provider reports first ends both.
     */
    private class GpsInfo implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            // Fresh means the fix's timestamp is later than one second before now; cached or
            // delayed fixes fall to the else branch.
            if (location.getTime() > (new Date()).getTime()-1000 ) //確定是近1秒內的定位資料
            {
                // ".000000" with US symbols gives six decimals and a dot separator on every
                // locale, and omits the integer zero, so 0.5 becomes ".500000".
                GlobalVar.getInstance().setLatNow(String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLatitude(location))));
                GlobalVar.getInstance().setLngNow(String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLongitude(location))));
                gpsCallBack();
            } else {
                // A stale fix does not touch GlobalVar; it waits in lat and lng for setLatLng.
                lat = String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLatitude(location)));
                lng = String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLongitude(location)));
                gpsCallBack();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * Same freshness rule and formatting as GpsInfo, applied to network provider fixes.
     */
    private class NetInfo implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            if (location.getTime() > (new Date()).getTime()-1000 ) //確定是近1秒內的定位資料
            {
                GlobalVar.getInstance().setLatNow(String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLatitude(location))));
                GlobalVar.getInstance().setLngNow(String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLongitude(location))));
                gpsCallBack();
            } else {
                lat = String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLatitude(location)));
                lng = String.valueOf((new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US))).format(LocationFormat
                        .getLongitude(location)));
                gpsCallBack();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

}
