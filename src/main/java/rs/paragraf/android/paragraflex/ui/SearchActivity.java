/*
 * Collects search criteria from a form of spinners and text fields, builds a SearchRequestBean
 * from them and runs it on a SearchHandler worker, whose callbacks are moved to the UI thread. A
 * non-empty result opens SearchResultsActivity; an empty result or a failure shows an info or
 * warning dialog instead. Choosing a document type reshapes the form: rows are shown or hidden,
 * the level and act type spinners are filled, and for some types DocumentTypeHandler is asked for
 * publisher years, and a chosen year in turn asks for publisher numbers. On a fresh start, an
 * AppInfoBean passed in the launching intent can force or offer an update, or else the change log
 * is shown. Listeners follow the lifecycle: onStart attaches them, onStop detaches them and sets
 * mTranzient, which keeps result dialogs from showing until onRestart.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.vorlonsoft.android.rate.AppRate;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AppInfoBean;
import rs.paragraf.android.paragraflex.common.data.SearchRequestBean;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.utils.ActType;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.common.utils.SortTypes;
import rs.paragraf.android.paragraflex.persistence.ActTypeDao;
import rs.paragraf.android.paragraflex.persistence.DocumentTypeDao;
import rs.paragraf.android.paragraflex.rest.DocumentTypeHandler;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.SearchHandler;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;

import sheetrock.panda.changelog.ChangeLog;

/**
 * This class handles user input, and fires up search request job.
 */
public class SearchActivity extends BaseActivity implements SearchHandler.OnResultReceivedListener,
		DocumentTypeHandler.DocumentTypeListener {

	// Serialized app data
	public static final String EXTRAS_APP_INFO = "rs.paragraf.android.paragraflex.eainfo";

	/**
	 * Form widgets bound by id in init(); createRequestBean reads them and refreshAction resets
	 * them.
	 */
	Spinner mDocumentTypes;
	EditText mDocumentTitle;
	EditText mKeywords;
	Spinner mDocumentLevels;
	Spinner mActTypes;
	Spinner mPublisherYears;
	Spinner mPublisherNumbers;

	/**
	 * The request most recently sent; it is passed on with the result to SearchResultsActivity, so
	 * it must match the running worker.
	 */
	SearchRequestBean mRequest;

	// Holds app info: version, error state and update URIs
	AppInfoBean mAppInfo;

	// Worker that runs search request
	private SearchHandler mWorker;
	/**
	 * Created lazily in onStart and kept across stop and restart; it reports publisher years and
	 * numbers back through the DocumentTypeListener callbacks of this activity.
	 */
	private DocumentTypeHandler mDocumentTypeHandler;

	/**
	 * It starts false on creation, onStop sets it, and only onRestart clears it again.
	 */
	private boolean mTranzient; // true while the activity is stopped; suppresses result dialogs

	// Defines number of entries per page
	int mRange = 25;

	/**
	 * init() has to run after setContentView, or findViewById finds none of the widgets. On
	 * recreation only mAppInfo is read back, and the banner is added only on a fresh start,
	 * because fragments that were added are restored with the activity and a second add would
	 * stack a duplicate banner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search);
		init();
		initializeAppRateDialog();
		// handleIntent is skipped on recreation, so the update dialogs and the change log do not
		// reappear after a rotation.
		if (savedInstanceState != null) {
			mAppInfo = (AppInfoBean) savedInstanceState.getSerializable(EXTRAS_APP_INFO);
		} else {
			handleIntent(getIntent());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BannerFragment bf = BannerFragment.newInstance("search", true);
			ft.add(R.id.fl_banner, bf);
			ft.commit();
		}
		// Registers this activity, also when recreated, so that a change to "p_page_range" reaches
		// onSharedPreferenceChanged and updates mRange. The matching unregister call is in
		// onDestroy.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		System.out.println("SearchActivity.onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * onRestart runs only when returning from the stopped state, before onStart, so result dialogs
	 * are allowed again once the listeners are reattached.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mTranzient = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Lazy creation keeps a single handler for the whole life of the activity; a request
		// already running keeps reporting to it.
		if(mDocumentTypeHandler == null){
			mDocumentTypeHandler = new DocumentTypeHandler();
		}
		// onStop resets the listeners to null, so they have to be set again on every start. The
		// handlers themselves are kept between stop and start.
		mDocumentTypeHandler.addListener(this);
		if (mWorker != null) {
			mWorker.addListener(this);
		}
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only mAppInfo is saved here, under the key that onCreate reads back; it may be null when the
	 * launching intent carried no app info.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRAS_APP_INFO, mAppInfo);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both handlers are given a null listener here, and onStart sets the listeners again.
		// mTranzient covers results that were already posted to the UI thread before the stop.
		if (mWorker != null) {
			mWorker.addListener(null);
		}
		if (mDocumentTypeHandler != null) {
			mDocumentTypeHandler.addListener(null);
		}
		mTranzient=true;
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * With no extras, or no app info key, nothing happens and mAppInfo stays null. An
	 * ErrorType.NOT_SUPPORTED error wins over the version check. Otherwise a remote version newer
	 * than R.string.info_version offers an update, and only when neither applies is the change log
	 * shown on its first run.
	 */
	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null && !bundle.isEmpty() && bundle.containsKey(SearchActivity.EXTRAS_APP_INFO)) {
			mAppInfo = (AppInfoBean) bundle.getSerializable(SearchActivity.EXTRAS_APP_INFO);
			String remoteVersion = mAppInfo.getVersion();
			String localVersion = getResources().getString(R.string.info_version);
			if (mAppInfo.getError() == ErrorType.NOT_SUPPORTED) {
				forceNewVersion(mAppInfo);
			} else if (compareVersions(remoteVersion, localVersion) > 0) {
				playNewVersion(mAppInfo);
			} else {
				ChangeLog cl = new ChangeLog(this);
				if (cl.firstRun()) {
					cl.getLogDialog().show();
				}
			}
		}
	}


	/**
	 * Creates new rate dialog (install day, 7 launch times, remind interval 30 days)
	 */
	private void initializeAppRateDialog() {
		AppRate.with(this)
				.setInstallDays((byte) 0)
				.setLaunchTimes((byte) 7)
				.setRemindInterval((byte) 30)
				.monitor();
		AppRate.showRateDialogIfMeetsConditions(this);
	}

	/**
	 * Fires up intent to start application uninstallation process.
	 * @param applicationPackageName Used to identify application.
	 */
	private void uninstallApplication(String applicationPackageName) {
		// A null package name does nothing. The "package:" URI names the package to remove, and
		// any failure to start the system dialog is printed and then ignored.
		if (applicationPackageName != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:" + applicationPackageName));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers ("1.10" > "1.9"). */
	private static int compareVersions(String remote, String local) {
		String[] r = remote.split("\\."), l = local.split("\\.");
		// The loop runs to the longer of the two arrays, and a missing part counts as "0". So
		// "1.2" against "1.2.0" gives 0, and "1.2b" against "1.2a" falls back to String.compareTo
		// and comes out positive. Only the sign of the result is meaningful.
		for (int i = 0; i < Math.max(r.length, l.length); i++) {
			String p = i < r.length ? r[i] : "0", q = i < l.length ? l[i] : "0";
			int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) return c;
		}
		return 0;
	}

	@Deprecated
	private boolean equal(final String remote, final String local) {
		final int hashRemote = remote.hashCode();
		final int hashLocal = local.hashCode();
		return (hashRemote == hashLocal);
	}

	/**
	 * Force new version of the application. The user can only update or close the application.
	 */
	private void forceNewVersion(final AppInfoBean appInfo) {
		// The dialog cannot be cancelled, and both buttons end the activity: Download goes through
		// update(), which calls finish(), and Cancel calls finish() directly.
		FragmentDialogManager.AlertDialogBuilder dialog = new FragmentDialogManager.AlertDialogBuilder(this);
		dialog.setTitle(R.string.info)
				.setCancelable(false)
				.setMessage(R.string.force_version)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						update(appInfo, false);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		FragmentDialogManager.showModalAlertDialog(dialog, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
	}

	/**
	 * Promts user to update application to the new version.
	 */
	private void playNewVersion(final AppInfoBean appInfo) {
		// Unlike the forced variant, this dialog can be cancelled. The remind button only closes
		// it, so the search form stays usable.
		FragmentDialogManager.AlertDialogBuilder dialog = new FragmentDialogManager.AlertDialogBuilder(this);
		dialog.setTitle(R.string.info)
				.setMessage(R.string.new_version)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						update(appInfo, false);
					}
				})
				.setNegativeButton(R.string.remind, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
		FragmentDialogManager.showAlertDialog(dialog,FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
	}

	/**
	 * Fires up an intent to open the URI of the new application version.
	 *
	 * @param bean Holds website URI.
	 * @param alt  If TRUE, means that default procedure of updating doesnt work properly, so this one has to be used.
	 * @throws ActivityNotFoundException
	 */
	private void update(final AppInfoBean bean, boolean alt) throws ActivityNotFoundException {
		// The primary product URI is tried first. If no activity can handle it, the method calls
		// itself once with alt set to true to try the alternative URI, and if that fails too it
		// shows an error toast. finish() runs on every path, so the activity closes whether or not
		// a page was opened.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		final String uri;
		if (alt) {
			uri = bean.getAltProductUri();
		} else {
			uri = bean.getProductUri();
		}
		intent.setData(Uri.parse(uri));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// if the primary URI can't be opened, fall back to the alternative one
			if (alt) {
				Toast.makeText(this, R.string.error_update, Toast.LENGTH_LONG).show();
			} else {
				update(bean, true);
			}
		}
		finish();
	}

	/**
	 * Binds the widgets, fills the document type spinner from DocumentTypeDao, attaches the
	 * listener that reshapes the form, routes the keyboard Search action of both text fields to
	 * searchAction, and reads the page size. super.init() runs last, after the widgets exist.
	 */
	@Override
	protected void init() {
		mDocumentTypes = (Spinner) findViewById(R.id.sp_act_search_doc_type);
		mDocumentTitle = (EditText) findViewById(R.id.et_act_search_doc_title);
		mKeywords = (EditText) findViewById(R.id.et_act_search_doc_keywords);
		mDocumentLevels = (Spinner) findViewById(R.id.sp_act_search_doc_level);
		mActTypes = (Spinner) findViewById(R.id.sp_act_search_act_type);
		mPublisherYears = (Spinner) findViewById(R.id.sp_act_search_pub_years);
		mPublisherNumbers = (Spinner) findViewById(R.id.sp_act_search_pub_numbers);

		DocumentTypeDao docTypesDao = new DocumentTypeDao();
		setDocumentTypes(docTypesDao.getTypes());

		mDocumentTypes.setOnItemSelectedListener(new OnDocumentTypesSelectedListener());

		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the Search action. Any other action returns false and
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAction();
					return true;
				} else {
					return false;
				}
			}
		};
		mDocumentTitle.setOnEditorActionListener(editorListener);
		mKeywords.setOnEditorActionListener(editorListener);
		// The preference is read once here; later changes arrive through
		// onSharedPreferenceChanged.
		mRange = getRange();
		super.init();
	}

    /**
     * Populate document types spinner
     * @param list loaded list of document types
     */
    private void setDocumentTypes(final List<DocumentTypes> list) {
        // Both views render the item's toString() through Html.fromHtml, so markup in a type name
        // is shown formatted. The item is taken from the same list that backs the adapter, and a
        // recycled view is reused when one is passed in.
        ArrayAdapter<DocumentTypes> adapter = new ArrayAdapter<DocumentTypes>(this, android.R.layout.simple_spinner_item, list) {
            @NonNull
			@Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
				}
				DocumentTypes documentTypes = list.get(position);
				TextView documentTypeText = (TextView) convertView.findViewById(android.R.id.text1);
				documentTypeText.setText(Html.fromHtml(documentTypes.toString()));
				return convertView;
			}
			@Override
			public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    // The drop-down row uses its own layout and text id, while the closed spinner
                    // uses the platform layout with android.R.id.text1.
                    convertView = getLayoutInflater().inflate(R.layout.spinner_dropdown_item, null);
                }
                DocumentTypes documentTypes = list.get(position);
                TextView documentTypeText = (TextView) convertView.findViewById(R.id.documetTypeText);
                documentTypeText.setText(Html.fromHtml(documentTypes.toString()));
                return convertView;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mDocumentTypes.setAdapter(adapter);
    }

    /**
     * Small helper to populate the document levels spinner with the array that fits the selected document type
     *
     * @param resourceId array resource with the document levels
     */
    private void setDocumentLevels(int resourceId) {
        // A new adapter replaces the old one on every call, so the level selection goes back to
        // the first entry each time the document type changes.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, resourceId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mDocumentLevels.setAdapter(adapter);
    }

    /**
     * Populate correct spinner items with provided data
     *
     * @param list act type list
     */
    private void setActTypes(List<ActType> list) {
        // ArrayAdapter labels each row with ActType.toString(). Because the adapter is replaced,
        // the act type selection resets whenever the act version type is chosen again.
        ArrayAdapter<ActType> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mActTypes.setAdapter(adapter);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every item is hidden while isDrawerOpen() is true and shown again once it is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		System.out.println("SearchActivity.onPrepareOptionsMenu()");
		boolean isOpen = isDrawerOpen();
		int cnt = menu.size();
		for (int i = 0; i < cnt; i++) {
			menu.getItem(i).setVisible(!isOpen);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items are still passed on to super, and its result is what gets returned.
		switch (item.getItemId()) {
			case R.id.i_menu_search:
				searchAction();
				break;
			case R.id.i_menu_refresh:
				refreshAction();
				break;
			default: break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Each online search replaces mWorker with a new SearchHandler built from a new request. Both
	 * result paths close the progress dialog opened here. The offline Repeat button calls this
	 * method again, so connectivity is checked anew on every try.
	 */
	private void searchAction() {
		if (NetworkService.isOnline()) {
			(new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading)).showDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			mRequest = createRequestBean();
			mWorker = new SearchHandler(mRequest);
			mWorker.addListener(this);
			mWorker.start();
		} else {
			FragmentDialogManager.AlertDialogBuilder dialog = new FragmentDialogManager.AlertDialogBuilder(this);
			dialog.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							searchAction();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
			FragmentDialogManager.showAlertDialog(dialog,FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Setting the document type back to position 0 lets its listener reshape the rows whenever the
	 * selection actually changes.
	 */
	private void refreshAction() {
		mDocumentTypes.setSelection(0);		// resets the form to defaults
		mDocumentTitle.setText(null);
		mKeywords.setText(null);
		mDocumentLevels.setSelection(0);	// resets the form to defaults
		mActTypes.setSelection(0);			// resets the form to defaults
		mPublisherYears.setSelection(0);	// resets the form to defaults
		mPublisherNumbers.setSelection(0);	// resets the form to defaults
	}

	/**
	 * Same browsable view intent as update(), but with no fallback: an ActivityNotFoundException
	 * reaches the caller.
	 */
	private void openUri(final String uri) throws ActivityNotFoundException {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(uri));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw e;
		}
	}

	/**
	 * Sorting is fixed to SORT_BY_DOCUMENT_TYPE_DESC, and the page size is mRange. Title and
	 * keywords are passed as typed, so they may be empty strings. Publisher year and number stay
	 * unset unless a real entry is chosen in a visible row; for example, a year chosen before the
	 * type was switched to a type whose year row is hidden adds no filter.
	 */
	private SearchRequestBean createRequestBean() {
		SearchRequestBean request = new SearchRequestBean();
		request.setDocumentType((DocumentTypes) mDocumentTypes.getSelectedItem());
		request.setTitle(mDocumentTitle.getText().toString());
		request.setKeywords(mKeywords.getText().toString());
		request.setSortType(SortTypes.SORT_BY_DOCUMENT_TYPE_DESC);
		request.setLimitRange(mRange);

		// A hidden checkbox keeps its last checked state, so it is read only while shown.
		CheckBox amendments = (CheckBox) findViewById(R.id.cb_search);
		request.setAmendments(amendments.isChecked() && amendments.getVisibility() == View.VISIBLE);

		// A spinner with no adapter returns null, and a hidden one keeps its last selection. The
		// fallbacks are an empty level string and ActType.TYPE_ALL.
		String level = (String) mDocumentLevels.getSelectedItem();
		if(level == null || findViewById(R.id.ll_act_search_doc_level).getVisibility() != View.VISIBLE) {level = "";}
		request.setmDocumentLevel(level);

		ActType actType = (ActType) mActTypes.getSelectedItem();
		if(actType == null || findViewById(R.id.ll_act_search_act_type).getVisibility() != View.VISIBLE) {actType = ActType.TYPE_ALL;}
		request.setmActType(actType);

		// position 0 is the "all" entry, so it adds no filter; hidden rows add none either
		if(mPublisherYears.getSelectedItemPosition()>0 && findViewById(R.id.ll_act_search_publisher_years).getVisibility() == View.VISIBLE) {
			String publisherYear = (String) mPublisherYears.getSelectedItem();
			request.setPublisherYear(publisherYear);
		}

		if(mPublisherNumbers.getSelectedItemPosition()>0 && findViewById(R.id.ll_act_search_publisher_numbers).getVisibility() == View.VISIBLE) {
			String publisherNumber = (String) mPublisherNumbers.getSelectedItem();
			request.setPublisherNumber(publisherNumber);
		}

		return request;
	}

	/**
	 * The progress dialog is closed on every result. At least one document opens the results
	 * screen with the request and result as extras, even while mTranzient is set. A null or empty
	 * result shows a not-found page from the assets, picked by server domain: ME and BA share one
	 * page, and any other domain leaves the WebView empty.
	 */
	private void onResultReceivedAction(final SearchResultBean result) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		if (result != null && result.getDocs().size() > 0) {
			Intent intent = new Intent(this, SearchResultsActivity.class);
			intent.putExtra("rs.paragraf.android.paragraflex.esreq", mRequest);
			intent.putExtra("rs.paragraf.android.paragraflex.esres", result);
			startActivity(intent);
		} else {
			if(!mTranzient){
				WebView webView = new WebView(this);
				if (Preferences.getServerDomain()==ServerEndpoint.RS) {
					webView.loadUrl("file:///android_asset/notfound.html");
				} else if (Preferences.getServerDomain()==ServerEndpoint.ME) {
					webView.loadUrl("file:///android_asset/notfound_me.html");
				} else if (Preferences.getServerDomain()==ServerEndpoint.BA) {
					webView.loadUrl("file:///android_asset/notfound_me.html");
				}
				FragmentDialogManager.AlertDialogBuilder dialog = new FragmentDialogManager.AlertDialogBuilder(this);
				dialog.setTitle(R.string.info)
						.setView(webView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
				FragmentDialogManager.showAlertDialog(dialog,FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}

	/**
	 * Executes on UI thread what to do when the result is received.
	 *
	 * @param result SearchResultBean that holds response.
	 */
	@Override
	public void onResultReceived(final SearchResultBean result) {
		// The result is captured as a final local, so the Runnable reads the same bean when the UI
		// thread runs it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onResultReceivedAction(result);
			}
		});
	}

	/**
	 * The exception's details are not used; every failure shows the same server unreachable
	 * warning, and none while mTranzient is set.
	 */
	private void onResultReceivedExceptionAction() {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		if(!mTranzient){
			FragmentDialogManager.AlertDialogBuilder dialog = new FragmentDialogManager.AlertDialogBuilder(this);
			dialog.setTitle(R.string.warning)
					.setMessage(R.string.error_server_unreachable)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
			FragmentDialogManager.showAlertDialog(dialog,FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	@Override
	public void onResultReceivedException(SearchException e) {
		// Moved to the UI thread in the same way as onResultReceived, because it closes and shows
		// dialogs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onResultReceivedExceptionAction();
			}
		});
	}

	/**
	 * Validates value taken from preferences.
	 *
	 * @return Default (25) or valid new value.
	 */
	private int getRange() {
		// The preference is stored as a string with default "25". For example "50" gives 50, and
		// "abc" throws NumberFormatException and gives 25. The field is set as well as returned.
		try {
			mRange = Integer.parseInt(
					PreferenceManager.getDefaultSharedPreferences(this).getString("p_page_range", "25")
			);
		} catch (NumberFormatException e) {
			mRange = 25;
		}
		return mRange;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Other keys are only handled by super. This branch parses the same way as getRange(), but
		// reads from the instance that reported the change.
		if (key.equals("p_page_range")) {
			try {
				mRange = Integer.parseInt(sharedPreferences.getString(key, "25"));
			} catch (NumberFormatException e) {
				mRange = 25;
			}
		}
	}

	// show the exit dialog instead of leaving directly
	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called, so Back never finishes the activity directly;
		// showExitDialog decides what happens.
		showExitDialog();
	}

	/**
	 * Shows the years row and puts a placeholder at index 0 of the received list itself, so that
	 * list has to accept add(0, …). Setting a new adapter resets the selection, so a year chosen
	 * for an earlier type is dropped.
	 */
	@Override
	public void onPublisherYearsReceived(final List<String> publisherYears, final Integer documentTypeId) {
		findViewById(R.id.ll_act_search_publisher_years).setVisibility(View.VISIBLE);
		publisherYears.add(0,"(sve)");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,publisherYears);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mPublisherYears.setAdapter(adapter);
		mPublisherYears.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Any change of year clears and hides the numbers row first. The placeholder at
				// position 0 sends no request, so the numbers stay hidden until a real year is
				// chosen.
				mPublisherNumbers.setAdapter(null); // this is to clear previous publisher numbers list
				findViewById(R.id.ll_act_search_publisher_numbers).setVisibility(View.GONE);
				if(position>0) {
					// The adapter is backed by this same list, so the spinner position indexes
					// it directly.
					final String year = publisherYears.get(position);
					// The answer arrives later in onPublisherNumbersReceived, which shows the row
					// again.
					mDocumentTypeHandler.listPublisherNumbers(documentTypeId,year);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	@Override
	public void onPublisherNumbersReceived(List<String> publisherNumbers, final Integer documentTypeId, String publisherYear) {
		// The placeholder at index 0 matches the position > 0 check in createRequestBean, so
		// leaving it selected adds no publisher number filter. The spinner found by id is the same
		// widget as mPublisherNumbers.
		findViewById(R.id.ll_act_search_publisher_numbers).setVisibility(View.VISIBLE);
		publisherNumbers.add(0,"(svi)");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,publisherNumbers);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		Spinner numbers = (Spinner) findViewById(R.id.sp_act_search_pub_numbers);
		numbers.setAdapter(adapter);
	}

	@Override
	public void onError(String error) {
	}

	// listener that handles calling server-side function and filling other Spinner items according to DocType
	private class OnDocumentTypesSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * Each call first resets the shared rows: keywords shown, amendments checkbox, publisher
		 * years and publisher numbers hidden with GONE. Each case then sets its own rows.
		 * INVISIBLE keeps a row's space in the layout, while GONE collapses it.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			DocumentTypes type = (DocumentTypes) parent.getItemAtPosition(pos);
			findViewById(R.id.ll_act_search_doc_keywords).setVisibility(View.VISIBLE);
			findViewById(R.id.cb_search).setVisibility(View.GONE);
			findViewById(R.id.ll_act_search_publisher_years).setVisibility(View.GONE);
			findViewById(R.id.ll_act_search_publisher_numbers).setVisibility(View.GONE);

			switch (type) {
				case TYPE_ALL:
					// For the all-types entry, only the RS domain hides the keywords row; other
					// domains keep it visible.
					if (Preferences.getServerDomain()==ServerEndpoint.RS) {
						findViewById(R.id.ll_act_search_doc_keywords).setVisibility(View.INVISIBLE);
					}
					findViewById(R.id.ll_act_search_doc_level).setVisibility(View.INVISIBLE);
					findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
					break;
				case TYPE_LAWYER_IN_PUBLIC_SECTOR:
				case TYPE_LAWYER_IN_JUDICIARY:
				case TYPE_LAWYER_IN_ECONOMY:
				case TYPE_INSPECTOR:
				case TYPE_FINANCIAL_INSTRUCTOR:
				case TYPE_CUSTOMS_INSTRUCTOR:
				case TYPE_CONSTITUTION_COURT_INFORMER:
				case TYPE_BUDGET_INSPECTOR:
				case TYPE_TAX_INSPECTOR:
				case TYPE_LEGAL_INSTRUCTOR:
				case TYPE_EPRESS:
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    // The years row stays hidden until onPublisherYearsReceived makes it visible
                    // with the fetched list.
                    mDocumentTypeHandler.listPublisherYears(type.getId());
            break;
				case TYPE_MODEL:
                    setDocumentLevels(R.array.sa_doc_level_model);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_REGISTER:
                    // Register is the only type that collapses the keywords row, so
                    // createRequestBean then sends whatever text that field still holds.
                    findViewById(R.id.ll_act_search_doc_keywords).setVisibility(View.GONE);
                    setDocumentLevels(R.array.sa_doc_level_register);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_OFFICIAL_ADVICE:
                    setDocumentLevels(R.array.sa_doc_level_official_advice);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_CUSTOMS_OFFICIAL_ADVICE:
                    setDocumentLevels(R.array.sa_doc_level_other);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_ACT_VERSION:
					// Outside ME and BA the checkbox stays GONE from the reset above, so
					// createRequestBean sends amendments as false even if the box is still
					// checked.
					if (Preferences.getServerDomain()==ServerEndpoint.ME || Preferences.getServerDomain()==ServerEndpoint.BA) {
						findViewById(R.id.cb_search).setVisibility(View.VISIBLE);
					}
					setDocumentLevels(R.array.sa_doc_level_act);
                    // A new DAO fills the act types on each selection, and this is the only case
                    // that shows the act type row, so every other type sends ActType.TYPE_ALL.
                    setActTypes(new ActTypeDao().getActTypes());
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_EUROPE_LAW:
                    setDocumentLevels(R.array.sa_doc_level_il);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_LAW_PRACTICE:
					setDocumentLevels(R.array.sa_doc_level_lp);
					findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
					findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
					break;
				case TYPE_PATTERN:
                    setDocumentLevels(R.array.sa_doc_level_pattern);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_INTERNATIONAL_LAW_PRACTICE:
                    setDocumentLevels(R.array.sa_doc_level_ilp);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				case TYPE_TARIFF:
                    setDocumentLevels(R.array.sa_doc_level_ct);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.VISIBLE);
            break;
				default:
                    // Types not listed above keep the keywords row and hide both the level and the
                    // act type rows, so neither filter is sent.
                    findViewById(R.id.ll_act_search_doc_level).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_act_search_act_type).setVisibility(View.INVISIBLE);
            break;
			}
		}

        @Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

}
