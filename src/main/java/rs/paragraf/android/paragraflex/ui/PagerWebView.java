/*
 * A WebView that tells the tabs pager whether its content can still scroll horizontally in a given
 * direction. It decides this from its current scroll offset, range and extent.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PagerWebView extends WebView
		implements DocumentActivity.TabsViewPager.OnPageIsToScrollListener {

	public PagerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canScroll(int direction) {

		int offset = computeHorizontalScrollOffset();
		// Largest offset possible, for example a range of 1500 and an extent of 1000 give 500.
		int maxOffset = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

		boolean scrollable = true;
		// The content is no wider than the view.
		if (maxOffset == 0) {
			scrollable = false;
		}
		else if (direction < 0 && offset <= 0) {
			// already at the left edge
			scrollable = false;
		}
		else if (direction >= 0 && offset >= maxOffset - 1) {
			// already at the right edge
			scrollable = false;
		}
		else {
			scrollable = true;
		}

		return scrollable;
	}
}
