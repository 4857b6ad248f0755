package rs.paragraf.android.paragraflex.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import rs.paragraf.android.paragraflex.R;

/**
 * Shows the user settings. They are kept in the default shared preferences, where the screens
 * read them (for example "p_page_range", the page size of the document lists).
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.preferences);
	}
}
