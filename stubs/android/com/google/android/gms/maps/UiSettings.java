// Stand-in for Google Maps' UiSettings (not served here): the two switches the screens set, which
// the stand-in map, showing no controls, takes and ignores.
package com.google.android.gms.maps;

public class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
