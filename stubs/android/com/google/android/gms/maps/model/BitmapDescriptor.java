// Stand-in for Google Maps' BitmapDescriptor (not served here): a marker's icon, which the stand-in
// map, drawing nothing, doesn't keep.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
