/*
 * Shows one document page in a WebView inside a tabbed pager and reloads it when the "letter"
 * preference changes, choosing the URL or URL_ALT argument by Preferences.getCyr(). onCreateView
 * builds the WebView once and keeps it; onActivityCreated loads it unless a page has already
 * finished, and registers the preference listener. DocumentWebViewClient shows a progress dialog
 * per page type, closes it on finish, error or failed authentication, and offers the session
 * credentials once per navigation. A search query runs an in-page find; postTextSearch then turns
 * on search mode, and onPrepareOptionsMenu and updateActionBar switch the menu items and the
 * action bar to match.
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

public class DocumentRemarkFragment extends SearchableFragment 
		implements DocumentActivity.TabsViewPager.OnPageIsToScrollListener,
			SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Argument keys for the two page addresses. loadContent picks one by Preferences.getCyr(), and
	 * isContentHost accepts the host of either.
	 */
	public static final String URL = "url";
	public static final String URL_ALT = "urlalt";
	
	/**
	 * Kept across view recreation. onCreateView reuses it, and onDestroyView only detaches it from
	 * its parent.
	 */
	private PagerWebView mWebView;
	
	/**
	 * Set only by postTextSearch when a find has matches, and cleared by exitSearchModeAction.
	 * Together with the drawer state it decides which menu items show and which action bar layout
	 * is used.
	 */
	private boolean mInSearchMode;
	private String mSearchQuery;
	
	/**
	 * Set in onPageFinished, so onActivityCreated does not load the page again when the fragment
	 * is reattached with its retained WebView.
	 */
	private boolean loaded;
	
	/**
	 * True between onStop and onStart. While it is set, an authentication failure still cancels
	 * the request but shows no dialogs.
	 */
	private boolean mTranzient;
	
	/** Whether the session credentials were already sent since the last followed link or load. */
	private boolean auth;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container with saved state yields no view. Any other case returns the retained
		// WebView, creating it on first use.
		if (container != null || savedInstanceState == null) {
	        if (mWebView == null) {
	        	mWebView = (PagerWebView) inflater.inflate(R.layout.frag_document_text, container, false);
	        	mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setAppCacheEnabled(true);
				// The limit is 1024 * 1000 = 1,024,000 bytes.
				mWebView.getSettings().setAppCacheMaxSize(1024 * 1000);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.setWebViewClient(new DocumentWebViewClient());
	        }
	        return mWebView;
		}
		return null;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (!loaded)
			loadContent();
		
		// Paired with unregisterListener in onDestroy rather than onDestroyView. A preference
		// change can therefore reload the retained WebView while it is detached.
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
		inflater.inflate(R.menu.menu_document_text, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
			
		// The drawer state hides every search item. The plain search item shows outside search
		// mode, and next/previous show inside it.
		final boolean isDrawer = ((BaseActivity) getActivity()).isDrawerOpen();
		
		for (int i = 0, size = menu.size(); i < size; i++) {
			switch (menu.getItem(i).getItemId()) {
			case R.id.action_item_search_document_text:
				menu.getItem(i).setVisible(!mInSearchMode && !isDrawer);
				break;
			case R.id.action_item_search_next_document_text:
			case R.id.action_item_search_previous_document_text:
				menu.getItem(i).setVisible(mInSearchMode && !isDrawer);
				break;
			}
		}
		
		// Called on every menu preparation, so the action bar follows both drawer and search
		// state.
		updateActionBar();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.action_item_print_document:
			createWebPrintJob(mWebView);
			break;
			
		case R.id.action_item_search_document_text:
			textSearchAction();
			break;
		case R.id.action_item_search_next_document_text:
			// true searches forward and false backward through the matches of the last find.
			mWebView.findNext(true);
			break;
		case R.id.action_item_search_previous_document_text:
			mWebView.findNext(false);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroyView() {
		// Detaching lets the retained WebView be added to a new container in the next
		// onCreateView. A view that still has a parent cannot be added elsewhere.
		if (mWebView != null && mWebView.getParent() != null) {
			((ViewGroup)mWebView.getParent()).removeView(mWebView);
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
		
		// An open drawer takes precedence over search mode and restores the plain title.
		if (((DocumentActivity) getSherlockActivity()).isDrawerOpen()) {
			actionBar.setCustomView(null);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		else if (mInSearchMode) {
			// A fresh action view is inflated on each call. It shows the current query, and its
			// clear icon leaves search mode.
			View actionView = getSherlockActivity().getLayoutInflater().inflate(R.layout.action_view_search, null);
			((TextView) actionView.findViewById(R.id.tv_action_view_search_query)).setText(mSearchQuery);
			ImageView clearsearch = (ImageView) actionView.findViewById(R.id.iv_action_view_clear_search);
			clearsearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitSearchModeAction();
				}
			});
			
			actionBar.setCustomView(actionView);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setCustomView(null);
			// Outside search mode the action bar goes back to list navigation. Search mode sets
			// standard navigation instead.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
	}

	private void loadContent() {
		// Offline, a dialog offers a retry that calls loadContent again, so this repeats until the
		// device is online or the user closes the dialog.
		if (NetworkService.isOnline()) {
			String url;
			if (Preferences.getCyr()) url = getArguments().getString(URL_ALT);	
			else url = getArguments().getString(URL);
			// A reload may offer the session credentials again.
			auth = false;
			mWebView.loadUrl(url);
		}
		else {
			FragmentDialogManager.AlertDialogBuilder builder =
					new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadContent();
					}
				})
				.setNegativeButton(R.string.close,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	private class DocumentWebViewClient extends WebViewClient {

		public DocumentWebViewClient() {
			super();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A followed link starts a new navigation, which may again use the credentials once.
			// Loading it here and returning true keeps the navigation inside this WebView.
			auth = false;
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Skipped when the fragment is not attached to an activity.
			if (getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				// The "_i.htm" / "_f.htm" mapping to dialog tags is repeated in
				// onReceivedHttpAuthRequest, onReceivedError and onPageFinished. All four must agree,
				// or the dialog that is shown never gets closed. A match at index 0 does not count.
				if (url.indexOf("_i.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_COR;
				
				else if (url.indexOf("_f.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_MRK;
				else tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_RMRK;
				// Each tag opens a separate dialog. For example, a URL ending "doc_i.htm" opens
				// TAG_DIALOG_PROGRESS_COR, and onPageFinished must close that same tag.
				new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog
					(getSherlockActivity().getSupportFragmentManager(), tag);
			}
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Stored credentials are offered only once per navigation, and only to the host of the
			// URL or URL_ALT argument. A second challenge, or a challenge from any other host, is
			// cancelled and shows the error dialog instead of retrying in a loop.
			if (!auth && isContentHost(host)) {
				handler.proceed(Preferences.getSessionUsername(), Preferences.getSessionPassword());
				auth = true;
				return;
			}
			handler.cancel();
			if (!mTranzient && getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				// The tag comes from the WebView's current URL, not from the host that sent the
				// challenge.
				if (view.getUrl().indexOf("_i.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_COR;
				else if (view.getUrl().indexOf("_f.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_MRK;
				else tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_RMRK;
				FragmentDialogManager.closeDialog
					(getSherlockActivity().getSupportFragmentManager(), tag);

				FragmentDialogManager.AlertDialogBuilder builder =
						new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
				builder.setTitle(R.string.info).setMessage(R.string.error_auth)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}});
				
				FragmentDialogManager.showAlertDialog(builder,
						FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A load error only closes the progress dialog and shows no alert.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				if (failingUrl.indexOf("_i.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_COR;
				else if (failingUrl.indexOf("_f.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_MRK;
				else tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_RMRK;
				FragmentDialogManager.closeDialog(
						getSherlockActivity().getSupportFragmentManager(), tag);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Set even when no activity is attached, so a finished load always blocks the
			// automatic reload in onActivityCreated.
			loaded = true;
			if (getSherlockActivity() != null) {
				FragmentDialogManager.DialogTag tag;
				if (url.indexOf("_i.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_COR;
				else if (url.indexOf("_f.htm") > 0) tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_MRK;
				else tag = FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_RMRK;
				FragmentDialogManager.closeDialog(
						getSherlockActivity().getSupportFragmentManager(), tag);
			}
		}
	}
	
	private boolean isContentHost(String host) {
		Bundle args = getArguments();
		if (host == null || args == null) return false;
		for (String key : new String[] { URL, URL_ALT }) {
			String url = args.getString(key);
			if (url != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) return true;
		}
		return false;
	}
	
	/**
	 * Clears the query state, rebuilds the action bar, invalidates the menu so the plain search
	 * item returns, and removes the match highlights.
	 */
	private void exitSearchModeAction() {
		mInSearchMode = false;
		mSearchQuery = null;
		updateActionBar();
		getSherlockActivity().invalidateOptionsMenu();
		
		mWebView.clearMatches();
	}
	
	@Override
	public void onSearchQueryReceived(final String query) {
		// On Jelly Bean and later the find runs asynchronously. The listener is removed once
		// counting is done, so later results from findNext do not call postTextSearch again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.setFindListener(new WebView.FindListener() {	
				@SuppressWarnings("deprecation")
				@Override
				public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
					if (isDoneCounting) {
						postTextSearch(numberOfMatches, query);
						mWebView.setFindListener(null);
					}
				}
			});
			mWebView.findAllAsync(query);
		}
		else {
			// Older platforms use the synchronous findAll, which returns the match count directly.
			@SuppressWarnings("deprecation")
			int numberOfMatches = mWebView.findAll(query);
			
			postTextSearch(numberOfMatches, query);
		}
	}
	
	private void postTextSearch(int numberOfMatches, String query) {
		// With zero matches only a toast appears, and the current search mode and query stay as
		// they were.
		if (numberOfMatches != 0) { 
			mInSearchMode = true;
			mSearchQuery = query;
			
			// The query goes into recent suggestions only when it found something.
			saveSearchQuery(query);
			
			getSherlockActivity().invalidateOptionsMenu();
		}
		else {
			Toast.makeText(getSherlockActivity(), R.string.ab_searched_text_no_result, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void saveSearchQuery(final String query) {
		// The authority string names the TextSearchProvider class, and the mode comes from the
		// same provider.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getSherlockActivity(),
				"rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider", TextSearchProvider.MODE);
		suggestions.saveRecentQuery(query, null);
	}
	
	/**
	 * Performs in-text search, using system's default search manager.
	 */
	private void textSearchAction() {
		if (!isTextSearchSupported()) {
			Toast.makeText(getActivity(), R.string.unsupported_webview_highlithing,
					Toast.LENGTH_SHORT).show();
		}
		else {
			// The activity's search request later delivers the query to onSearchQueryReceived.
			getSherlockActivity().onSearchRequested();
		}
	}
	
	/**
	 * Returns whether text-searching functionality in WebView is supported.
	 * It uses reflection to discover whether it finds a method
	 * "setFindIsUp". In case of success, tries to invoke it.
	 * 
	 * @return <code>false</code> iff discovering or invoking the method failed.
	 */
	private boolean isTextSearchSupported() {
		// The loop's end also returns true when no method named setFindIsUp exists. Only an
		// exception from reflection or invoke gives false.
		try {
			final Method[] declaredMethods =
				android.webkit.WebView.class.getDeclaredMethods();
			for (Method m : declaredMethods) {
				if (m.getName().equalsIgnoreCase("setFindIsUp")) {
					m.invoke(mWebView, true);
					return true;
				}
			}
			return true;
		}
		catch (Throwable t) {
			return false;
		}
	}
	
	@Override
	public boolean canScroll(int direction) {
		// The pager asks this before swiping, so a WebView that can still scroll in that direction
		// keeps the gesture.
		return mWebView.canScroll(direction);
	}
	
	/**
	 * Listens for the user setting changes.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Only the "letter" key reloads. The reload picks URL or URL_ALT again and resets auth.
		if ("letter".equals(key)) {
			loadContent();
		}
	}

	interface OnTextLoadedListener {
		void onTextLoaded();
	}
}
