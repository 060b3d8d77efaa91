// Stand-in for SwipeListView (com.fortysevendeg.swipelistview, not served here): a ListView whose
// rows hold a front view over a back view, named in the layout by app:swipeFrontView and
// app:swipeBackView (res/values/attrs_swipelistview.xml; without them the whole row is the front).
// A sideways drag of a row, or a long press if allowed, slides its front view open as the swipe
// settings allow and shows the back view; a click on a front view calls onClickFrontView(position).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellavel.tccgra.R;

public class SwipeListView extends ListView {
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_ACTION_REVEAL = 0;

	private final int frontViewId, backViewId, touchSlop;
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL, swipeActionRight = SWIPE_ACTION_REVEAL;
	/** How much of a front view stays on screen when its row is open to the left / right. */
	private float offsetLeft, offsetRight;
	private long animationTime;
	private boolean swipeOpenOnLongPress = true;
	private BaseSwipeListViewListener listener;
	/** The open row (adapter position) and where its front view stands, or -1. */
	private int openPosition = -1;
	private float openX;
	private int touchPosition = -1;
	private float downX, startX;
	private boolean swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		frontViewId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
		backViewId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openPosition = -1;
		super.setAdapter(adapter);
	}

	private View front(View row) {
		return frontViewId == 0 ? row : row.findViewById(frontViewId);
	}

	private boolean allows(boolean left) {
		return swipeMode == SWIPE_MODE_BOTH && (left ? swipeActionLeft : swipeActionRight) == SWIPE_ACTION_REVEAL;
	}

	/** Where the front view of a row of this width stands when open to that side. */
	private float openAt(View row, boolean left) {
		return left ? -(row.getWidth() - offsetLeft) : row.getWidth() - offsetRight;
	}

	private void place(View row, float x, boolean animate) {
		View front = front(row);
		View back = backViewId == 0 ? null : row.findViewById(backViewId);
		if (front == null)
			return;
		if (back != null && x != 0)
			back.setVisibility(View.VISIBLE);
		Runnable hideBack = () -> {
			if (back != null && front.getTranslationX() == 0)
				back.setVisibility(View.INVISIBLE);
		};
		if (animate) {
			front.animate().translationX(x).setDuration(animationTime).withEndAction(hideBack);
		} else {
			front.setTranslationX(x);
			hideBack.run();
		}
	}

	/** Opens the row at position to x (0 closes it), closing any other open row. */
	private void open(int position, float x) {
		int first = getFirstVisiblePosition();
		if (openPosition != position && openPosition >= first && openPosition < first + getChildCount())
			place(getChildAt(openPosition - first), 0, true);
		openPosition = x == 0 ? -1 : position;
		openX = x;
		if (position >= first && position < first + getChildCount())
			place(getChildAt(position - first), x, true);
	}

	/** Binds the rows the ListView has just laid out (new or reused) to their position's state. */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = front(row);
			if (front == null)
				continue;
			front.setOnClickListener(v -> {
				if (listener != null)
					listener.onClickFrontView(getPositionForView(v));
			});
			front.setOnLongClickListener(v -> {
				if (!swipeOpenOnLongPress || !allows(true) && !allows(false))
					return false;
				int position = getPositionForView(v);
				open(position, position == openPosition ? 0 : openAt(row, allows(true)));
				return true;
			});
			place(row, getFirstVisiblePosition() + i == openPosition ? openX : 0, false);
		}
	}

	/** Follows a sideways drag of one row; true once the drag is a swipe. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swiping = false;
			downX = ev.getX();
			touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			startX = touchPosition != INVALID_POSITION && touchPosition == openPosition ? openX : 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (touchPosition == INVALID_POSITION)
				return false;
			float x = startX + ev.getX() - downX;
			if (x != 0 && !allows(x < 0))
				x = 0;
			if (!swiping && Math.abs(ev.getX() - downX) > touchSlop && x != startX)
				swiping = true;
			if (swiping)
				place(getChildAt(touchPosition - getFirstVisiblePosition()), x, false);
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping)
				return false;
			swiping = false;
			View row = getChildAt(touchPosition - getFirstVisiblePosition());
			float end = front(row).getTranslationX();
			float to = end == 0 ? 0 : openAt(row, end < 0);
			open(touchPosition, Math.abs(end) > Math.abs(to) / 2 ? to : 0);
			return true;
		}
		return swiping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}
}
