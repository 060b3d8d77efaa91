/*
 * Flattens several adapters into one list: in insertion order, each section gives one header row
 * followed by its adapter's rows. Every position lookup walks the sections, subtracting each
 * section's size (its rows plus the header) until the position falls inside one. View types are
 * numbered with 0 for headers, and each section's own types are shifted past those of the sections
 * before it.
 */
package ezek.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list in sections: each section is a header row (the case's APP_NO, APP_PRJNAME and
 * APPUNIT_NAME) followed by the rows of its own adapter. A section can be replaced in place
 * through sections.put(key, adapter).
 */
public class SeparatedListAdapter extends BaseAdapter {
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final Map<String, Map<String, ?>> headers = new LinkedHashMap<String, Map<String, ?>>();
	private Context context;
	private static final int TYPE_SECTION_HEADER = 0;

	public SeparatedListAdapter(Context context, ListView listView, String tag) {
		this.context = context;
		// The rows hold text fields, which must be able to take the focus.
		listView.setItemsCanFocus(true);
	}

	public void addSection(String key, Map<String, ?> header, Adapter adapter) {
		headers.put(key, header);
		sections.put(key, adapter);
	}

	@Override
	public int getCount() {
		// Two sections of 2 and 3 rows give (2+1)+(3+1) = 7 positions.
		int total = 0;
		for (Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	/**
	 * Take section A with 2 rows and one type, then section B. Position 3 is past A's 3 positions,
	 * becomes 0 in B, and is B's header. Position 4 becomes 1 in B and gets type 2 plus B's type
	 * for its row 0. A position past the end gets -1, which is the list's ignore type.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers can't be clicked or selected.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public Object getItem(int position) {
		for (String key : sections.keySet()) {
			Adapter adapter = sections.get(key);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// A header position yields the header map passed to addSection.
				return headers.get(key);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (String key : sections.keySet()) {
			Adapter adapter = sections.get(key);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// Header views are type 0, so a recycled convertView here comes from another
				// header; one that isn't a TextView is still replaced.
				return headerView(headers.get(key), convertView);
			}
			if (position < size) {
				// The type offsets keep recycled views inside their own section's adapter.
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private View headerView(Map<String, ?> header, View convertView) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(0x0B, 0x3D, 0x6E));
		view.setText(header.get("APP_NO") + "  " + header.get("APP_PRJNAME") + "\n" + header.get("APPUNIT_NAME"));
		return view;
	}
}
