/*
 * Stand-in for the swipe-list library's BaseSwipeListViewListener: callbacks of a SwipeListView
 * with empty defaults; apps override the ones they need.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /** A tap on the front view of the row at position (the row was not swiped open). */
    public void onClickFrontView(int position) {
    }

    /** The row at position was swiped open; toRight tells the direction the front view moved. */
    public void onOpened(int position, boolean toRight) {
    }

    /** The row at position was closed again (swiped back, tapped or closeOpenedItems). */
    public void onClosed(int position, boolean fromRight) {
    }
}
