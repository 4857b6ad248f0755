/*
 * TextView that shows its text as is when the text is an integer up to a maximum count, set by the
 * maxCount XML attribute (default 99). A larger integer shows as the maximum followed by "+", and
 * text that isn't an integer shows as "?". Every setText call passes through getSubstitute, so
 * "150" becomes "99+" while "42" stays.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.ui.utils.CounterState;

public class Counter extends TextView {

	private static final int ATTRIBUTE_MAXCOUNT_DEFAULT = 99;
	
	private CounterState state;
	
	private int mMaxCount;
	
	/**
	 * Doesn't call init, so mMaxCount stays 0 and text is shown unchanged.
	 */
	public Counter(Context context) {
		super(context);
	}
	
	public Counter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public Counter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(getSubstitute(text), type);
	}
	
	private void init(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Counter, 0, 0);
		try {
			mMaxCount = ta.getInt(R.styleable.Counter_maxCount, ATTRIBUTE_MAXCOUNT_DEFAULT);
			// protection from wrong XML attribute values
			if(mMaxCount <= 0)
				mMaxCount = ATTRIBUTE_MAXCOUNT_DEFAULT;
			// set the text again so that the max count is applied to it
			CharSequence text = getText();
			// Text set by the superclass constructor went through while mMaxCount was still 0.
			// Empty text is skipped because parsing it fails and would show "?".
			if(!text.toString().isEmpty())
				this.setText(text);
		} finally {
			ta.recycle();
		}
	}
	
	private CharSequence getSubstitute(CharSequence text) {
		if(mMaxCount > 0) {
			try {
				// is it number?
				int seqNumber = Integer.valueOf(text.toString());
				int thres = mMaxCount;
				if(seqNumber > thres) {
					text = thres + "+";
				}
			} catch (NumberFormatException e) {
				text = "?";
			}
		}
		return text;
	}

}
