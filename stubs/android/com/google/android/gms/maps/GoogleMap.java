// Stand-in for Google Maps' GoogleMap (not served here; a renderer and a service): draws no tiles.
// It keeps what the screens give it (markers, camera, map type, settings, listeners) and calls
// their listeners as the real map does. A user's taps and drags on the map come in through
// clickMarker and dragMarker; an open info window is a view on the map that takes clicks.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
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
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** A bounds move fits the box into the map's view less the padding (256 dp tiles, Web Mercator). */
	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			camera = new CameraPosition(update.target, update.zoom);
			return;
		}
		LatLngBounds b = update.bounds;
		float zoom = camera.zoom;
		if (view != null && view.getWidth() > 2 * update.padding && view.getHeight() > 2 * update.padding) {
			float density = view.getResources().getDisplayMetrics().density;
			double worldX = (b.northeast.longitude - b.southwest.longitude) / 360;
			double worldY = (mercator(b.northeast.latitude) - mercator(b.southwest.latitude)) / (2 * Math.PI);
			double fit = Math.min((view.getWidth() - 2 * update.padding) / density / 256 / worldX,
					(view.getHeight() - 2 * update.padding) / density / 256 / worldY);
			zoom = (float) Math.min(21, Math.log(fit) / Math.log(2));
		}
		camera = new CameraPosition(b.getCenter(), zoom);
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	/**
	 * A tap on a marker: the click listener may take it; otherwise the camera centres on the marker
	 * and, if it has a title, its info window (from the adapter, else title and snippet) opens.
	 */
	public void clickMarker(final Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
			return;
		camera = new CameraPosition(marker.getPosition(), camera.zoom);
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
