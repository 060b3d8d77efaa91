/*
 * Wraps the system LocationManager. Callers set a LocationListener and a GpsStatus.Listener;
 * startGPS registers them with the best enabled provider and stopGPS removes them. It also answers
 * last-known-location queries, preferring a location pushed in through setCurGpsLoc. A running
 * best fix is kept through isBetterLocation, which both judges and stores each new location.
 */
package dorlavex.common;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

public class CGPSHelper {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private LocationManager m_LocManager = null;


    private long m_TimeGap = 1;// Min Time to refresh Location, unit: ms
    private float m_MinDistance = 5.0f;// Min Distance to refresh Location, unit: meter

    public final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;

    private Location m_CurrentBestLocation = null;

    private Location m_CurGpsLoc;

    private Context m_Context = null;

    private LocationListener m_LocListener;

    private GpsStatus.Listener m_StatusListener;

    private boolean m_IsStartGPS = false;

    public CGPSHelper(Context context) {
        //Set default
        m_Context = context;
        m_TimeGap = 1;
        // Replaces the 5.0f field initializer, so a new helper requests updates after a move of 1
        // meter unless setMinDistance changes it.
        m_MinDistance = 1;
        m_LocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        m_IsStartGPS = false;
    }

    public long getTimeGap() {
        return m_TimeGap;
    }

    public void setTimeGap(int timegap_ms) {
        this.m_TimeGap = timegap_ms;
    }

    public void setTimeGap(long timegap_ms) {
        this.m_TimeGap = timegap_ms;
    }

    public float getMinDistance() {
        return m_MinDistance;
    }

    public void setMinDistance(float mindis) {
        this.m_MinDistance = mindis;
    }

    public LocationManager getLocManager() {
        return this.m_LocManager;
    }

    public void setCurGpsLoc(Location loc) {
        m_CurGpsLoc = loc;
    }


    public boolean checkPermissions() {
        return true;
    }

    public void requestPermissions() {
    }

    public void startGPS() {
        // Listeners must be set before this call; setting them later takes effect only after
        // refreshGPS or another startGPS.
        String BestProvider = getBestProviderStr();

        // No updates are requested when no enabled provider matches the criteria, yet the started
        // flag below is still set to true.
        if (null != m_LocListener && null != BestProvider) {
            m_LocManager.requestLocationUpdates(BestProvider, m_TimeGap, m_MinDistance, m_LocListener);
        }

        if (null != m_StatusListener)
            m_LocManager.addGpsStatusListener(m_StatusListener);

        m_IsStartGPS = true;
    }

    public void stopGPS() {
        if (null != m_LocListener)
            m_LocManager.removeUpdates(m_LocListener);
        if (null != m_StatusListener)
            m_LocManager.removeGpsStatusListener(m_StatusListener);

        m_IsStartGPS = false;
    }

    public void refreshGPS() {
        // Removing and then re-adding lets a changed time gap, distance or listener take effect.
        stopGPS();
        startGPS();
    }

    public Location getLastKnownLocation() {
        if (null == m_LocManager)
            return null;
        Location bestLocation = null;
        // A location set through setCurGpsLoc wins over every provider's cached fix.
        if (null != m_CurGpsLoc)
            return m_CurGpsLoc;
        List<String> providers = m_LocManager.getProviders(true);
        // Keeps the fix with the smallest accuracy radius among enabled providers; for example,
        // GPS at 20 m beats network at 100 m. Providers with no cached fix are skipped, and null
        // is returned when none has one.
        for (String provider : providers) {
            Location l = m_LocManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }

    public Location getLastKnownLocationByNetwork() {
        Location Rtn = null;
        if (null == m_LocManager)
            return Rtn;
        Rtn = m_LocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return Rtn;
    }

    public Location getLastKnownLocationByGPS() {
        Location Rtn = null;
        if (null == m_LocManager)
            return Rtn;
        Rtn = m_LocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return Rtn;
    }

    public Location getLastKnownLocationByPassive() {
        Location Rtn = null;
        if (null == m_LocManager)
            return Rtn;
        Rtn = m_LocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        return Rtn;
    }

    public boolean isProviderEnable() {
        boolean Rtn = false;
        // True when any of the three providers is enabled; checking stops at the first enabled
        // one.
        if (isProviderEnableByGPS() || isProviderEnableByNetwork() || isProviderEnableByPassive())
            Rtn = true;
        return Rtn;
    }

    public boolean isProviderEnableByNetwork() {
        return m_LocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isProviderEnableByGPS() {
        return m_LocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isProviderEnableByPassive() {
        return m_LocManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    public boolean isStartGPS() {
        return m_IsStartGPS;
    }

    public boolean isFirstUpdateLocatoin() {
        return m_CurrentBestLocation == null;
    }

    private String getBestProviderStr() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // The true flag limits the choice to enabled providers; null is returned when none fits.
        return m_LocManager.getBestProvider(criteria, true);
    }

    /**
     * Returns true and makes the argument the new best fix when it beats the stored one. The first
     * call always accepts, which is what isFirstUpdateLocatoin checks.
     */
    public boolean isBetterLocation(Location location) {
        if (m_CurrentBestLocation == null) {
            // A new location is always better than no location
            m_CurrentBestLocation = location;
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - m_CurrentBestLocation.getTime();
        // TWO_MINUTES is 120000 ms, compared against the difference of the two fixes' millisecond
        // timestamps.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            m_CurrentBestLocation = location;
            return true;

            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - m_CurrentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                m_CurrentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            m_CurrentBestLocation = location;
            return true;
        } else if (isNewer && !isLessAccurate) {
            m_CurrentBestLocation = location;
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            m_CurrentBestLocation = location;
            return true;
        }
        return false;
    }


    /**
     * Checks whether two providers are the same
     */
    public boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality: two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    public void setLocationListener(LocationListener listener) {
        m_LocListener = listener;
    }

    public void setStatusListener(GpsStatus.Listener listener) {
        m_StatusListener = listener;
    }


}
