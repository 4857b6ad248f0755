/*
 * Shows an info screen with a version-history button, a row of views that open external pages, and
 * an action-bar home button that returns to SearchActivity. A view's click leads to openUri, which
 * picks an address string by the view's id and hands it to forward to start an external viewer. If
 * no installed app can handle it, openAltUri retries with a second set of addresses. If that also
 * fails, a toast is shown. Analytics tracking starts in onStart and stops in onStop.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import rs.paragraf.android.paragraflex.R;

import sheetrock.panda.changelog.ChangeLog;

public class InfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_info);
		init();
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
    	// Paired with activityStop in onStop, so analytics records each period the screen is
    	// visible.
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
	@Override
    protected void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }

	private void init() {
		// Enabling the home button makes the action-bar icon deliver android.R.id.home to
		// onOptionsItemSelected, which calls homeAction.
		getSupportActionBar().setHomeButtonEnabled(true);
		findViewById(R.id.b_version_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new ChangeLog is built on each click, and its full-log dialog shows the whole
				// version history.
				ChangeLog changeLog = new ChangeLog(InfoActivity.this);
			    changeLog.getFullLogDialog().show();
			}
		});
	}
	
	public void openUrl(String url){
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				homeAction();
				break;
			default:
				break;

		}
		// The superclass still receives the item after home handling, and its result is what this
		// method returns.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * launch SearchActivity
	 */
	private void homeAction() {
		Intent forwardIntent = new Intent(this, SearchActivity.class);		
		// With CLEAR_TOP, an existing SearchActivity in the task is brought forward and everything
		// above it is removed, instead of stacking a second copy; finish() then drops this screen
		// as well.
		forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(forwardIntent);
		finish();
	}

	/**
	 * open external application to URI selected by the id of the clicked view
	 * @param v view object used to start external application
	 */
	public void openUri(View v) {
		String address = "";
		switch (v.getId()) {
		case R.id.iv_act_info_paragraf:
			address = getResources().getString(R.string.url_info_paragraf);
			break;
		case R.id.iv_act_info_facebook:
			address = getResources().getString(R.string.url_info_facebook);
			break;
		case R.id.iv_act_info_twitter:
			address = getResources().getString(R.string.url_info_twitter);
			break;
		case R.id.iv_act_info_linkedin:
			address = getResources().getString(R.string.url_info_linkedin);
			break;
		case R.id.iv_act_info_youtube:
			address = getResources().getString(R.string.url_info_youtube);
			break;
		case R.id.iv_act_info_instagram:
			address = getResources().getString(R.string.url_info_instagram);
			break;
		default:
			break;
		}
		// ActivityNotFoundException here means no installed app accepted the address, so the
		// alternate lookup is tried.
		try {
			forward(address);
		} catch (ActivityNotFoundException e) {
			openAltUri(v);
		}
	}

	/**
	 * fallback that opens the alternative address uri for the clicked view
	 * @param v view object used to call this method
	 */
	private void openAltUri(View v) {
		String address = "";
		switch (v.getId()) {
		case R.id.iv_act_info_paragraf:
			address = getResources().getString(R.string.url_info_paragraf);
			break;
		case R.id.iv_act_info_facebook:
			// Only the Facebook case reads a different resource; every other id resolves to the
			// same string openUri already tried.
			address = getResources().getString(R.string.alt_url_info_facebook);
			break;
		case R.id.iv_act_info_twitter:
			address = getResources().getString(R.string.url_info_twitter);
			break;
		case R.id.iv_act_info_linkedin:
			address = getResources().getString(R.string.url_info_linkedin);
			break;
		case R.id.iv_act_info_youtube:
			address = getResources().getString(R.string.url_info_youtube);
			break;
		case R.id.iv_act_info_instagram:
			address = getResources().getString(R.string.url_info_instagram);
			break;
		default:
			break;
		}
		try {
			forward(address);
		} catch (ActivityNotFoundException e) {
			// Reached only after both the primary and the alternate attempt found no handler.
			Toast.makeText(InfoActivity.this, R.string.error_intent_start_page, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * launch intent to external application
	 * @param address
	 * @throws ActivityNotFoundException if no external application capable to handle intent exists
	 */
	private void forward(String address) throws ActivityNotFoundException {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// CATEGORY_BROWSABLE limits matching to activities that declare they can be opened from a
		// link.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(address));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw e;
		}
	}
}
