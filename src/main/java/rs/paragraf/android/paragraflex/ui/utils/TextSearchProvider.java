/*
 * A content provider that stores recent search queries as suggestions under its own authority
 * string. It is configured once, in the constructor, using that authority and the queries mode.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.content.SearchRecentSuggestionsProvider;

public class TextSearchProvider extends SearchRecentSuggestionsProvider
{
	public final static String AUTHORITY = "rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider";

	public final static int MODE = DATABASE_MODE_QUERIES;

	public TextSearchProvider()
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}
