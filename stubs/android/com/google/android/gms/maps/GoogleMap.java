// Stand-in for Google Maps' GoogleMap (not served here; a renderer and a service): draws no tiles,
// so camera moves and the my-location layer have no effect. It keeps what the screens give it
// (markers, map type, listeners) and calls their listeners as the real map does. A user's taps and
// drags on the map come in through clickMarker and dragMarker; an open info window is a view on the
// map that takes clicks.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	/** The map's view, set by SupportMapFragment; info windows are shown on it. */
	ViewGroup view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private int markerCount;
	private int mapType = MAP_TYPE_NORMAL;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private View infoWindow;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Called once the map has drawn; here on the main thread's next turn. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		handler.post(() -> {
			if (callback != null && mapLoadedCallback == callback) {
				mapLoadedCallback = null;
				callback.onMapLoaded();
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	public void setMapType(int type) {
		mapType = type;
		if (view != null)
			view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xFF3E5A3A : 0xFFE8E4D8);
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void moveCamera(CameraUpdate update) {
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	/**
	 * A tap on a marker: the click listener may take it; otherwise, if the marker has a title, its
	 * info window (from the adapter, else title and snippet) opens.
	 */
	public void clickMarker(final Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
			return;
		hideInfoWindow();
		if (marker.getTitle() == null || view == null)
			return;
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null && infoWindowAdapter != null)
			window = infoWindowAdapter.getInfoContents(marker);
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			text.setBackgroundColor(0xFFFFFFFF);
			window = text;
		}
		window.setOnClickListener(v -> {
			if (infoWindowClickListener != null)
				infoWindowClickListener.onInfoWindowClick(marker);
		});
		infoWindow = window;
		view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** The open info window, or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	private void hideInfoWindow() {
		if (infoWindow != null && view != null)
			view.removeView(infoWindow);
		infoWindow = null;
	}

	/** A long-press drag of a draggable marker to a new point. */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.isDraggable())
			return;
		if (markerDragListener != null)
			markerDragListener.onMarkerDragStart(marker);
		marker.setPosition(to);
		if (markerDragListener != null) {
			markerDragListener.onMarkerDrag(marker);
			markerDragListener.onMarkerDragEnd(marker);
		}
	}
}
