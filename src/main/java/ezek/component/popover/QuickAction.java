/*
 * Builds a focusable PopupWindow with a coloured title above a ScrollView, whose vertical track
 * gets one TextView row per added ActionItem. Each row keeps its position and its item, so a tap
 * reports both to the listener and then closes the window. The selected index is kept apart from
 * the rows, and markSelected repaints every row from it after each addition and each change.
 */
package ezek.component.popover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up picker shown under a view: a title over a scrolling list of ActionItems. A tap on a
 * row tells the listener and closes the pop-up. Width and height are in dp.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private PopupWindow window;
	private LinearLayout track;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * -1 means no row is highlighted, and an index outside the rows also highlights none.
	 */
	private int selected = -1;
	private OnActionItemClickListener listener;
	private float density;

	public QuickAction(Context context, int orientation, int width, int height, String title) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setBackgroundColor(Color.rgb(0x0B, 0x3D, 0x6E));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setPadding(dp(8), dp(6), dp(8), dp(6));
		root.addView(titleView);
		ScrollView scroller = new ScrollView(context);
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.VERTICAL);
		scroller.addView(track);
		// Height 0 with weight 1 gives the list whatever the fixed window height leaves below the
		// title, and it scrolls when the rows don't fit.
		root.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		// Width and height arrive in dp and become pixels here; the true flag makes the window
		// focusable.
		window = new PopupWindow(root, dp(width), dp(height), true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
	}

	/**
	 * Rounds dp to pixels, e.g. 40 dp at density 1.5 gives 60 px.
	 */
	private int dp(int value) {
		return Math.round(value * density);
	}

	public void addActionItem(final ActionItem item) {
		// The position is taken before the add, so the first item is 0 and the order of the rows
		// in track matches actionItems.
		final int pos = actionItems.size();
		actionItems.add(item);
		TextView row = new TextView(context);
		row.setText(item.getTitle());
		row.setTextColor(Color.BLACK);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinHeight(dp(40));
		row.setPadding(dp(8), dp(4), dp(8), dp(4));
		if (item.getIcon() != null) {
			// setCompoundDrawables draws the icon only once bounds are set, so the icon is sized
			// to 24 dp here, which changes the Drawable itself.
			item.getIcon().setBounds(0, 0, dp(24), dp(24));
			row.setCompoundDrawables(item.getIcon(), null, null, null);
			row.setCompoundDrawablePadding(dp(6));
		}
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				window.dismiss();
			}
		});
		track.addView(row);
		// Repainting here lets a selection set before this row existed show once the row is added.
		markSelected();
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	/**
	 * Highlights the row at index.
	 */
	public void setActionItemSelected(int index) {
		selected = index;
		markSelected();
	}

	private void markSelected() {
		for (int i = 0; i < track.getChildCount(); i++) {
			track.getChildAt(i).setBackgroundColor(i == selected ? Color.rgb(0xDC, 0xEB, 0xF7) : Color.WHITE);
		}
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
