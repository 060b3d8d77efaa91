// Stand-in for Google Maps' CameraUpdate (not served here): a camera move, which the stand-in map,
// drawing nothing, takes and ignores.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
