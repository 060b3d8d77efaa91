package com.sellavel.tccgra.swipelistview;

import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * The swipe settings that every photo and record list applies to its SwipeListView: rows open
 * to both sides to show the delete button behind them.
 */
public class SettingsManager {
	private static SettingsManager instance = null;

	private int swipeMode = SwipeListView.SWIPE_MODE_BOTH;
	private int swipeActionLeft = SwipeListView.SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SwipeListView.SWIPE_ACTION_REVEAL;
	private long swipeAnimationTime = 0;
	private boolean swipeOpenOnLongPress = true;

	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	public int getSwipeMode() {
		return swipeMode;
	}

	public int getSwipeActionLeft() {
		return swipeActionLeft;
	}

	public int getSwipeActionRight() {
		return swipeActionRight;
	}

	public long getSwipeAnimationTime() {
		return swipeAnimationTime;
	}

	public boolean isSwipeOpenOnLongPress() {
		return swipeOpenOnLongPress;
	}
}
