// Stand-in for Google Play services' ConnectionResult (not served here): the status code the map
// screens compare with SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
