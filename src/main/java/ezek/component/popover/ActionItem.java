package ezek.component.popover;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction: an id, a title and an optional icon.
 */
public class ActionItem {
	private int actionId = -1;
	private String title;
	private Drawable icon;

	public ActionItem() {
	}

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getActionId() {
		return actionId;
	}
}
