/*
 * Shows one document page in a PagerWebView and adds in-page text search with an action-bar search
 * mode. Loading goes through loadContent, which runs on first activity creation, on a change of
 * the "letter" preference, and from the offline dialog's retry button. It picks one of two
 * argument URLs by a preference. DocumentWebViewClient keeps links inside the view, shows and
 * closes a progress dialog for each page, and answers HTTP auth challenges. Search state lives in
 * mInSearchMode and mSearchQuery: postTextSearch sets it when matches are found,
 * exitSearchModeAction clears it, and both refresh the menu and the action bar. The auth flag is
 * shared between loadContent and the client.
 */
package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Method;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider;

public class DocumentMetadataFragment extends SearchableFragment
								      implements DocumentActivity.TabsViewPager.OnPageIsToScrollListener,
								      SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set when any page finishes loading; onActivityCreated then skips loadContent, so the WebView
	 * kept on this fragment instance isn't reloaded when its view is recreated.
	 */
	private boolean loaded; 
	/**
	 * Search mode turns on only after a query finds at least one match; mSearchQuery holds that
	 * query for the action-bar view and is null after leaving search mode.
	 */
	private boolean mInSearchMode; 
	private String mSearchQuery; 
	/**
	 * True between onStop and onStart; while it is set, a refused auth challenge is cancelled
	 * without showing the error dialog.
	 */
	private boolean mTranzient;
	/**
	 * Whether the session credentials were already sent since the last followed link or load.
	 */
	private boolean auth;
	
	/**
	 * Built once per fragment instance in onCreateView and reused afterwards; onDestroyView
	 * detaches it from its parent so it can be returned again.
	 */
	private PagerWebView mWebView;

	/**
	 * Argument keys for the two page URLs; loadContent reads URL_ALT when Preferences.getCyr() is
	 * true, otherwise URL.
	 */
	public static final String URL = "url";
	public static final String URL_ALT = "urlalt";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
		setHasOptionsMenu(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// When the fragment is restored from saved state with no container to attach to, no view
		// is created.
		if (container == null && savedInstanceState != null) {
			return null;
		}
		else {
			// Later view creations reuse the existing WebView with its loaded page; only the first
			// call builds and configures one.
			if (mWebView == null) {
				mWebView = (PagerWebView) inflater.inflate(R.layout.frag_document_text,
								                           container, false);
				// JavaScript is needed for the javascript: URL that onPageFinished loads to hide
				// the last link.
				mWebView.getSettings().setJavaScriptEnabled(true); 
				mWebView.getSettings().setAppCacheEnabled(true);
				// The limit is in bytes: 1024000 bytes is 1000 KiB.
				mWebView.getSettings().setAppCacheMaxSize(1024000);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.setWebViewClient(new DocumentWebViewClient());				
			}
			return mWebView;			
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (!loaded) {
			loadContent();
		}
		// Registers for preference changes so a "letter" change reloads the page; it is
		// unregistered only in onDestroy.
		Preferences.registerListener(this);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mTranzient = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mTranzient = true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_document_about, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		super.onPrepareOptionsMenu(menu);
		// The cast requires the host to be a BaseActivity.
		boolean isDrawer = ((BaseActivity)getActivity()).isDrawerOpen();		
		
		int size = menu.size();
		for(int i = 0; i < size; i++) {
			// For example, with mInSearchMode true and the drawer closed, the search item is
			// hidden and next/previous are shown; with the drawer open, all three are hidden.
			switch(menu.getItem(i).getItemId()) {
			case R.id.action_item_search_document_about: {
				menu.getItem(i).setVisible(!mInSearchMode && !isDrawer);
				break;
			}
			case R.id.action_item_search_next_document_about:
			case R.id.action_item_search_previous_document_about: {
				menu.getItem(i).setVisible(mInSearchMode && !isDrawer);	
				break;
			}
			}
		}
		// The action bar is rebuilt each time the menu is prepared, so invalidateOptionsMenu
		// refreshes both.
		updateActionBar();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case R.id.action_item_search_document_about: {
			textSearchAction();
			break;				
		}
		case R.id.action_item_search_next_document_about: {
			// findNext(true) moves to the next highlighted match, false to the previous one.
			mWebView.findNext(true);	
			break;				
		}
		case R.id.action_item_search_previous_document_about: {
			mWebView.findNext(false);	
			break;
		}		
		case R.id.action_item_print_document: {
			createWebPrintJob(mWebView);
			break;
		}
		}
		// Every item, handled here or not, is also passed to the superclass, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
			
	@Override
	public void onDestroyView() {	
		// The kept WebView must leave its old parent before onCreateView returns it again, because
		// a view that still has a parent can't be added to another.
		if (mWebView != null && mWebView.getParent() != null) {
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {			
		Preferences.unregisterListener(this);
		super.onDestroy();
	}
	
	private void updateActionBar() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// The host must be a DocumentActivity here. With the drawer open, the custom view is
		// dropped and the plain title is shown, whatever the search state.
		if (((DocumentActivity)getSherlockActivity()).isDrawerOpen()) {			
			actionBar.setCustomView(null);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			if (mInSearchMode) {
				// A fresh view is inflated on each call, with no parent; its clear icon leaves
				// search mode.
				View actionView = getSherlockActivity().getLayoutInflater().inflate(R.layout.action_view_search, null);
				((TextView) actionView.findViewById(R.id.tv_action_view_search_query))
										.setText(mSearchQuery); 
				ImageView clearsearch = ((ImageView) actionView.findViewById(R.id.iv_action_view_clear_search));
				clearsearch.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						exitSearchModeAction();
					}
				});
				actionBar.setCustomView(actionView);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			} else {
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setCustomView(null);
					// List navigation is restored only when search mode is off and the drawer is
					// closed.
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);				
				}
			}
	}	
	
	private void loadContent() {	
		if (NetworkService.isOnline()) {
			String url;
			if (Preferences.getCyr())
				url = getArguments().getString(URL_ALT);
			else
				url = getArguments().getString(URL);
			// A new load may offer the session credentials again.
			auth = false;
			mWebView.loadUrl(url);
		} else {
			// When offline, nothing is loaded. The dialog's repeat button calls loadContent again,
			// which checks the connection once more; close only dismisses the dialog.
			FragmentDialogManager.AlertDialogBuilder db = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			db.setTitle(R.string.info)
			  .setMessage(R.string.error_no_internet)
			  .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadContent();
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
			FragmentDialogManager.showAlertDialog(db, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	private void exitSearchModeAction() {
		mInSearchMode = false; 
		mSearchQuery = null;
		
		updateActionBar();
		// Invalidating the menu makes onPrepareOptionsMenu show the search item again and call
		// updateActionBar once more.
		getSherlockActivity().invalidateOptionsMenu();
		
		mWebView.clearMatches(); // clears text-search 
	}
	
	interface OnTextLoadedListener {
		void onTextLoaded();
	}
	
	@Override
	public void onSearchQueryReceived(final String query) {
		// From API 16, the search runs asynchronously and the match count arrives through a
		// FindListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.setFindListener(new WebView.FindListener() {				
			    @Override
			    public void onFindResultReceived (int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
			        // Only the final count is used. Removing the listener afterwards keeps later
			        // find callbacks from calling postTextSearch again.
			        if (isDoneCounting) {
			            postTextSearch(numberOfMatches, query);
			            mWebView.setFindListener(null);
			        }
			    }
			});
			mWebView.findAllAsync(query);
		}
		else {
			// Older versions use the blocking findAll, which returns the match count directly.
			int numberOfMatches = mWebView.findAll(query);
			postTextSearch(numberOfMatches, query);
		}
		
	}		

	private void postTextSearch(int numberOfMatches, String query) {
	    // Zero matches only shows a toast and leaves the search state unchanged, so an earlier
	    // search mode stays on; any other count enters search mode with this query.
	    if (numberOfMatches != 0) {
			mInSearchMode = true;
			mSearchQuery = query;
			saveSearchQuery(query);
			
			getSherlockActivity().invalidateOptionsMenu(); // menu items visibility redraw
		}
		else {
			Toast.makeText(getSherlockActivity(), R.string.ab_searched_text_no_result,
						   Toast.LENGTH_SHORT).show();
		}
	}
	
	private void saveSearchQuery(String query) {
		// The authority string must match the one TextSearchProvider is registered under; null
		// leaves the suggestion's second line empty.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getSherlockActivity(),
								"rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider", TextSearchProvider.MODE);
		suggestions.saveRecentQuery(query, null);
	}
	
	private void textSearchAction() {
		if (!isTextSearchSupported()) { 
			Toast.makeText(getActivity(), R.string.unsupported_webview_highlithing, Toast.LENGTH_SHORT).show();
		} else {
			getSherlockActivity().onSearchRequested();
		}
	}
	
	// Supported unless the hidden setFindIsUp method exists and fails when invoked
	private boolean isTextSearchSupported () {
		boolean supported;
		try {
			supported = true;
			// Scans WebView's own declared methods by name, case-insensitively, and invokes the
			// first match on mWebView with true. If none exists, supported stays true; any
			// reflection or invocation failure makes it false.
			Method[] methods = WebView.class.getDeclaredMethods();
           
			for (Method method : methods) {
			    if (method.getName().equalsIgnoreCase("setFindIsUp")) {
			    	method.invoke(mWebView, true);
			   		break;
			    }
			}
		} catch (Throwable t) {
			supported = false;
		}	
        return supported;
	}
	
	@Override
	public boolean canScroll(int direction) {
		// The pager's scroll check is delegated to the WebView.
		return mWebView.canScroll(direction);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		 // Only the "letter" key reloads; loadContent then picks URL or URL_ALT again from
		 // Preferences.getCyr().
		 if ("letter".equals(key)) {
			 loadContent();
		 }
		
	}
	
	/**
	 * Keeps navigation inside the WebView and ties each page load to a progress dialog and to the
	 * auth flag.
	 */
	private class DocumentWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each followed link resets auth so the new page can be answered with the credentials
			// once. Returning true means this client has handled the URL.
			auth = false;
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				// The tag is chosen by the same rule here, in onReceivedHttpAuthRequest, in
				// onReceivedError and in onPageFinished, so the dialog closed matches the one shown.
				// A URL starting with "actmetadeta" at index 0 gets the META tag.
				if (url.indexOf("actmetadeta") > 0) {
					tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS;
				} else {
					tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_META;
				}
				new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity().getSupportFragmentManager(),
								tag);
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// The first challenge from the app's server is answered with the session credentials.
			// A second one on the same navigation means they were refused, and a challenge from
			// any other host gets none: the request is cancelled, and an error is shown only if
			// the fragment is started and attached.
			if (!auth && host.equalsIgnoreCase(Uri.parse(Preferences.getServerDomain().mUrl).getHost())) {
				handler.proceed(Preferences.getSessionUsername(), Preferences.getSessionPassword());
				auth = true;
			} else {
				handler.cancel();
				if (!mTranzient) {
					if (getSherlockActivity() != null) {
						FragmentDialogManager.DialogTag tag;
						// The tag to close is picked from the WebView's current URL, since this
						// callback gets no URL.
						if (view.getUrl().indexOf("actmetadeta") > 0) {
							tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS;
						} else {
							tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_META;
						}
						FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
				    			tag);
						FragmentDialogManager.AlertDialogBuilder db = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
						db.setTitle(R.string.info)
						  .setMessage(R.string.error_auth)
						  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
						FragmentDialogManager.showAlertDialog(db, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);						
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Closes the progress dialog so it doesn't stay up after a failed load; nothing else
			// reports the error.
			if (getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				if (failingUrl.indexOf("actmetadeta") > 0) {
					tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS;
				} else {
					tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_META;
				}
		    	FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
		    				tag);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Also set after every later link load, not only the first page.
			loaded = true;
			// hides the last link on the page
			view.loadUrl("javascript:(function (){var hyperlink = document.getElementsByTagName('a'); if (hyperlink.length > 0) {hyperlink[hyperlink.length - 1].style.display = 'none';}})();");
			if (getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				if (url.indexOf("actmetadeta") > 0) {
					tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS;
				} else {
					tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_META;
				}
		    	FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
		    				tag);
			}
		}
	}

}
