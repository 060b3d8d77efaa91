/*
 * Supplies a custom balloon view for Google Map markers that have a title, showing the marker's
 * title and snippet.
 */
package ezek.map;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class BldInfoWindow implements GoogleMap.InfoWindowAdapter {
	LayoutInflater inflater = null;

	public BldInfoWindow(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map fall back to getInfoContents, and because that also returns
		// null, the map's default window is used.
		if (marker.getTitle() == null || marker.getTitle().equals("")) {
			return null;
		}
		// A fresh view is inflated on every call, with no parent.
		View v = inflater.inflate(R.layout.draw_balloon_overlay, null);
		TextView title = (TextView) v.findViewById(R.id.balloon_item_title);
		TextView snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		ImageView imageView = (ImageView) v
				.findViewById(R.id.balloon_disclosure);
		title.setText(marker.getTitle());
		// Without a snippet the disclosure image is hidden; with one, the title text turns white.
		if (marker.getSnippet() == null) {
			imageView.setVisibility(View.GONE);
		} else if (marker.getSnippet() != null) {
			title.setTextColor(Color.WHITE);
		}
		snippet.setText(marker.getSnippet());
		return v;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
