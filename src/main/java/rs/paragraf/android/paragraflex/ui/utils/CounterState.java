package rs.paragraf.android.paragraflex.ui.utils;

import rs.paragraf.android.paragraflex.R;

/**
 * Both constants carry the same style, so getStyle never tells them apart.
 */
@Deprecated
public enum CounterState {
	/**
	 * Document 'read status' - 'not-read', 'default'.
	 */
	STATE_NORMAL(R.style.Widget_Lex_Counter),
	
	/**
	 * Document 'read status' - 'read', 'selected'.
	 */	
	STATE_SELECTED(R.style.Widget_Lex_Counter);
	
	private int mStyle;
	
	private CounterState(int style) {
		mStyle = style;
	}
	
	public int getStyle() {
		return mStyle;
	}
}
