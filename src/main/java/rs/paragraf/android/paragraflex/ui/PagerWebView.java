package rs.paragraf.android.paragraflex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells the enclosing pager whether it can still scroll horizontally itself. The
 * pager takes the swipe only at an edge.
 */
public class PagerWebView extends WebView
		implements DocumentActivity.TabsViewPager.OnPageIsToScrollListener {

	public PagerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canScroll(int direction) {

		int mHScroll = computeHorizontalScrollOffset();
		// The maximum offset is content width minus visible width. For example, 1000 − 400 gives
		// 600. A result of 0 means the content fits.
		int mHRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

		boolean is = true;
		if (mHRange == 0) {
			is = false;
		}
		else if (direction < 0 && mHScroll <= 0) {
			// already at the left edge
			is = false;
		}
		else if (direction >= 0 && mHScroll >= mHRange - 1) {
			// already at the right edge
			is = false;
		}
		else {
			is = true;
		}

		return is;
	}
}
