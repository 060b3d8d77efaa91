// Stand-in for Google Maps' Marker (not served here): a marker GoogleMap.addMarker made from its
// options; only its position changes afterwards (setPosition or a drag).
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;
	private final MarkerOptions options;
	private LatLng position;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
		this.position = options.position;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public float getZIndex() {
		return options.zIndex;
	}

	public boolean isDraggable() {
		return options.draggable;
	}
}
