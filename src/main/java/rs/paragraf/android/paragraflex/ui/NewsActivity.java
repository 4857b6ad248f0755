/*
 * Shows one page at a time of news documents as a swipeable list, with paging buttons, sort menu
 * items and a date filter. Every page load builds a LastUpdatedHandler from the offset, page size,
 * sort id and date; its callbacks are moved to the UI thread, and the offset is rolled back unless
 * a non-empty page arrives. Long-clicking rows checks them and opens a contextual action bar.
 * Adding documents to user lists runs as a chain: fetch the lists, fetch which lists already hold
 * the chosen documents, show a checkbox dialog, then add or remove and reopen the dialog. Each
 * network step first checks connectivity and otherwise offers a repeat dialog.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.LastUsedBean;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.DocumentType;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.SortTypes;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.persistence.DocumentDao.Key;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.BookmarkDocumentDialogFragment.BookmarkDialogListener;
import rs.paragraf.android.paragraflex.ui.EditBoxDialogFragment.OnEditListener;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.LastUpdatedHandler;
import rs.paragraf.android.paragraflex.ui.utils.LastUpdatedHandler.OnDocsReceivedListener;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;

/**
 * Receives page results through OnDocsReceivedListener and list-dialog events through
 * BookmarkDialogListener. Both feed the same shared fields: current page, offset and selection.
 */
public class NewsActivity extends BaseActivity 
	implements OnDocsReceivedListener, BookmarkDialogListener {
	
	/**
	 * Sort order sent with each page request. It is first set in init, and both the sort menu and
	 * the date picker change it.
	 */
	private SortTypes mSortType;
	/**
	 * Last page that arrived with no error and at least one document. Paging, adapters and
	 * document lookups by position all read from it.
	 */
	private SearchResultBean mResult;
	
	/**
	 * Zero-based offset of the first document requested. It is moved before a load, so it can
	 * point at a page that has not arrived yet.
	 */
	private int mLimitFrom;
	/**
	 * Offset of the last page that loaded successfully. mLimitFrom falls back to it whenever a
	 * load fails, is empty, or cannot start offline.
	 */
	private int mPrevLimitFrom;
	/**
	 * Page size. The 25 is replaced in init by the "p_page_range" preference.
	 */
	private int mRange = 25;
	
	/**
	 * Worker of the most recent page request. A new one is created per load, and onDestroy only
	 * reaches this latest one.
	 */
	private LastUpdatedHandler mWorker;
	
	private DatePickerDialog mDatePicker;
	/**
	 * Date filter as year-month-day without zero padding. It stays null until a date is picked in
	 * the dialog.
	 */
	private String mDate;
	/**
	 * True between onStop and onRestart. While set, alert and list dialogs are skipped so nothing
	 * is shown on a stopped activity.
	 */
	private boolean mTranzient;
	/**
	 * List whose rows have a front view (click opens, long-click checks) and a back view with add
	 * and full-title actions.
	 */
	private SwipeListView mSwipeListView;
		
	/**
	 * Current contextual action bar, or null when none is shown. It is reset to null in
	 * ActionModeCallback.onDestroyActionMode.
	 */
	private ActionMode mActionMode;
	/**
	 * INVALID_POSITION means no document was picked from a row's back view, so the checked rows of
	 * the list are used instead.
	 */
	private int mSelectedPosition = ListView.INVALID_POSITION;
	
	/**
	 * List ids that the server reports as holding the chosen documents. Set in onGetListIds and
	 * read in onItemCheck to decide whether unchecking removes the documents.
	 */
	private Set<Integer> mDocumentInListIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_results);
		
		// init must run first: loadContent reads mSortType and mRange, which init assigns.
		init();		
		loadContent();
        
		// Paired with the unregister call in onDestroy. Changes arrive in
		// onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		// After a recreation the fragment manager restores the banner itself, so it is added only
		// on a fresh start.
		if(savedInstanceState == null) {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        BannerFragment bannerFragment = BannerFragment.newInstance("news", true);
	        ft.add(R.id.fl_search_results, bannerFragment);
	        ft.commit();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from stopped re-enables the dialogs that mTranzient suppresses.
		mTranzient = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Drop storing of fields into bundle
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}	

	@Override
	protected void onStop() {
		super.onStop();
		// Set after super.onStop, so results that arrive in the background update state without
		// showing dialogs.
		mTranzient = true;
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mWorker != null) {
			// Hands the last worker a null listener, so a late result is not delivered to this
			// destroyed activity.
			mWorker.addListener(null);
		}
		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void filterByDateAction() {
		// The dialog is built once in init. Its listener applies the chosen date.
		mDatePicker.show();
	}
	
	/**
	 * Opens DocumentActivity with the document as the "document" extra. Offline, it shows a dialog
	 * whose repeat button calls this again with the same document.
	 */
	private void forward(final DocumentBean document) {
		if(NetworkService.isOnline()) {
			Intent intent = new Intent(NewsActivity.this, DocumentActivity.class);
			intent.putExtra("document", document);
			startActivity(intent);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						forward(document);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Starts loading the page at mLimitFrom and shows a progress dialog. The progress dialog is
	 * closed by onDocsReceivedAction or onDocsExceptionAction.
	 */
	private void loadContent() {
		if(NetworkService.isOnline()) {	
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			// The date is passed as it stands, including null before any date is picked.
			mWorker = new LastUpdatedHandler(mLimitFrom, mRange, mSortType.getId(), DocumentType.TYPE_PARAGRAF_INFO_NEWS, mDate);
			mWorker.addListener(this);
			mWorker.start();
		} else {
			// Offline, the offset change made by search or searchLimitCase is undone. A repeat
			// then retries from the last good page, not the requested one.
			mLimitFrom = mPrevLimitFrom;
			
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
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
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	private void onDocsExceptionAction() {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
		// A failed request leaves the previous page on screen, so the offset must match it again.
		mLimitFrom = mPrevLimitFrom;
		// When stopped, the error is dropped silently, but the offset is still rolled back.
		if(!mTranzient) {
			AlertDialogBuilder dialog = new AlertDialogBuilder(this);
			dialog
				.setTitle(R.string.warning)
				.setMessage(R.string.error_server_unreachable)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(dialog, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	private void onDocsReceivedAction(SearchResultBean result) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
		
		// A null result, an empty page or any error other than NO_ERROR is treated like an empty date:
		// the offset is rolled back and the no-results message is shown.
		if(result != null && result.getError() == ErrorType.NO_ERROR && result.getDocs().size() > 0) {
			// Only a non-empty page commits the new offset as the fallback for later failures.
			mPrevLimitFrom = mLimitFrom;
			mResult = result;
			updateUI();
			// Rebuilds the options menu so onPrepareOptionsMenu re-marks the item for the current
			// sort.
			invalidateOptionsMenu();
		} else {
			mLimitFrom = mPrevLimitFrom;
			
			if(!mTranzient) {		
				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_results_on_date)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});
				FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}
	
	private void search(int direction) {
		// direction is -1, 0 or 1 pages. For example, with mRange 25 and mLimitFrom 50, -1
		// requests offset 25, and 0 reloads offset 50.
		mLimitFrom += mRange * direction;
		loadContent();
	}
	
	private void searchLimitCase(boolean isLast) {
		// Zero is the first page. The last-page branch below overwrites it.
		mLimitFrom = 0;
		if(isLast) {
			// Start of the last page
			int reminder = mResult.getCount() % mRange;
			// With 60 results and page size 25, the remainder 10 gives offset 50 (documents
			// 51–60). With 50 results, the remainder is 0, so the offset is 50 − 25 = 25.
			mLimitFrom = reminder == 0 ? mResult.getCount() - mRange : mResult.getCount() - reminder;
		}
		loadContent();
	}
	
	/**
	 * A new order is loaded from its first page.
	 */
	private void sortAction(SortTypes sort) {
		mSortType = sort;
		mLimitFrom = 0;
		// search(0) adds nothing to the offset that was just zeroed, so it simply loads page one.
		search(0);
	}
	
	private void updateListView() {
		// A fresh adapter is built from the current page each time. Back-view callbacks receive
		// positions within this page.
		ArrayList<DocumentBean> documents = mResult.getDocs();
		
		// Custom adapter to add back view
		DocumentsAdapter adapter = new DocumentsAdapter(this, documents, new DocumentsAdapter.OnBackViewClickListener() {			
			@Override
			public void onAddClick(int position) {
				// Recording the row makes the whole add chain act on this one document instead of
				// the checked rows.
				mSelectedPosition = position;
				addToListAction();
				mSwipeListView.closeOpenedItems();
			}

			@Override
			public void onBackTitleClick(int position) {
				// The position indexes the current page's document list directly.
				String title = mResult.getDocs().get(position).getTitle();
				showTitleAction(title);
				mSwipeListView.closeOpenedItems();
			}
		});
		mSwipeListView.setAdapter(adapter);
	}
	
	private void updatePaging() {
		StringBuffer pagingText = new StringBuffer();
		// Shown as one-based range over total. For example, offset 25 with 25 documents out of 60
		// gives "26-50/60".
		pagingText.append(mLimitFrom + 1);
		pagingText.append("-");
		pagingText.append(mLimitFrom + mResult.getDocs().size());
		pagingText.append("/");
		pagingText.append(mResult.getCount());
		
		TextView pagingInfo = (TextView) findViewById(R.id.tv_paging);
		pagingInfo.setText(pagingText.toString());
		
		// With at most one page of results, the paging bar is hidden, and the enabled states are
		// left as they are.
		if(mResult.getCount() > mRange) {
			ImageButton navigationPrev = (ImageButton) findViewById(R.id.ib_paging_prev);
			ImageButton navigationFirst = (ImageButton) findViewById(R.id.ib_paging_first);
			
			// On the first page there is nothing before it, so prev and first are disabled.
			if(mLimitFrom <= 0) {
				if(navigationPrev.isEnabled()) {
					navigationPrev.setEnabled(false);
				}
				if(navigationFirst.isEnabled()) {
					navigationFirst.setEnabled(false);
				}
			} else {
				if(!navigationPrev.isEnabled()) {
					navigationPrev.setEnabled(true);
				}
				if(!navigationFirst.isEnabled()) {
					navigationFirst.setEnabled(true);
				}
			}
			
			ImageButton navigationNext = (ImageButton) findViewById(R.id.ib_paging_next);
			ImageButton navigationLast = (ImageButton) findViewById(R.id.ib_paging_last);
			
			// On search over we may expect that limitFrom now is less than limitFrom in prev. search
			// in that case next and last buttons must be set to be enabled again
			if(mLimitFrom + mRange >= mResult.getCount()) {
				if(navigationNext.isEnabled()) {
					navigationNext.setEnabled(false);
				}
				if(navigationLast.isEnabled()) {
					navigationLast.setEnabled(false);
				}
			}
			else {
				if(!navigationNext.isEnabled()) {
					navigationNext.setEnabled(true);
				}
				if(!navigationLast.isEnabled()) {
					navigationLast.setEnabled(true);
				}
			}
			
			findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.ll_paging).setVisibility(View.GONE);
		}
	}
	
	private void updateUI() {
		// onDocsReceivedAction calls this only for a non-empty page, so the dialog branch is
		// reached only if mResult is otherwise empty.
		if(mResult != null && mResult.getDocs().size() > 0) {						
			updateListView();
			updatePaging();
		} 
		else if(!mTranzient) {		
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder
				.setTitle(R.string.warning)
				.setMessage(R.string.error_no_results_on_date)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	@Override
	protected void init() {
		mSwipeListView = (SwipeListView) findViewById(R.id.lv_act_search_results_docs);
		// Rows do not take focus, and several rows can be checked at once for the action bar.
		mSwipeListView.setItemsCanFocus(false);
		mSwipeListView.setChoiceMode(SwipeListView.CHOICE_MODE_MULTIPLE);
		
		mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// The document comes from the adapter by the row position that was clicked.
				DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem(position);
				
				// The document is recorded through LastUsedBean before it is opened.
				LastUsedBean.used(document);
				
				forward(document);
			}
		});
		
		mSwipeListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only long-clicks on a row's front view toggle the check. Returning true consumes
				// every long-click either way.
				if(view.getId() == R.id.incl_doc_item_front) {
					documentLongClickAction(position);
				}
				return true;
			}
		});
		
		final ImageButton prev = (ImageButton) findViewById(R.id.ib_paging_prev);
		prev.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				search(-1);
			}
		});
		
		final ImageButton next = (ImageButton) findViewById(R.id.ib_paging_next);
		next.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				search(1);
			}
		});
		
		final ImageButton first = (ImageButton) findViewById(R.id.ib_paging_first);
		first.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				searchLimitCase(false);
			}
		});
		
		final ImageButton last = (ImageButton) findViewById(R.id.ib_paging_last);
		last.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				searchLimitCase(true);
			}
		});
		
		// getRange also assigns mRange itself. Later preference changes are handled in
		// onSharedPreferenceChanged.
		mRange = getRange();
		// Every fresh activity starts sorted by title, since fields are not saved to the bundle.
		mSortType = SortTypes.SORT_BY_DOCUMENT_TITLE;
		
		// Day picker
		Calendar calendar = Calendar.getInstance();
		// The picker opens at today's date; Calendar months are zero-based, as DatePickerDialog
		// expects.
		mDatePicker = new DatePickerDialog(this, new DatePickerListener(), 
			calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		super.init();
	}
	
	@Override
	public void onBackPressed() {
		// Back always asks through the exit dialog and never finishes directly here.
		showExitDialog();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_news, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDocsException(SearchException e) {
		// The worker may deliver results off the UI thread, so dialog and view work is posted to
		// the UI thread.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				onDocsExceptionAction();
			}
		});
	}

	@Override
	public void onDocsReceived(final SearchResultBean result) {
		// The result is captured as final so the posted Runnable can pass it to
		// onDocsReceivedAction.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				onDocsReceivedAction(result);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Each sort choice resets to the first page and reloads.
		case R.id.action_item_sort_by_title_search_results:
			sortAction(SortTypes.SORT_BY_DOCUMENT_TITLE);
			break;		
		case R.id.action_item_sort_by_title_desc_search_results:
			sortAction(SortTypes.SORT_BY_DOCUMENT_TITLE_DESC);
			break;
		case R.id.action_item_sort_by_type_search_results:
			sortAction(SortTypes.SORT_BY_DOCUMENT_TYPE);
			break;
		case R.id.action_item_sort_by_type_desc_search_results:
			sortAction(SortTypes.SORT_BY_DOCUMENT_TYPE_DESC);
			break;
		case R.id.i_menu_filter_date:
			filterByDateAction();
			break;
		default:
			// We shouldn't be worry about all other menu items
			break;
		}
		
		// Every item, handled or not, is also passed to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide menu items while the drawer is open
		boolean isDrawer = isDrawerOpen();
		
		int size = menu.size();
		for(int i = 0; i < size; i++) {
			final MenuItem item = menu.getItem(i);	
			
			item.setVisible(!isDrawer);
			
			switch(item.getItemId()) {
			case R.id.action_item_sort_search_results:			
				// Recurses into the sort submenu so its items are hidden and check-marked the same
				// way.
				onPrepareOptionsMenu(item.getSubMenu());				
				break;
			case R.id.action_item_sort_title:
				// The heading item of the sort submenu cannot be checked.
				item.setCheckable(false);
				break;
			case R.id.action_item_sort_by_title_search_results:
				// Only the item matching mSortType is checked. Items for other orders are left as
				// they are.
				if(mSortType == SortTypes.SORT_BY_DOCUMENT_TITLE) {
					item.setChecked(true);
				}
				break;
			case R.id.action_item_sort_by_title_desc_search_results:
				if(mSortType == SortTypes.SORT_BY_DOCUMENT_TITLE_DESC) {
					item.setChecked(true);
				}
				break;
			case R.id.action_item_sort_by_type_search_results:
				if(mSortType == SortTypes.SORT_BY_DOCUMENT_TYPE) {
					item.setChecked(true);
				}
				break;
			case R.id.action_item_sort_by_type_desc_search_results:
				if(mSortType == SortTypes.SORT_BY_DOCUMENT_TYPE_DESC) {
					item.setChecked(true);
				}
				break;
			case R.id.action_item_sort_by_date_search_results:
				if(mSortType == SortTypes.SORT_BY_DOCUMENT_DATE) {
					item.setChecked(true);
				}
				break;
			case R.id.action_item_sort_by_date_desc_search_results:
				if(mSortType == SortTypes.SORT_BY_DOCUMENT_DATE_DESC) {
					item.setChecked(true);
				}
				break;
			default:
				// We shouldn't be worry about all other menu items
				break;
			}		
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/* Helpers */
	
	private int getRange() {
		try {
			// The preference is stored as a string, so it is parsed. A missing key yields "25".
			mRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(NewsActivity.this).getString("p_page_range", "25"));
		} catch (NumberFormatException e) {
			// Shouldn't happen but if is it will get default value instead of leaving mRange uninitialized
			mRange = 25;
		}
		return mRange;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// The "letter" key only needs the list redrawn. The "p_page_range" key rereads the page size,
		// which takes effect on the next load without reloading the current page.
		if("letter".equals(key)) {
			// The new adapter is built from mResult's current page.
			updateListView();
		} else if("p_page_range".equals(key)) {
			try {
				mRange = Integer.parseInt(sharedPreferences.getString("p_page_range", "25"));
			} catch (NumberFormatException e) {
				// Shouldn't happen but if is it will get default value instead of leaving mRange uninitialized
				mRange = 25;
			}
		}
	}
	
	/* Document Long Click Listener Action */
	
	private void documentLongClickAction(int position) {
		// Long-click toggles the row's check. The checked count then decides whether the action
		// bar is started or finished.
		boolean isChecked = mSwipeListView.isItemChecked(position);
		mSwipeListView.setItemChecked(position, !isChecked);		
		int checkedCount = getCheckedItemCount(mSwipeListView);
		if(checkedCount > 0) {
			if(mActionMode == null){
	            // A single callback serves the whole time the bar is open. Checking more rows does
	            // not start a second one.
	            mActionMode = startActionMode(new ActionModeCallback());
			}
		}
		else {
			if(mActionMode != null) {
				// Finishing triggers onDestroyActionMode, which clears mActionMode and all checks.
				mActionMode.finish();
			}
		}
	}
	
	/* Adding / Moving of document/List Ids */

	private void addToListAction() {
		// First step of the add chain: fetch the user's lists, then find which lists already hold
		// the chosen document or documents.
		if(NetworkService.isOnline()) {		
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {	
				@Override
				public void onMyListUpdated(MyList myList) {									
					// Do nothing
				}
				
				@Override
				public void onMyListReceived(List<MyList> myLists) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					
					// A back-view click takes priority over checked rows. With exactly one checked
					// row, the single-document variant is used.
					if(mSelectedPosition != ListView.INVALID_POSITION) {
						// Single from context
						loadMyListIds(mResult.getDocs().get(mSelectedPosition), myLists);
					}
					else if(getCheckedItemCount(mSwipeListView) == 1) {
						// Single from menu
						loadMyListIds(mResult.getDocs().get((int) mSwipeListView.getCheckedItemIds()[0]), myLists);
					}
					else {
						// Multiple
						ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						// Checked item ids are cast to int and used directly as indexes into the
						// current page's documents.
						for (int i = 0; i < itemIds.length; i++) {
							documents.add(mResult.getDocs().get((int) itemIds[i]));
						}
						loadMyListIds(documents, myLists);
					}
				}
				
				@Override
				public void onMyListError(String message) {
					onMyListErrorAction(message);
				}
				
				@Override
				public void onMyListDeleted() {
					// Do nothing
				}

				@Override
				public void onMyListCreated(MyList myList) {
					// Do nothing
				}
			});
			// The progress dialog shown above is closed in onMyListReceived or
			// onMyListErrorAction.
			worker.readMy(true);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToListAction();	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Single-document variant: asks which lists hold this document, then syncs its in-list style
	 * bit before opening the dialog.
	 */
	private void loadMyListIds(final DocumentBean document, final List<MyList> myLists) {
		if(NetworkService.isOnline()) {		
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// Do nothing
				}
				
				@Override
				public void onDocumentError(String message) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if(!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
						builder
							.setTitle(R.string.warning)
							.setMessage(message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// Do nothing
				}
				
				@Override
				public void onGetListIds(Set<Integer> myListIds) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = myListIds;
					
					// Only an empty answer is acted on here. If no list holds the document but the
					// style bit is still set, the bit is cleared.
					if(mDocumentInListIds.isEmpty()) {
						if((document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
							// The guard above ensures the bit is set, so XOR clears it. The result
							// is then saved to DocumentDao and the list is redrawn.
							document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
							DocumentDao model = new DocumentDao(NewsActivity.this);
							model.open();
							model.updateDocument(document.getId(), Key.STYLE, document.getStyle());
							model.close();
							((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
						}
					}
					
					// The dialog marks the lists that hold the document. It is skipped when the
					// activity is stopped.
					showBookmarkDialog(myLists, mDocumentInListIds);
				}				
			});		
			worker.getListIds(document.getId());
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds(document, myLists);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Multi-document variant: sends every id in one request. The answer is used for the dialog
	 * marks, and no style bits are changed.
	 */
	private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> myLists) {
		if(NetworkService.isOnline()) {		
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// Do nothing
				}
				
				@Override
				public void onDocumentError(String message) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if(!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
						builder
							.setTitle(R.string.warning)
							.setMessage(message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// Do nothing
				}
				
				@Override
				public void onGetListIds(Set<Integer> myListIds) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = myListIds;
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					showBookmarkDialog(myLists, mDocumentInListIds);
				}				
			});			
			// The documents are reduced to their ids for the request.
			List<Integer> dids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				dids.add(document.getId());
			}			
			worker.getListIds(dids);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds(documents, myLists);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * The server sends list ids, but the dialog marks by position. For example, lists with ids [7,
	 * 3, 9] and the set {9} give the marked positions {2}.
	 */
	private void showBookmarkDialog(List<MyList> myLists, Set<Integer> myListIds) {
		Set<Integer> marked = new HashSet<Integer>();
		
		for (Integer id : myListIds) {
			for (int i = 0; i < myLists.size(); i++) {
				// getId is compared with equals, so Integer values are matched by value rather
				// than by reference.
				if(myLists.get(i).getId().equals(id)) {
					marked.add(i);
					// After the first match, the search moves to the next id. Ids with no matching
					// list add no mark.
					break;
				}
			}
		}		
		String message;
		// Singular wording for one document, from a back view or a single checked row; plural
		// otherwise.
		if(mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount(mSwipeListView) == 1) {
			message = getString(R.string.move_document_title);
		}
		else {
			message = getString(R.string.move_documents_title);
		}

		BookmarkDocumentDialogFragment dialog = 
			BookmarkDocumentDialogFragment.newInstance(message, myLists, marked);
		
		// When stopped, the dialog is not shown. The lists fetched for it are then discarded.
		if(!mTranzient) {
			dialog.show(getSupportFragmentManager(), "BookmarkDialogListener");
		}
	}

	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment fragment, List<MyList> options, int which, boolean isChecked) {
		// which is the row position in options, the same order used to build the marks in
		// showBookmarkDialog.
		Integer listId = options.get(which).getId();
		
		// Checking a list adds the current document selection to that one list. The chain then
		// reopens the dialog through addToListAction.
		if(isChecked) {
			List<Integer> listIds = new ArrayList<Integer>();
			listIds.add(listId);
			addToList(listIds, false);
		} else {
			MyList checkedlist = options.get(which);
			// Unchecking matters only for lists that held the document. The row is re-checked in
			// the fragment, and the removal is then sent.
			if(mDocumentInListIds.contains(checkedlist.getId())) {
				fragment.setItemChecked(which, true);
				if(mSelectedPosition != ListView.INVALID_POSITION) {
					removeDocument(mResult.getDocs().get(mSelectedPosition).getId(), checkedlist.getId());	
				}
				else if(getCheckedItemCount(mSwipeListView) == 1) {
					long[] itemId = mSwipeListView.getCheckedItemIds();				
					removeDocument(mResult.getDocs().get((int) itemId[0]).getId(), checkedlist.getId());		
				} else {
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
					long[] itemIds = mSwipeListView.getCheckedItemIds();
					for (int i = 0; i < itemIds.length; i++) {
						documents.add(mResult.getDocs().get((int) itemIds[i]));
					}
					removeDocuments(documents, checkedlist.getId());
				}
			}
		}
		// The dialog closes after every choice. Successful add or remove steps open a fresh one
		// with up-to-date marks.
		fragment.dismiss();
	}
	
	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options, Integer[] checked) {
		// Do nothing
	}
	
	@Override
	public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
		// Opens the name editor. A created list then receives the current selection.
		addListAction();
	}
	
	@Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
		// Do nothing
	}
	
	/* Add List */
	
	private void addListAction() {
		Bundle bundle = new Bundle();
		// The maximum length is written into the prompt so it matches the check in onEdit.
		bundle.putString("title", getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
		bundle.putString("confirm", getResources().getString(R.string.add_list));
		
		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new OnEditListener() {			
			@Override
			public void onEdit(SherlockDialogFragment fragment, String text) {
				// On a failed check, a toast is shown and the editor stays open, because dismiss
				// is skipped.
				if(text.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH), Toast.LENGTH_LONG).show();
				} else if(text.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH), Toast.LENGTH_LONG).show();
				} else {					
					// Titles are compared case-insensitively against the lists cached in
					// MyListHandler. A duplicate leaves the editor open.
					for (MyList mylist : MyListHandler.getCached()) {
						if(mylist.getTitle().equalsIgnoreCase(text)) {
							Toast.makeText(getApplicationContext(), 
									getString(R.string.info_same_list_title, text), Toast.LENGTH_LONG).show();
							return;
						}
					}		
					// Creation is started before the editor is dismissed. Its result arrives in
					// addList's listener.
					addList(text);
					fragment.dismiss();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}
	
	/* Reflecting changes with Back-End services */
	
	private void addList(final String title) {
		// Creates a list with the given title. On success, the current selection is added to it.
		if(NetworkService.isOnline()) {		
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {				
				@Override
				public void onMyListError(String message) {
					onMyListErrorAction(message);
				}
				
				@Override
				public void onMyListCreated(MyList list) {
					List<Integer> listIds = new ArrayList<Integer>();
					listIds.add(list.getId());					
					// The new list's id is the only target, so the selection goes straight into
					// it.
					addToList(listIds, true);
				}				
				
				@Override
				public void onMyListReceived(List<MyList> myLists) {
					// Do nothing
				}

				@Override
				public void onMyListUpdated(MyList myList) {
					// Do nothing
				}
				
				@Override
				public void onMyListDeleted() {
					// Do nothing
				}
			});
			worker.create(title);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addList(title);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String message) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
		if(!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.warning)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Adds the current selection (back-view row, or all checked rows) to the lists in lids. On
	 * success it marks those documents and restarts the chain so the dialog reappears.
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		if(NetworkService.isOnline()) {		
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// The documents are collected again from mSelectedPosition and the checked
					// rows as they stand when the server answers.
					List<DocumentBean> documents = new ArrayList<DocumentBean>();
					if(mSelectedPosition != ListView.INVALID_POSITION) {
						// Single document via context menu
						documents.add(mResult.getDocs().get(mSelectedPosition));
					} else {
						// Multiple documents via action / menu
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							documents.add(mResult.getDocs().get((int) itemIds[i]));
						}
					}	
					
					for (DocumentBean document : documents) {
						// OR sets the in-list bit whether or not it was already set. Each document
						// is then saved to DocumentDao.
						document.setStyle(document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle());
						DocumentDao model = new DocumentDao(NewsActivity.this);
						model.open();
						model.updateDocument(document.getId(), Key.STYLE, document.getStyle());
						model.close();
					}
					
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();		
					
					// Restarting the chain refetches lists and memberships, so the dialog reopens
					// with the new marks.
					addToListAction();
				}
				
				@Override
				public void onDocumentError(String message) {
					// After a failed add, the back-view selection is dropped, so later actions use
					// the checked rows.
					mSelectedPosition = ListView.INVALID_POSITION;
					if(!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
						builder
							.setTitle(R.string.warning)
							.setMessage(message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// Do nothing
				}
				
				@Override
				public void onGetListIds(Set<Integer> myListIds) {
					// Do nothing
				}
			});
			
			// The request ids follow the same rule as the success handler: the back-view row,
			// otherwise every checked row.
			List<Integer> ids = new ArrayList<Integer>();
			if(mSelectedPosition != ListView.INVALID_POSITION) {
				// Single document via context menu
				ids.add(mResult.getDocs().get(mSelectedPosition).getId());
			} else {
				// Multiple documents via action / menu
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i = 0; i < itemIds.length; i++) {
					ids.add(mResult.getDocs().get((int) itemIds[i]).getId());
				}
			}				
			// No progress dialog is shown for this request, so neither outcome closes one.
			worker.update(ids, lids);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToList(lids, isShowBookmark);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Removes one document from one list. On success, the chain is restarted so the dialog reopens
	 * with fresh marks.
	 */
	private void removeDocument(final int documentId, final int listId) {
		if(NetworkService.isOnline()) {
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// Do nothing
				}
				
				@Override
				public void onDocumentError(String message) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if(!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
						builder
							.setTitle(R.string.warning)
							.setMessage(R.string.error_server_unreachable)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// The progress dialog is not closed here. addToListAction shows a new one, and
					// the chain's next steps close it.
					addToListAction();
				}

				@Override
				public void onGetListIds(Set<Integer> myListIds) {
					// Do nothing
				}
			});
			worker.delete(documentId, listId);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocument(documentId, listId);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Multi-document form of removeDocument. It sends all ids in one request with the same success
	 * and error handling.
	 */
	private void removeDocuments(final List<DocumentBean> documents, final int listId) {
		if(NetworkService.isOnline()) {
			ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(R.string.info, R.string.loading);
			progressDialog.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// Do nothing
				}
				
				@Override
				public void onDocumentError(String message) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if(!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
						builder
							.setTitle(R.string.warning)
							.setMessage(R.string.error_server_unreachable)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// As in removeDocument, the chain restarts and the dialog reopens with current
					// marks.
					addToListAction();
				}

				@Override
				public void onGetListIds(Set<Integer> myListIds) {
					// Do nothing
				}
			});
			List<Integer> ids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				ids.add(document.getId());
			}
			worker.delete(ids, listId);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(NewsActivity.this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocuments(documents, listId);	
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/* Back view */
	
	private void showTitleAction(String title) {
		// Shows the full title of a back-view row, which the front view may not show in full.
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder
			.setTitle(R.string.full_title)
			.setMessage(title)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
		FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
	}
	
	/* Context action bar */
	
	private class ActionModeCallback implements ActionMode.Callback {
	    
	    /**
	     * Alternates between select-all and clear-all on each "all" tap. It starts false for each
	     * new action bar.
	     */
	    private boolean mToggle;
		
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	mode.getMenuInflater().inflate (R.menu.document_list_ctx, menu);
	    	return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	// Returning false tells the framework the menu was not changed.
	    	return false;
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	switch (item.getItemId()) {
	    	case R.id.i_menu_add:
	    		// Clears any back-view row so the add chain uses the checked rows.
	    		mSelectedPosition = ListView.INVALID_POSITION;
	    		addToListAction();
	    		break;
	    	case R.id.i_menu_all:
	    		// The first tap selects all rows. The next one clears them, and the bar is then
	    		// finished.
	    		mToggle = !mToggle;
	    		selectAllAction(mToggle);
	    		break;
	    	default:
				break;
			}
	    	return false;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Clearing the reference lets the next long-click start a new action bar. Clearing
	    	// choices removes the row checks the bar was built on.
	    	mActionMode = null;
	    	mSwipeListView.clearChoices();
			((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets every row in the list to the same checked state.
	 */
	private void selectAllAction(boolean selectAll) {
		for (int i = 0; i < mSwipeListView.getCount(); i++) {
			mSwipeListView.setItemChecked(i, selectAll);
		}

		if(!selectAll) {
			// With nothing left checked, the bar is closed, and onDestroyActionMode resets
			// mActionMode.
			mActionMode.finish();
		}
	}
	
	private int getCheckedItemCount(ListView list) {
		// getCheckedItemCount exists only from Honeycomb on. Older platforms count the checked
		// item ids instead.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? list.getCheckedItemCount() : list.getCheckedItemIds().length;
	}
	
	/* Date Picker listener */
	
	private class DatePickerListener implements DatePickerDialog.OnDateSetListener {			
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Only acts while the picker view is shown, so a date set in any other state does not
			// start a load.
			if(view.isShown()) {
				// monthOfYear is zero-based, so 1 is added. Month index 0 becomes "1", with no
				// zero padding.
				mDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				// A new date resets the sort to title and loads its first page.
				mSortType = SortTypes.SORT_BY_DOCUMENT_TITLE;
				mLimitFrom = 0;
				search(0);
			}
		}
	}
}
