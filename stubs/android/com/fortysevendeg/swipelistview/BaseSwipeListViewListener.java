// Stand-in for SwipeListView's BaseSwipeListViewListener (com.fortysevendeg.swipelistview, not served
// here): the screens override onClickFrontView, called when a row's front view is clicked.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
	public void onClickFrontView(int position) {
	}
}
