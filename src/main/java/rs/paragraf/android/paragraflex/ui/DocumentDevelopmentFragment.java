/*
 * Displays the web page at the URL given in the arguments inside a PagerWebView, which the
 * fragment keeps and reuses when its view is rebuilt. The page can be searched, or passed to
 * createWebPrintJob for printing. DocumentWebViewClient shows a progress dialog while a page
 * loads, closes it on finish or error, and answers HTTP auth challenges from the document's host
 * with the session credentials. A search query goes through postTextSearch, which turns on search
 * mode; onPrepareOptionsMenu and updateActionBar then swap the menu items and the action bar's
 * custom view, and exitSearchModeAction turns the mode off.
 */
package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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

public class DocumentDevelopmentFragment extends SearchableFragment implements DocumentActivity.TabsViewPager.OnPageIsToScrollListener {

	public static final String URL = "url";
	
	/**
	 * Created once in onCreateView and kept for the fragment's life, so the loaded page survives
	 * view recreation.
	 */
	private PagerWebView mWebView;
	
	private boolean mInSearchMode;
	private String mSearchQuery;
	
	/**
	 * True between onStop and onStart; the auth-failure alert is not shown while it is set.
	 */
	private boolean mTranzient;

	/**
	 * Set once any page finishes loading, so that onActivityCreated doesn't load the URL again.
	 */
	private boolean loaded;

	// GETTERS, SETTERS ------------------------------------------------------------------

	public boolean isInSearchMode() {
		return mInSearchMode;
	}

	// EVENT HANDLERS --------------------------------------------------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Relies on onCreateView having already created mWebView.
		if (!loaded) {
			loadContent();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_document_text, menu);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// if configuration changes only re-inflate view
		if (container == null && savedInstanceState != null) {
			view = null;
		} else {
			if (mWebView == null) {

				mWebView = (PagerWebView) inflater.inflate(R.layout.frag_document_text, container, false);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setAppCacheEnabled(true);
				// 1024 * 1000 = 1,024,000 bytes of application cache.
				mWebView.getSettings().setAppCacheMaxSize(1024 * 1000);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setSupportZoom(true);
				mWebView.setWebViewClient(new DocumentWebViewClient());
			}
			view = mWebView;
		}
		return view;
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
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Detaching the reused web view matters because adding a view that still has a parent to
	 * another container throws an IllegalStateException.
	 */
	@Override
	public void onDestroyView() {
		// remove so it can attach again later
		if (mWebView != null && mWebView.getParent() != null) {
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
		}
		super.onDestroyView();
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
			// true steps forward through the highlighted matches; false in the next case steps
			// backward.
			mWebView.findNext(true);
			break;
		case R.id.action_item_search_previous_document_text:
			mWebView.findNext(false);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The casts here and in updateActionBar require the host activity to be both a
		// BaseActivity and a DocumentActivity.
		boolean isDrawer = ((BaseActivity)getActivity()).isDrawerOpen();
		
		final int size = menu.size();
		for (int i = 0; i < size; i++) {
			// Search is offered only outside search mode, and next/previous only inside it. All
			// three are hidden while the drawer is open.
			switch (menu.getItem(i).getItemId()) {
			case R.id.action_item_search_document_text:
				menu.getItem(i).setVisible(!mInSearchMode && !isDrawer);
				break;
			case R.id.action_item_search_next_document_text:
			case R.id.action_item_search_previous_document_text:
				menu.getItem(i).setVisible(mInSearchMode && !isDrawer);
				break;
			default:
				break;
			}
		}
		updateActionBar();
	}

	// Interface DocumentActivity.TabsViewPager.OnPageIsToScrollListener
	@Override
	public boolean canScroll(int scrollDirection) {
		// The answer comes from PagerWebView.canScroll for the same direction value.
		return mWebView.canScroll(scrollDirection);
	}
	
	// ACTION MODE HANDLERS --------------------------------------------------------------

	private void exitSearchModeAction() {
		mInSearchMode = false;
		mSearchQuery = null;
		updateActionBar();
		getSherlockActivity().invalidateOptionsMenu();
		mWebView.clearMatches();
	}

	// PRIVATE METHODS -------------------------------------------------------------------

	private void loadContent() {
		// When offline, an alert offers Repeat, which calls loadContent again so the user can
		// retry as often as needed; Close only dismisses the alert.
		if (NetworkService.isOnline()) {
			mWebView.loadUrl(getArguments().getString(URL));
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder
			.setTitle(R.string.info)
			.setMessage(R.string.error_no_internet)
			.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadContent();
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// close dialog
				}
			});

			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	private void saveSearchQuery(String query) {
		// The authority must equal the one the suggestions provider is registered with, and MODE
		// must match the provider's mode.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getSherlockActivity(),
				"rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider",
				TextSearchProvider.MODE);
		suggestions.saveRecentQuery(query, null);
	}

	private void updateActionBar() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// disable custom view for drawer open
		if (((DocumentActivity)getSherlockActivity()).isDrawerOpen()) {
			actionBar.setCustomView(null);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			if (mInSearchMode) {
				// show the search query in the action bar instead of the title
				View actionView = getSherlockActivity().getLayoutInflater().inflate(R.layout.action_view_search, null);
				((TextView)actionView.findViewById(R.id.tv_action_view_search_query)).setText(mSearchQuery);
				// Tapping the clear icon leaves search mode through exitSearchModeAction.
				ImageView clearsearch = (ImageView)actionView.findViewById(R.id.iv_action_view_clear_search);
				clearsearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitSearchModeAction();
					}
				});
				actionBar.setCustomView(actionView);
				actionBar.setDisplayShowTitleEnabled(false);
				// Standard navigation in search mode and list navigation otherwise, so list
				// navigation comes back when search mode ends.
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			} else {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setCustomView(null);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
		}
	}

	// CLASSES ---------------------------------------------------------------------------

	private class DocumentWebViewClient extends WebViewClient {
		/**
		 * Reset in shouldOverrideUrlLoading, so each link followed inside the view gets one try at
		 * authentication.
		 */
		private boolean auth;

		/**
		 * Loads every link in this same web view; returning true tells WebView that the URL has
		 * been handled here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			auth = false;
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// skip if activity does not exist, for example if device rotates
			if (getSherlockActivity() != null) {
				// The progress dialog opened here is closed in onPageFinished, in onReceivedError,
				// or when an auth challenge is refused.
				new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
				showDialog(getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
			// auth is true if credentials were already sent for this page;
			// credentials are sent only to the host of the document URL
			if (!auth && isDocumentHost(host)) {
				// Any further challenge for the same page goes to the else branch.
				handler.proceed(Preferences.getSessionUsername(), Preferences.getSessionPassword());
				auth = true;
			} else {
				// a refused or foreign challenge is cancelled, so the load ends
				handler.cancel();
				// check if fragment is attached to activity and operation is
				// not tranzient
				if (!mTranzient && getSherlockActivity() != null) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
					builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_auth)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
				}
			}
		}

		/**
		 * Compares the challenge host with the host of the URL argument, ignoring case, so
		 * "Docs.Example" matches "docs.example". A null host, missing arguments, a missing URL, or
		 * a URL without a host all give false.
		 */
		private boolean isDocumentHost(String host) {
			if (host == null || getArguments() == null) {
				return false;
			}
			String url = getArguments().getString(URL);
			if (url == null) {
				return false;
			}
			String documentHost = Uri.parse(url).getHost();
			return documentHost != null && documentHost.equalsIgnoreCase(host);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (getSherlockActivity() != null) {
				FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Set before the activity check, so a finished load counts even when the activity is
			// gone.
			loaded = true;
			if (getSherlockActivity() != null) {
				FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			}
		}
	}
	
	interface OnTextLoadedListener {
		public void onTextLoaded();
	}
	
	// TEXT SEARCH METHODS -------------------------------------------------------------------

	@SuppressLint("NewApi")
	@Override
	public void onSearchQueryReceived(final String query) {
		// From Jelly Bean on, matches are counted asynchronously and the listener is removed once
		// counting is done, so a later find doesn't call postTextSearch again. Older versions
		// count synchronously with findAll.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.setFindListener(new WebView.FindListener() {
				@Override
				public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
					if (isDoneCounting) {
						postTextSearch(numberOfMatches, query);
						mWebView.setFindListener(null);
					}
				}
			});
			mWebView.findAllAsync(query);
		} else {
			int numberOfMatches = mWebView.findAll(query);
			postTextSearch(numberOfMatches, query);
		} 
	}
	
	/**
	 * Any match turns on search mode and saves the query to recent suggestions. Zero matches only
	 * shows a toast, so the mode and the menu stay as they were.
	 */
	private void postTextSearch(int numberOfMatches, String query) {
		if(numberOfMatches != 0) {
			mInSearchMode = true;

			mSearchQuery = query;
			// add query to recent searches
			saveSearchQuery(query);

			// let activity know that search has been run
			getSherlockActivity().invalidateOptionsMenu();

		} else {
			Toast.makeText(getSherlockActivity(), R.string.ab_searched_text_no_result, Toast.LENGTH_SHORT).show();
		}
	}
		
	private void textSearchAction() {
		if (!isTextSearchSupported()) {
			Toast.makeText(getActivity(), R.string.unsupported_webview_highlithing, Toast.LENGTH_SHORT).show();
		} else {
			getSherlockActivity().onSearchRequested();
		}
	}

	/**
	 * Looks through WebView's declared methods for one named setFindIsUp in any letter case and
	 * invokes the first match with true on mWebView. A missing method still counts as supported;
	 * only a Throwable from the reflection, such as a failed invoke, gives false.
	 */
	private boolean isTextSearchSupported() {
		try {
			// turn on highlighting through a hidden WebView method, if present
			Method[] methods = WebView.class.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equalsIgnoreCase("setFindIsUp")) {
					m.invoke(mWebView, true);
					return(true);
				}
			}
			// the method wasn't found, search is still supported
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}

}
