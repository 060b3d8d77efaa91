// Stand-in for Google Maps' Polygon (not served here): the screens only keep lists of this type
// and add none.
package com.google.android.gms.maps.model;

public final class Polygon {
}
