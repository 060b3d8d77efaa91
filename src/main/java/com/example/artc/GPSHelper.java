/*
 * Wraps the system LocationManager for one Context. Callers set listeners, update interval and
 * minimum distance through setters, check or request fine-location permission, and then call
 * startGPS, which registers the listeners with the GPS and network providers; stopGPS removes them
 * again. Last-known fixes can be read from a manual override, one named provider, the
 * criteria-chosen provider, or the most accurate fix among enabled providers. isBetterLocation
 * keeps a running best fix in m_CurrentBestLocation by weighing age and accuracy, and
 * isFirstUpdateLocatoin reports whether that fix is still unset.
 */
package com.example.artc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * GPS Helper<br>
 * 
 */
public class GPSHelper {

	/**
	 * 120000 ms; isBetterLocation uses it as the age gap beyond which a fix counts as
	 * significantly newer or older.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Request code handed to requestPermissions, so the activity's permission-result callback can
	 * tell this request apart.
	 */
	public final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;

	private Context m_Context;
	private LocationManager m_LocManager;

	/**
	 * Written only by isBetterLocation. It stays null until the first fix is offered.
	 */
	private Location m_CurrentBestLocation = null;
	/**
	 * Manual override that getLastKnowLocation returns ahead of any provider lookup. Passing null
	 * removes the override.
	 */
	private Location m_CurGpsLoc;

	private LocationListener m_LocListener_GPS;
	private LocationListener m_LocListener_NETWORK;

	private GpsStatus.Listener m_StatusListener;

	/**
	 * GPS更新的时间默认是1ms
	 */
	private long m_TimeGap = 1;

	/**
	 * GPS更新时的【位移】距离,默认是0
	 * 
	 */
	private float m_MinDistance = 0;

	/**
	 * Set true by startGPS only when permission is held, and set false by stopGPS.
	 */
	private boolean m_IsStartGPS = false;

	/**
	 * The Context must be an Activity for requestPermissions, which casts it.
	 */
	public GPSHelper(Context context) {
		m_Context = context;
		m_LocManager = (LocationManager) m_Context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public long getTimeGap() {
		return m_TimeGap;
	}

	/**
	 * The int overload widens the value to long, so both overloads store the same thing.
	 */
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
		return m_LocManager;
	}

	public void setCurGpsLoc(Location loc) {
		this.m_CurGpsLoc = loc;
	}

	/**
	 * 
	 * @return Have GPS Permission ?
	 */
	public boolean checkPermissions() {
		if (ContextCompat.checkSelfPermission(m_Context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		} else {
			return true;
		}
	}

	public void requestPermissions() {
		// Throws ClassCastException if the constructor was given a Context that is not an
		// Activity.
		ActivityCompat.requestPermissions((Activity) m_Context,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				MY_PERMISSIONS_REQUEST_FINE_LOCATION);
	}

	/**
	 * 需要先检测权限
	 */
	public void startGPS() {
		// The best provider only serves as a gate here: if no enabled provider fits the criteria,
		// no updates are registered.
		String BestProvider = this.getBestProviderStr();
		if (ContextCompat.checkSelfPermission(m_Context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			boolean Is_GPS = m_LocManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean Is_NETWORK = m_LocManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Register the listener with the Location Manager to receive
			// location updates
			if (m_LocListener_GPS != null && BestProvider != null) {
				// A provider is registered only if it is enabled at this moment. A provider
				// switched on later needs refreshGPS to be picked up.
				if (Is_GPS)
					m_LocManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, this.m_TimeGap,
							this.m_MinDistance, m_LocListener_GPS);
				if (Is_NETWORK)
					m_LocManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, this.m_TimeGap,
							this.m_MinDistance, m_LocListener_NETWORK);
			}

			if (m_StatusListener != null)
				m_LocManager.addGpsStatusListener(m_StatusListener);

			// The flag is set whenever permission is held, even if no listener was registered.
			m_IsStartGPS = true;
		}

	}

	/**
	 * Each listener that is set is removed. Removing a listener that was never registered is
	 * harmless, so this can run before startGPS.
	 */
	public void stopGPS() {
		// Remove the listener you previously added
		if (m_LocListener_GPS != null)
			m_LocManager.removeUpdates(m_LocListener_GPS);
		if (m_LocListener_NETWORK != null)
			m_LocManager.removeUpdates(m_LocListener_NETWORK);
		if (m_StatusListener != null)
			m_LocManager.removeGpsStatusListener(m_StatusListener);
		m_IsStartGPS = false;
	}

	/**
	 * Interval, distance and listener changes made after startGPS take effect only through this
	 * re-registration.
	 */
	public void refreshGPS() {
		this.stopGPS();
		this.startGPS();
	}

	/**
	 * 优先返回setCurGpsLoc设置的位置，否则返回BestProvider的最后已知位置
	 */
	public Location getLastKnowLocation() {
		// Lookup order: the manual override first, then the last fix of the criteria-chosen
		// provider. The result is null when there is no manager, no matching provider, or no
		// permission.
		Location Rtn = null;
		if (m_LocManager == null)
			return Rtn;

		if (m_CurGpsLoc != null)
			return m_CurGpsLoc;

		String BestProvider = this.getBestProviderStr();
		if (BestProvider == null)
			return Rtn;

		if (ContextCompat.checkSelfPermission(m_Context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Rtn = m_LocManager.getLastKnownLocation(BestProvider);
		}
		return Rtn;
	}

	/**
	 * 
	 * 无论是否Start，都可以使用此方法
	 * 
	 */
	public Location getLastKnownLocationByNetwork() {
		Location Rtn = null;
		if (m_LocManager == null)
			return Rtn;

		if (ContextCompat.checkSelfPermission(m_Context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Rtn = m_LocManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return Rtn;
	}

	/**
	 * 
	 * 无论是否Start，都可以使用此方法
	 * 
	 */
	public Location getLastKnownLocationByGPS() {
		Location Rtn = null;
		if (m_LocManager == null)
			return Rtn;

		if (ContextCompat.checkSelfPermission(m_Context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Rtn = m_LocManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return Rtn;
	}

	/**
	 * 
	 * A provider that only passively receives location updates when other
	 * applications request them.
	 * 
	 */
	public Location getLastKnownLocationByPassive() {
		Location Rtn = null;
		if (m_LocManager == null)
			return Rtn;

		if (ContextCompat.checkSelfPermission(m_Context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Rtn = m_LocManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		return Rtn;
	}

	/**
	 * Scans every enabled provider and keeps the fix with the smallest accuracy radius. For
	 * example, a network fix at 30 and a GPS fix at 8 gives the GPS fix. Without permission, every
	 * provider is skipped and the result is null.
	 */
	public Location getLastKnownLocation() {
		Location Rtn = null;
		if (m_LocManager == null)
			return Rtn;

		Location bestResult = null;

		// Iterate through all enabled providers, keeping the most accurate
		// last known location.
		List<String> matchingProviders = m_LocManager.getProviders(true);
		for (String provider : matchingProviders) {
			if (ContextCompat.checkSelfPermission(m_Context,
					android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location location = m_LocManager.getLastKnownLocation(provider);
				if (location != null) {
					float accuracy = location.getAccuracy();

					if (bestResult == null || accuracy < bestResult.getAccuracy())
						bestResult = location;
				}
			}
		}
		return bestResult;
	}

	/**
	 * True if any of the GPS, network or passive providers is enabled.
	 */
	public boolean isProviderEnable() {
		boolean Rtn = false;
		if (this.isProviderEnableByGPS() || this.isProviderEnableByNetwork()
				|| this.isProviderEnableByPassive())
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

	/**
	 * 判断是否是第一次收到位置信息
	 * 
	 */
	public boolean isFirstUpdateLocatoin() {
		if (m_CurrentBestLocation == null)
			return true;
		return false;
	}

	/**
	 * 取得BestProvider String
	 * 
	 */
	private String getBestProviderStr() {
		// Define Best provider criteria.
		Criteria criteria = new Criteria();

		// Besides FINE accuracy, these criteria ask for high bearing, horizontal and speed
		// accuracy and allow cost but ask for low power. getBestProvider considers only enabled
		// providers and may return null.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// Get Best Location Provider by criteria
		return m_LocManager.getBestProvider(criteria, true);
	}

	/**
	 * The first fix is always accepted. Later fixes are judged first by age and then by accuracy.
	 * Every accepted fix replaces m_CurrentBestLocation, so this call changes state as well as
	 * answering.
	 */
	public boolean isBetterLocation(Location location) {
		if (m_CurrentBestLocation == null) {
			// A new location is always better than no location
			m_CurrentBestLocation = location;
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - m_CurrentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			m_CurrentBestLocation = location;
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - m_CurrentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), m_CurrentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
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
		// Two null provider names count as the same provider, while null versus non-null does not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Set this before startGPS; both provider registrations there depend on it being non-null.
	 */
	public void setLocationListener_GPS(LocationListener listener) {
		this.m_LocListener_GPS = listener;
	}

	/**
	 * Used only for the network registration in startGPS and for removal in stopGPS.
	 */
	public void setLocationListener_NETWORK(LocationListener listener) {
		this.m_LocListener_NETWORK = listener;
	}

	/**
	 * Added in startGPS and removed in stopGPS, but only when it is non-null at those calls.
	 */
	public void setStatusListener(GpsStatus.Listener listener) {
		m_StatusListener = listener;
	}

}
