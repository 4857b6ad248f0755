/*
 * Stand-in for the swipe-list library's SwipeListView: a ListView whose rows have a front view
 * over a back view (ids from the swipeFrontView / swipeBackView attributes). A horizontal drag
 * or fling on a row moves its front view aside so the back view shows; a tap on a closed row
 * goes to BaseSwipeListViewListener.onClickFrontView (a tap on an open row closes it); a long
 * press goes to the ListView's OnItemLongClickListener with the row's front view, which is where
 * the press lands in the library. Rows are closed again by
 * closeOpenedItems() and whenever the list recycles them.
 */
package com.fortysevendeg.swipelistview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {
    private int frontViewId;
    private int backViewId;
    private BaseSwipeListViewListener swipeListener;

    /** Row views whose front view is currently moved aside. */
    private final Set<View> openRows = new LinkedHashSet<View>();

    private final int touchSlop;
    private final int flingVelocity;

    // State of the current gesture.
    private float downX;
    private float downY;
    private View downRow;
    private float startTranslation;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
            frontViewId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
            backViewId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
            a.recycle();
        }
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        flingVelocity = config.getScaledMinimumFlingVelocity() * 4;

        // A row that leaves the screen (or is rebound after a data change) is shown closed.
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View row) {
                openRows.remove(row);
                showClosed(row);
            }
        });
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        swipeListener = listener;
    }

    /** Closes every row that is swiped open. */
    public void closeOpenedItems() {
        for (View row : new ArrayList<View>(openRows)) {
            closeRow(row);
        }
    }

    /** A new row starts closed: its back view stays hidden (and untouchable) until it is swiped. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!openRows.contains(child)) {
            showClosed(child);
        }
    }

    /** The listener is handed the front view of the pressed row. */
    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                View front = frontOf(row);
                return listener.onItemLongClick(parent, front != null ? front : row, position, id);
            }
        });
    }

    /** Taps land here (instead of toggling the check state of the row). */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (view != null && openRows.contains(view)) {
            closeRow(view);
            return true;
        }
        if (swipeListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            swipeListener.onClickFrontView(position);
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onTouchEvent(ev);
    }

    /** Follows a horizontal drag on a row; true while the event belongs to such a swipe. */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                int position = pointToPosition((int) downX, (int) downY);
                downRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                View front = frontOf(downRow);
                if (front == null) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping) {
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
                        return false;
                    }
                    startSwipe(ev, front);
                }
                float width = downRow.getWidth();
                front.setTranslationX(Math.max(-width, Math.min(width, startTranslation + dx)));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasSwiping = swiping;
                if (swiping) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                    finishSwipe(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                swiping = false;
                downRow = null;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return wasSwiping;
            }
            default:
                return swiping;
        }
    }

    private void startSwipe(MotionEvent ev, View front) {
        swiping = true;
        downX = ev.getX();
        startTranslation = front.getTranslationX();
        View back = backOf(downRow);
        if (back != null) {
            back.setVisibility(VISIBLE);
        }
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Drop the list's own pending tap / long press for this gesture.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Settles the dragged row open or closed, by fling direction or by how far it was dragged. */
    private void finishSwipe(boolean cancelled) {
        View row = downRow;
        View front = frontOf(row);
        if (front == null) {
            return;
        }
        float width = row.getWidth();
        float translation = front.getTranslationX();
        boolean open;
        if (cancelled) {
            open = openRows.contains(row);
        } else {
            open = Math.abs(translation) > width / 3;
            if (velocityTracker != null) {
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                if (Math.abs(vx) >= flingVelocity && Math.abs(vx) > Math.abs(velocityTracker.getYVelocity())) {
                    // A fling away from the centre opens the row, one back towards it closes it.
                    open = translation != 0 && (vx > 0) == (translation > 0);
                }
            }
        }
        if (open) {
            openRow(row, translation > 0 || (translation == 0 && startTranslation > 0));
        } else {
            closeRow(row);
        }
    }

    private void openRow(View row, boolean toRight) {
        View front = frontOf(row);
        front.setTranslationX(toRight ? row.getWidth() : -row.getWidth());
        View back = backOf(row);
        if (back != null) {
            back.setVisibility(VISIBLE);
        }
        if (openRows.add(row) && swipeListener != null) {
            swipeListener.onOpened(getPositionForView(row), toRight);
        }
    }

    private void closeRow(View row) {
        View front = frontOf(row);
        boolean fromRight = front != null && front.getTranslationX() > 0;
        showClosed(row);
        if (openRows.remove(row) && swipeListener != null) {
            int position = getPositionForView(row);
            if (position != INVALID_POSITION) {
                swipeListener.onClosed(position, fromRight);
            }
        }
    }

    private void showClosed(View row) {
        View front = frontOf(row);
        if (front != null) {
            front.setTranslationX(0);
        }
        View back = backOf(row);
        if (back != null) {
            back.setVisibility(INVISIBLE);
        }
    }

    private View frontOf(View row) {
        return row == null || frontViewId == 0 ? null : row.findViewById(frontViewId);
    }

    private View backOf(View row) {
        return row == null || backViewId == 0 ? null : row.findViewById(backViewId);
    }
}
