/*
 * Pairs each relation tab with a drawable id and a label resolved once at class initialisation, so
 * Lex must supply a context when the enum is first used.
 */
package rs.paragraf.android.paragraflex.common.utils;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;

public enum RelationType {
	TYPE_HIERARCHY(R.drawable.hierarchy, R.string.relation_hierarchy),		/** hijerarhija akta */
	TYPE_HISTORY(R.drawable.history, R.string.relation_history),			/** istorija akta */
	TYPE_DOCUMENTS(R.drawable.documents, R.string.relation_documents),		/** dokumenti povezani sa datim aktom */
	TYPE_ACT_PARTS(R.drawable.parts, R.string.relation_act_parts);			/** delovi akta */

	RelationType(int imageId, int stringId) {
		mDrawableId = imageId;
		mName = Lex.getContext().getResources().getString(stringId);
	}

	/**
	 * Returns the cached label; later locale changes do not reach it.
	 */
	public String getName() {
		return mName;
	}

	public int getDrawableId() {
		return mDrawableId;
	}

	int mDrawableId;
	String mName;
}
