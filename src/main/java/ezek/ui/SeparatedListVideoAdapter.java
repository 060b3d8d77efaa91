package ezek.ui;

import android.content.Context;
import android.widget.ListView;

/**
 * The SeparatedListAdapter of the video list.
 */
public class SeparatedListVideoAdapter extends SeparatedListAdapter {

	public SeparatedListVideoAdapter(Context context, ListView listView, String tag) {
		super(context, listView, tag);
	}
}
