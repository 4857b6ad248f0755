package rs.paragraf.android.paragraflex.common.utils;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;

/**
 * Enum {@code HierarchyType} used to define hierarchy type between documents
 */
public enum HierarchyType {
	TYPE_SUPER(R.string.relation_hierarchy_super),	/** defines super relations*/
	TYPE_SUB(R.string.relation_hierarchy_sub);		/** defines sub relations*/

	HierarchyType(int resId) {
		mLabel = Lex.getContext().getResources().getString(resId);
	}

	@Override
	public String toString() {
		return mLabel;
	}

	private String mLabel;
}
