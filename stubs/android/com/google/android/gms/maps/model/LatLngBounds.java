// Stand-in for Google Maps' LatLngBounds (not served here): what its Builder builds from the points
// included, which the stand-in map, drawing nothing, only takes; building from none fails as the
// real one does.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	private LatLngBounds() {
	}

	public static final class Builder {
		private boolean empty = true;

		public Builder include(LatLng point) {
			empty = false;
			return this;
		}

		public LatLngBounds build() {
			if (empty)
				throw new IllegalStateException("no included points");
			return new LatLngBounds();
		}
	}
}
