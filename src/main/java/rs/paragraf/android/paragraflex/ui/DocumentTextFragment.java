package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import rs.paragraf.android.paragraflex.common.utils.DocumentType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;

/**
 * The pager asks canScroll through OnPageIsToScrollListener, and a change to the "letter"
 * preference reloads the page.
 */
public class DocumentTextFragment extends SearchableFragment implements DocumentActivity.TabsViewPager.OnPageIsToScrollListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Argument key for an int document type; onPageFinished compares it with
	 * DocumentType.TYPE_PATTERN to decide whether to inject the form instructions.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_TYPE = "rs.paragraf.android.paragraflex.DTFtype";
	private PagerWebView mWebView;
	/**
	 * The query shown in the action bar; postTextSearch sets it together with mInSearchMode and
	 * exitSearchModeAction clears both.
	 */
	private String mSearchQuery;
	private boolean mInSearchMode;
	/**
	 * True between onStop and onStart; while true, a refused HTTP login shows no error dialog.
	 */
	private boolean mTranzient;
	/**
	 * Set in onPageFinished; onActivityCreated skips loading when it is true, so a re-attached
	 * fragment instance keeps its retained page instead of reloading it.
	 */
	private boolean loaded;
	/**
	 * Whether the stored session credentials were already sent since the last overridden
	 * navigation or load.
	 */
	private boolean auth;

	/**
	 * Argument keys for the Latin and Cyrillic document URLs; loadContent uses one of them, and
	 * isDocumentHost accepts the host of either.
	 */
	public static final String URL = "url"; // String URL for browser
	public static final String URL_ALT = "urlalt"; // String cirilic URL for browser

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
		// A fragment restored without a container has nowhere to show, so it builds no view.
		if (container == null && savedInstanceState != null) {
			return null;
		}
		// The WebView is built once per fragment instance and returned again on later view
		// creations, which keeps the loaded page; onDestroyView detaches it so it can be re-added.
		if (mWebView == null) {
			mWebView = (PagerWebView) inflater.inflate(R.layout.frag_document_text, container, false);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.setWebViewClient(new DocumentWebViewClient());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAppCacheEnabled(true);
			// Caps the WebView application cache at 1024000 bytes.
			mWebView.getSettings().setAppCacheMaxSize(1024000L);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setSupportZoom(true);
		}
		return mWebView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (this.loaded == false) {
			loadContent();
		}
		// Registration lasts until onDestroy, not onDestroyView, so a preference change can reload
		// the retained WebView while it has no parent.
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

		// While the navigation drawer is open, all three search items are hidden whatever the
		// search state.
		boolean isDrawer = ((BaseActivity) getActivity()).isDrawerOpen();

		MenuItem item;
		for (int i = 0, size = menu.size(); i < size; i++) {
			item = menu.getItem(i);
			switch (item.getItemId()) {
			case R.id.action_item_search_document_text:
				item.setVisible(!mInSearchMode && !isDrawer);
				break;
			case R.id.action_item_search_next_document_text:
			case R.id.action_item_search_previous_document_text:
				item.setVisible(mInSearchMode && !isDrawer);
				break;
			}
		}

		// Refreshing the action bar here means every invalidateOptionsMenu call also switches its
		// custom view.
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
			// Steps forward (true) or backward (false) through the matches highlighted by the last
			// find.
			mWebView.findNext(true);
			break;
		case R.id.action_item_search_previous_document_text:
			mWebView.findNext(false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onScreen() {
	}

	@Override
	public void onDestroyView() {
		// Detaching the retained WebView from its old parent lets the next onCreateView hand it to
		// a new container; a view that still has a parent can't be added elsewhere.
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

	/**
	 * Picks one of three action bar states: with the drawer open, a plain title; in search mode, a
	 * custom view with the query and a clear button in standard navigation; otherwise, the title
	 * with list navigation.
	 */
	private void updateActionBar() {

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

		if (((DocumentActivity) getSherlockActivity()).isDrawerOpen()) { // ishod
																			// 1
			actionBar.setCustomView(null);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			if (mInSearchMode) { // ishod 2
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
			} else { // ishod 3
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setCustomView(null);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
		}
	}

	private void loadContent() {
		// With no network, a dialog is shown instead; its repeat button calls loadContent again,
		// so the user may retry any number of times.
		if (NetworkService.isOnline()) {
			String url;
			// Preferences.getCyr() returning true selects the URL_ALT argument, otherwise URL is
			// used.
			if (Preferences.getCyr())
				url = getArguments().getString(URL_ALT);
			else
				url = getArguments().getString(URL);

			// A reload may offer the session credentials again.
			auth = false;
			mWebView.loadUrl(url);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());

			builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadContent();
						}
					}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Search state is cleared before the menu is invalidated so that onPrepareOptionsMenu shows
	 * the search item again; clearMatches removes the highlights.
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
		// From API 16 the count arrives asynchronously through a FindListener; older versions use
		// the blocking findAll and get the count at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.setFindListener(new WebView.FindListener() {
				@Override
				public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
					if (isDoneCounting) {
						postTextSearch(numberOfMatches, query);
						// On API 17 and later the listener is removed after the final count, so
						// later find results no longer reach postTextSearch; on API 16 it stays
						// set.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
							mWebView.setFindListener(null);
						}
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
	 * For example, 3 matches turn on search mode, store the query as a recent suggestion and
	 * rebuild the menu; 0 matches only show a toast and leave the search state unchanged.
	 */
	private void postTextSearch(int numberOfMatches, String query) {
		if (numberOfMatches != 0) { // ishod 1
			mInSearchMode = true;
			mSearchQuery = query;
			saveSearchQuery(query);
			getSherlockActivity().invalidateOptionsMenu();
		} else {
			Toast.makeText(getSherlockActivity(), R.string.ab_searched_text_no_result, Toast.LENGTH_SHORT).show();
		}
	}

	private void saveSearchQuery(String query) {
		// The authority string and MODE must match the TextSearchProvider declaration for the
		// suggestion to be stored.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getSherlockActivity(),
				"rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider", rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider.MODE);
		suggestions.saveRecentQuery(query, null);
	}

	private void textSearchAction() {
		if (!isTextSearchSupported()) {
			Toast.makeText(getActivity(), R.string.unsupported_webview_highlithing, Toast.LENGTH_SHORT).show();
		} else {
			getSherlockActivity().onSearchRequested();
		}
	}

	/**
	 * If WebView declares a method named setFindIsUp (case ignored), it is invoked on mWebView
	 * with true. The result is true whether or not that method exists, and false only when
	 * reflection or the call throws.
	 */
	private boolean isTextSearchSupported() {
		try {
			// check method existence
			final Method[] methods = WebView.class.getDeclaredMethods();
			for (final Method method : methods) {
				if (method.getName().equalsIgnoreCase("setFindIsUp")) {
					method.invoke(mWebView, true);
					return true;
				}
			}
			return true;
		} catch (final Throwable e) {
		}

		return false;
	}

	@Override
	public boolean canScroll(int direction) {
		// Lets the pager decide whether a swipe scrolls the document instead of changing the page.
		return mWebView.canScroll(direction);
	}

	// true if the host is the host of one of the document URLs
	private boolean isDocumentHost(String host) {
		// A null host or missing arguments count as a mismatch; otherwise the host is compared,
		// ignoring case, with the host parsed from each of the two URLs.
		Bundle args = getArguments();
		if (host == null || args == null) {
			return false;
		}
		for (String key : new String[] { URL, URL_ALT }) {
			String url = args.getString(key);
			if (url != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
				return true;
			}
		}
		return false;
	}

	// open the uri in an external app (browser for .pdf, market links); a toast says when no app
	// can open it
	private void openUri(String uri) {
		// ACTION_VIEW with CATEGORY_BROWSABLE limits the choice to apps that accept links opened
		// from a browser.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(uri));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.error_intent_start_page, Toast.LENGTH_LONG).show();
		}
	}

	private class DocumentWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each overridden navigation may again answer one auth challenge with the session
			// credentials.
			auth = false;
			// The suffix test is case-sensitive, so a link ending in ".PDF" falls through to
			// loading inside the WebView.
			if (url.endsWith(".pdf")) {
				// The PDF link is passed as a parameter to an online document viewer, and the
				// resulting address opens in an external app.
				String urlPDF = "https://docs.google.com/gview?embedded=true&url=" + url;
				openUri(urlPDF);
			} else if (url.startsWith("market://")) {
				openUri(url);
			} else {
				view.loadUrl(url);
			}
			// Returning true means the WebView never follows a link by itself; links that are
			// neither PDF nor market are reloaded explicitly through loadUrl.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// WebView callbacks can arrive after the fragment has left its activity, so each UI
			// step first checks for an activity.
			if (getSherlockActivity() != null) {
				FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading);
				builder.showDialog(getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_TXT);
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Challenges from any other host are cancelled without sending the session
			// credentials.
			if (!isDocumentHost(host)) {
				handler.cancel();
				return;
			}
			// The first challenge is answered with the session credentials. A second one means
			// they were refused, so the request is cancelled and an error is shown if the fragment
			// is started and attached.
			if (!auth) {
				handler.proceed(Preferences.getSessionUsername(), Preferences.getSessionPassword());
				auth = true;
			} else {
				handler.cancel();
				// The refusal dialog only appears while the fragment is started.
				if (mTranzient == false) {
					if (getSherlockActivity() != null) {
						FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
								FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_TXT);
						FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
						builder.setTitle(R.string.info).setMessage(R.string.error_auth)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Closes the progress dialog that onPageStarted opened, since a failed load leaves it
			// showing otherwise.
			if (getSherlockActivity() != null) {
				FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
						FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_TXT);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Set even when the page was an error page, so a later onActivityCreated will not
			// reload it.
			loaded = true;
			int documentType = getArguments().getInt(BUNDLE_DATA_DOCUMENT_TYPE);
			if (documentType == DocumentType.TYPE_PATTERN) { // forms are special for PDF
				// JavaScript injection---------------------------------------------------------------------------------------------------------------------------
				String innerHTML = "<ul style=\"font-family:Arial, Helvetica, sans-serif\">" + "<li style=\"color:blue; text-decoration:underline\">" + "<b>PRISTUP:</b>"
						+ "</li><p>Klikom na gornji link otvarate obrazac u pdf formatu.</p>"
						+ "<p>Nakon otvaranja, obrazac se mo\u017ee sa\u00e8uvati odabirom opcije \"Preuzmi\"/\"Download\".</p>" + "<li style=\"color:blue; text-decoration:underline\">" + "<b>POPUNJAVANJE OBRAZACA:</b>" + "</li><p>Za pregledanje i " + "popunjavanje obrazaca potrebno je da na Va\u0161em" + "Android ure\u00f0aju imate instaliranu" + " aplikaciju koja podr\u017eava PDF format."
						+ "Jedna od najpopularnijih je <b>ezReader</b>, koju mo\u017eete preuzeti..."
						+ "<a href=\"market://details?id=udk.android.reader.trial\">ovde</a>" + "</p>" + "</ul></br>";

				// innerHTML is spliced inside a single-quoted JavaScript string, so it must not
				// contain single quotes or line breaks.
				String createWrapper = "var wrapper=document.createElement('div');"
						+ "wrapper.style.backgroundColor='#BFDFDF';" // led blue #BFDFDF
						+ "wrapper.style.border='1em';" + "wrapper.innerHTML='" + innerHTML + "';";

				// remove the table with id 'obrazac_inner'
				String removeTable = "var tables = document.getElementsByTagName('table'), i;" + "for(i=0;i<tables.length;i++){"
						+ "if (tables[i].id=='obrazac_inner'){" + "var parent = tables[i].parentNode;" + "parent.removeChild(tables[i]);" + "}" + "}";

				String append = "document.body.appendChild(wrapper);";

				// A javascript: URL runs the script in the page that has just finished loading.
				mWebView.loadUrl("javascript:" + createWrapper + removeTable + append);
			}
			if (getSherlockActivity() != null) {
				FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_TXT);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		System.out.println("DocumentTextFragment.onViewCreated()");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the "letter" key triggers a reload, which picks URL or URL_ALT again through
		// loadContent.
		if ("letter".equals(key)) {
			loadContent();
		}
	}

	interface OnTextLoadedListener {
		void onTextLoaded();
	}
}
