/*
 * Shows a paged list of documents fetched by LastUpdatedHandler for an offset, page size, sort
 * order and optional date. Around the list sit paging buttons, a sort menu, a date picker and a
 * bookmark flow that adds documents to the user's lists. Each page move changes mLimitFrom and
 * calls loadContent; the handler's callbacks move to the UI thread, where a non-empty result
 * commits the offset into mPrevLimitFrom and redraws the list and paging, and any other outcome
 * reverts to it. The bookmark flow runs addToListAction, loadMyListIds, showBookmarkDialog and
 * onItemCheck, then addToList or removeDocument(s), whose success starts addToListAction again.
 * Each network step checks connectivity first and offers a retry dialog, and mTranzient silences
 * callback alerts while the activity is stopped.
 */
package rs.paragraf.android.paragraflex.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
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
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.SortTypes;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.persistence.DocumentDao.Key;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.LastUpdatedHandler;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;

/**
 * Acts as the listener for page results from LastUpdatedHandler and for the bookmark dialog;
 * onCreate also registers it as a shared preference listener, and onDestroy unregisters it.
 */
public class LastUpdatedActivity extends BaseActivity implements LastUpdatedHandler.OnDocsReceivedListener,
    BookmarkDocumentDialogFragment.BookmarkDialogListener {

  /**
   * Contextual action bar while at least one row is checked, otherwise null;
   * documentLongClickAction uses the null check so it starts the mode only once, and
   * onDestroyActionMode resets it.
   */
  private ActionMode             mActionMode;
  private SwipeListView          mSwipeListView;
  /**
   * Page size; init replaces it with the "p_page_range" preference, so the 25 here only holds
   * until then.
   */
  private int                    mRange         = 25;
  /**
   * Zero-based offset of the first document of the requested page. Page moves change it before
   * loading, so for a moment it can name a page that has not arrived yet.
   */
  private int                    mLimitFrom;
  /**
   * Offset of the last page that loaded successfully. Every failed, empty or offline load copies
   * it back into mLimitFrom, so paging stays in step with what is on screen.
   */
  private int                    mPrevLimitFrom;
  /**
   * Position of the single row whose "add" back view was clicked, or INVALID_POSITION when the
   * checked rows of the action mode are the selection. Every list operation branches on this value.
   */
  private int                    mSelectedPosition = ListView.INVALID_POSITION;
  /**
   * Date filter in year-month-day form, built by DatePickerListener. It is null until a date is
   * picked and is passed unchanged with every page request.
   */
  private String                 mDate;
  /**
   * Sort order sent with every page request. init sets it before the first loadContent call, which
   * reads its id.
   */
  private SortTypes              mSortType;
  /**
   * Ids of the lists that hold the current selection, as reported by the last onGetListIds.
   * onItemCheck reads it to decide whether an untick means a removal.
   */
  private Set<Integer>           mDocumentInListIds;
  private DatePickerDialog       mDatePicker;
  /**
   * Handler of the most recent page request; onDestroy uses it to detach this activity.
   */
  private LastUpdatedHandler     mWorker;
  /**
   * Last page that loaded successfully, including the total count that paging uses. Row positions
   * and checked item ids index into its document list.
   */
  private SearchResultBean       mResult;
  /**
   * True between onStop and onRestart. While it is set, result and error callbacks skip their
   * alert dialogs and the bookmark dialog is not shown.
   */
  private boolean                mTranzient;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    // init must run before loadContent because loadContent reads the sort type and range that init
    // sets. With the two calls swapped, mSortType.getId() would be called on null.
    super.onCreate(savedInstanceState);

    // inflate layout
    setContentView(R.layout.act_search_results);
    // setup UI
    init();
    // fetch first set
    loadContent();
    // listen to preferences
    PreferenceManager.getDefaultSharedPreferences(this)
        .registerOnSharedPreferenceChangeListener(this);

    // The banner is added only on a fresh start. After recreation the fragment manager restores
    // the fragment added earlier, so adding it again would give two banners.
    if (savedInstanceState == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      BannerFragment bannerFragment = BannerFragment.newInstance("last", true);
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
    // The flag is cleared here and not in onStart, so the first start after onCreate keeps the
    // default false and every return from the stopped state re-enables alerts.
    mTranzient = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Analytics tracking is paired: it starts here and stops in onStop.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // From here until onRestart, asynchronous callbacks skip their alert dialogs and the bookmark
    // dialog.
    mTranzient = true;
    EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // detach listener from worker still in progress
    if (mWorker != null) {
      mWorker.addListener(null);
    }
    // Pairs with the registration in onCreate, so the preference manager stops calling into this
    // activity once it is destroyed.
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);
  }

  private void filterByDateAction() {
    // The picker was built in init with today's date. The reload happens in DatePickerListener
    // once a date is set.
    mDatePicker.show();
  }

  private void forward(final DocumentBean document) {
    // Opening a document needs the network. When offline, the dialog's Repeat button calls forward
    // again with the same document, which repeats until the device is online or the user closes
    // the dialog.
    if (NetworkService.isOnline()) {
      Intent intent = new Intent(this, DocumentActivity.class);
      intent.putExtra("document", document);
      startActivity(intent);
    }
    else {
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              forward(document);
            }

          }
      ).setNegativeButton(R.string.close, new OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          // do nothing
        }
      });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Starts a page request for the current offset, range, sort order and date; the result arrives
   * in onDocsReceived or onDocsException. When offline it first restores mLimitFrom from
   * mPrevLimitFrom, so a page move made by search or searchLimitCase is undone before the retry
   * dialog appears.
   */
  private void loadContent () {
    // check if online then do work
    if (NetworkService.isOnline()) {
      // show progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      // start work
      mWorker = new LastUpdatedHandler(mLimitFrom, mRange, mSortType.getId(), 0, mDate);
      mWorker.addListener(this);
      mWorker.start();
    }
    else {
      // revert shift
      mLimitFrom = mPrevLimitFrom;
      // show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {
        
        @Override
        public void onClick (DialogInterface dialog, int which) {
          // Repeat runs loadContent with the offset that was already reverted, so it retries the
          // page last shown rather than the move that failed.
          loadContent();
        }
        
      })
      .setNegativeButton(R.string.close, new OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          // do nothing
        }
      });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Failure path of a page request. Because mLimitFrom goes back to the last good offset, the list
   * and paging text stay as they were, and the next move starts from the page on screen.
   */
  private void onDocsExceptionAction () {
    // close progress dialog
    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    // revert shift
    mLimitFrom = mPrevLimitFrom;
    // show alert only if activity is not transient
    if (!mTranzient) {
      // show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.warning).setMessage(R.string.error_server_unreachable)
          .setPositiveButton(R.string.ok, new OnClickListener() {
        
        @Override
        public void onClick (DialogInterface dialog, int which) {
          // do nothing
        }
        
      });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  private void onDocsReceivedAction (final SearchResultBean result) {
    // close progress dialog
    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    // Only a non-empty result without an error commits the new offset. A null, empty or error
    // result reverts it, the same as an exception does.
    if (result != null && result.getError() == ErrorType.NO_ERROR && result.getDocs().size() > 0) {
      // Records this offset as the one later reverts fall back to. mResult is replaced before
      // updateUI because the list and the paging bar are both built from it.
      mPrevLimitFrom = mLimitFrom;
      mResult = result;
      updateUI();
      // Rebuilds the action bar so onPrepareOptionsMenu can mark the current sort type.
      invalidateOptionsMenu();
    }
    else {
      // revert shift
      mLimitFrom = mPrevLimitFrom;
      // show alert only if activity is not transient
      if (!mTranzient) {
        // show alert dialog
        AlertDialogBuilder build = new AlertDialogBuilder(this);
        build.setTitle(R.string.info).setMessage(R.string.error_no_results_on_date)
            .setPositiveButton(R.string.ok, new OnClickListener() {

              @Override
              public void onClick (DialogInterface dialog, int which) {
                // do nothing
              }

            });
        FragmentDialogManager.showAlertDialog(build, DialogTag.TAG_DIALOG_ALERT);
      }
    }
  }

  /**
   * direction is -1 for previous, 1 for next and 0 to reload from the current offset. For example,
   * at offset 25 with range 25, previous gives 0 and next gives 50. The old offset stays in
   * mPrevLimitFrom until the load succeeds.
   */
  private void search (int direction) {
    // shift page window by range in given direction
    mLimitFrom = mLimitFrom + (mRange * direction);
    loadContent();
  }

  /**
   * isLast needs a loaded mResult, because the last offset comes from its total count. With range
   * 25, a count of 60 leaves remainder 10, so the offset is 50 and the page shows 51-60. A count
   * of 75 leaves remainder 0, so the offset is 75 - 25 = 50 and the page shows 51-75.
   */
  private void searchLimitCase (boolean isLast) {
    // jump to first or last page of search result set
    mLimitFrom = 0;
    if (isLast) {
      int reminder = mResult.getCount() % mRange;
      mLimitFrom = reminder == 0 ? mResult.getCount() - mRange : mResult.getCount() - reminder;
    }
    loadContent();
  }

  /**
   * A new sort always restarts at the first page. search(0) keeps offset 0; if the load fails,
   * loadContent's revert falls back to mPrevLimitFrom while the new sort type stays set.
   */
  private void sortAction (SortTypes type) {
    mSortType = type;
    // load first page of new search
    mLimitFrom = 0;
    search(0);
  }

  /**
   * Builds a new adapter over the current page's document list on each call. The back-view
   * callbacks read mResult when clicked, not when built.
   */
  private void updateListView () {
    ArrayList<DocumentBean> documents = mResult.getDocs();
    DocumentsAdapter adapter = new DocumentsAdapter(this, documents, new DocumentsAdapter.OnBackViewClickListener() {
      
      @Override
      public void onAddClick(int position) {
        // The position must be stored before addToListAction, because the whole add chain down to
        // addToList and showBookmarkDialog reads mSelectedPosition to choose this document over
        // the checked rows.
        mSelectedPosition = position;
        addToListAction();
        // close opened item
        mSwipeListView.closeOpenedItems();
      }

      @Override
      public void onBackTitleClick(int position) {
        // Reads the title from mResult, the same list the adapter was built from, so the position
        // indexes the same document.
        String title = mResult.getDocs().get(position).getTitle();
        showTitleAction(title);
        // close opened item
        mSwipeListView.closeOpenedItems();
      }
    });
    mSwipeListView.setAdapter(adapter);
  }

  /**
   * For example, offset 25 with 25 documents on the page and a total of 60 gives "26-50/60". The
   * bar is shown only when the total is more than one page. Previous and first are disabled at
   * offset 0, and next and last once offset plus range reaches the total, e.g. 50 + 25 = 75 >= 60.
   */
  private void updatePaging () {
    StringBuffer pagingText = new StringBuffer();
    pagingText.append(mLimitFrom + 1).append("-").append(mLimitFrom + mResult.getDocs().size())
        .append("/").append(mResult.getCount());
    TextView pagingInfo = (TextView) findViewById(R.id.tv_paging);
    pagingInfo.setText(pagingText.toString());
    // check paging case
    if (mResult.getCount() > mRange) { // skip if range is bigger then count of elements
      // first and previous case
      ImageButton navigationPrev = (ImageButton) findViewById(R.id.ib_paging_prev);
      ImageButton navigationFirst = (ImageButton) findViewById(R.id.ib_paging_first);
      if (mLimitFrom <= 0) {
        // The isEnabled checks only skip redundant calls; each button ends up enabled exactly when
        // its condition says so.
        if (navigationPrev.isEnabled()) {
          navigationPrev.setEnabled(false);
        }
        if (navigationFirst.isEnabled()) {
          navigationFirst.setEnabled(false);
        }
      }
      else {
        if (!navigationPrev.isEnabled()) {
          navigationPrev.setEnabled(true);
        }
        if (!navigationFirst.isEnabled()) {
          navigationFirst.setEnabled(true);
        }
      }
      // next and last case
      ImageButton navigationNext = (ImageButton) findViewById(R.id.ib_paging_next);
      ImageButton navigationLast = (ImageButton) findViewById(R.id.ib_paging_last);
      if ((mLimitFrom + mRange) >= mResult.getCount()) {
        if (navigationNext.isEnabled()) {
          navigationNext.setEnabled(false);
        }
        if (navigationLast.isEnabled()) {
          navigationLast.setEnabled(false);
        }
      }
      else {
        if (!navigationNext.isEnabled()) {
          navigationNext.setEnabled(true);
        }
        if (!navigationLast.isEnabled()) {
          navigationLast.setEnabled(true);
        }
      }
      findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
    }
    else {
      findViewById(R.id.ll_paging).setVisibility(View.GONE);
    }
  }

  /**
   * Redraws the list first and then the paging bar, both from mResult. With no documents neither
   * is touched, and a warning is shown unless the activity is stopped.
   */
  private void updateUI () {
    if (mResult != null && mResult.getDocs().size() > 0) { // check for nulls and invalid values
      updateListView();
      updatePaging();
    }
    else {
      if (!mTranzient) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.warning).setMessage(R.string.error_no_results_on_date)
            .setPositiveButton(R.string.ok, new OnClickListener() {
          
          @Override
          public void onClick (DialogInterface dialog, int which) {
            // do nothing
          }
        });
        FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
      }
    }
  }

  /**
   * Initialize UI. Setup listeners, views and corresponding layout(s).
   */
  @Override
  protected void init() {
    // set swipe list view
    mSwipeListView = (SwipeListView) findViewById(R.id.lv_act_search_results_docs);

    // Multiple choice mode backs the long-click selection: isItemChecked, getCheckedItemIds and
    // clearChoices below all depend on it.
    mSwipeListView.setItemsCanFocus(false);
    mSwipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // set listeners
    mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
      @Override
      public void onClickFrontView(int position) {
        // open clicked document
        DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem(position);
        // Marks the document as used before opening it, so this happens even when forward ends in
        // the offline dialog.
        LastUsedBean.used(document);
        forward(document);
      }
    });
    mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) {
        // get id of view
        if (view.getId() == R.id.incl_doc_item_front) {
          documentLongClickAction(position);
        }
        return true;
      }
    });

    ImageButton navigationPrev = (ImageButton) findViewById(R.id.ib_paging_prev);
    navigationPrev.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick (View v) {
        // Previous and next move by one page through search; first and last jump through
        // searchLimitCase.
        search(-1);
      }
    });
    ImageButton navigationNext = (ImageButton) findViewById(R.id.ib_paging_next);
    navigationNext.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick (View v) {
        search(1);
      }
    });
    ImageButton navigationFirst = (ImageButton) findViewById(R.id.ib_paging_first);
    navigationFirst.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick (View v) {
        searchLimitCase(false);
      }
    });
    ImageButton navigationLast = (ImageButton) findViewById(R.id.ib_paging_last);
    navigationLast.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick (View v) {
        searchLimitCase(true);
      }
    });
    // read range from preferences
    mRange = getRange();
    // initialize sort type
    mSortType = SortTypes.SORT_BY_DOCUMENT_TYPE_DESC;
    // initialize date picker
    Calendar calendar = Calendar.getInstance();
    // The picker opens on today's date. Calendar months are zero-based, which is what
    // DatePickerDialog expects.
    mDatePicker = new DatePickerDialog(this,
        new DatePickerListener(),
        calendar.get(Calendar.YEAR), 
        calendar.get(Calendar.MONTH), 
        calendar.get(Calendar.DAY_OF_MONTH));
    // common init
    super.init();
  }

  @Override
  public void onBackPressed() {
    // Back does not finish the activity directly; the press goes to showExitDialog.
    showExitDialog();
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    // inflate menu
    getSupportMenuInflater().inflate(R.menu.menu_last_updated, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDocsException (SearchException e) {
    // The actions touch views and dialogs, so they go through runOnUiThread, which runs them at
    // once when already on the UI thread and posts them otherwise.
    runOnUiThread(new Runnable() {
      @Override
      public void run () {
        onDocsExceptionAction();
      }
    });
  }

  @Override
  public void onDocsReceived (final SearchResultBean result) {
    // result is final so the Runnable can capture it; the handoff to the UI thread is the same as
    // in onDocsException.
    runOnUiThread(new Runnable() {

      @Override
      public void run () {
        onDocsReceivedAction(result);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // Handle presses on different action bar items.
    switch (item.getItemId()) {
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
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // While the drawer is open every item is hidden, otherwise every item is shown. The sort entry
    // passes its submenu back into this method, so submenu items get the same visibility and check
    // rules, and super also runs for the submenu.
    boolean isDrawer = isDrawerOpen();
    int size = menu.size();
    for (int i = 0; i < size; i++) {
      MenuItem item = menu.getItem(i);
      item.setVisible(!isDrawer);
      // check all menu cases
      switch (item.getItemId()) {
        case R.id.action_item_sort_search_results:
          onPrepareOptionsMenu(item.getSubMenu());
          break;
        case R.id.action_item_sort_title:
          item.setCheckable(false);
          break;
        case R.id.action_item_sort_by_title_search_results:
          // Only the entry matching mSortType is set checked here.
          if (mSortType == SortTypes.SORT_BY_DOCUMENT_TITLE) {
            item.setChecked(true);
          }
          break;
        case R.id.action_item_sort_by_title_desc_search_results:
          if (mSortType == SortTypes.SORT_BY_DOCUMENT_TITLE_DESC) {
            item.setChecked(true);
          }
          break;
        case R.id.action_item_sort_by_type_search_results:
          if (mSortType == SortTypes.SORT_BY_DOCUMENT_TYPE) {
            item.setChecked(true);
          }
          break;
        case R.id.action_item_sort_by_type_desc_search_results:
          if (mSortType == SortTypes.SORT_BY_DOCUMENT_TYPE_DESC) {
            item.setChecked(true);
          }
          break;
        case R.id.action_item_sort_by_date_search_results:
          if (mSortType == SortTypes.SORT_BY_DOCUMENT_DATE) {
            item.setChecked(true);
          }
          break;
        case R.id.action_item_sort_by_date_desc_search_results:
          if (mSortType == SortTypes.SORT_BY_DOCUMENT_DATE_DESC) {
            item.setChecked(true);
          }
          break;
        default:
          break;
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The preference is stored as a string, so it is parsed: "10" gives 10, and a non-numeric value
   * gives 25. The result is both stored in mRange and returned.
   */
  private int getRange() {
    try {
      mRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
          .getString("p_page_range", "25"));
    }
    catch (NumberFormatException e) {
      mRange = 25;
    }
    return mRange;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences,
      String key) {
    super.onSharedPreferenceChanged(preferences, key);
    // A "letter" change only rebuilds the adapter from the current page, with no new request.
    // Nothing happens before the first page has loaded.
    if ("letter".equals(key)) {
      // update list
      if (mResult != null) {
        updateListView();
      }
    }
    else if ("p_page_range".equals(key)) {
      // range
      try {
        // The new range is kept for the next request, but the current page is neither reloaded nor
        // realigned. For example, at offset 25 after a switch to 10, next goes to 35.
        mRange = Integer.parseInt(preferences.getString("p_page_range", "25"));
      }
      catch (NumberFormatException e) {
        mRange = 25;
      }
    }
  }

  private void documentLongClickAction (int position) {
    // Toggles the row, then lets the checked count drive the action mode. The first checked row
    // starts it, and unchecking the last one finishes it, which clears mActionMode through
    // onDestroyActionMode.
    boolean isChecked = mSwipeListView.isItemChecked(position);
    mSwipeListView.setItemChecked(position, !isChecked);
    int checkedCount = getCheckedItemCount(mSwipeListView);
    // show action mode and add counter if applicable
    if (checkedCount > 0) {
      if (mActionMode == null) {
        mActionMode = startActionMode(new ActionModeCallback());
      }
    }
    else {
      if (mActionMode != null) {
        mActionMode.finish();
      }
    }
  }

  /**
   * First step of the bookmark flow: fetch the user's lists, then which of them hold the
   * selection, then show the dialog. The selection is the row in mSelectedPosition when set,
   * otherwise the checked rows; a single checked row takes the single-document path.
   */
  private void addToListAction () {
    // check if online then do work
    if (NetworkService.isOnline()) {
      // show progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      // start work
      MyListHandler worker = new MyListHandler();
      worker.addListener(new MyListListener() {

        @Override
        public void onMyListUpdated(MyList list) {
          // do nothing
        }

        @Override
        public void onMyListReceived(List<MyList> lists) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          // load list ids for selected document(s)
          if (mSelectedPosition != ListView.INVALID_POSITION) {
            loadMyListIds(mResult.getDocs().get(mSelectedPosition), lists);
          }
          else if (getCheckedItemCount(mSwipeListView) == 1) {
            // Checked item ids are cast to int and used as indexes into the current page's
            // documents.
            loadMyListIds(mResult.getDocs().get((int)mSwipeListView.getCheckedItemIds()[0]), lists);
          }
          else {
            // Several checked rows are handled together, with their documents collected in the
            // order getCheckedItemIds returns.
            ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
            long[] itemIds = mSwipeListView.getCheckedItemIds();
            for (int i=0; i<itemIds.length; i++) {
              documents.add(mResult.getDocs().get((int)itemIds[i]));
            }
            loadMyListIds(documents, lists);
          }
        }

        @Override
        public void onMyListError(String error) {
          onMyListErrorAction(error);
        }

        @Override
        public void onMyListDeleted() {
          // do nothing
        }

        @Override
        public void onMyListCreated(MyList list) {
          // do nothing
        }
    
      });
      worker.readMy(true);
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              addToListAction();
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Single-document variant: asks for the ids of the lists that hold this document, then opens the
   * bookmark dialog with those lists ticked. It also repairs the stored style: when no list holds
   * the document but its in-list bit is set, the bit is cleared and saved.
   */
  private void loadMyListIds (final DocumentBean document, final List<MyList> mylists) {
    if (NetworkService.isOnline()) {
      // show progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      
      // start work
      DocumentHandler worker = new DocumentHandler();
      worker.addListener(new DocumentListener() {
        @Override
        public void onDocumentUpdated() {
          // do nothing
        }

        @Override
        public void onDocumentError(String error) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUpdatedActivity.this);
            builder.setTitle(R.string.warning).setMessage(error)
                .setPositiveButton(R.string.ok, new OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
          }
        }

        @Override
        public void onDocumentDeleted() {
          // do nothing
        }

        @Override
        public void onGetListIds(Set<Integer> ids) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          // remember ids
          mDocumentInListIds = ids;
          // verify that STYLE is up to date
          if (mDocumentInListIds.isEmpty() && (document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
            // remove it then persist
            document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
            // XOR clears the bit only because the condition above has just confirmed it is set. If
            // the bit were 4 and the style 5, then 5 & 4 = 4 > 0 and 5 ^ 4 = 1. The DAO is opened
            // and closed around this single update.
            DocumentDao model = new DocumentDao(LastUpdatedActivity.this);
            model.open();
            model.updateDocument(document.getId(), Key.STYLE, document.getStyle());
            model.close();
            // notify list view
            ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
          }
          // display bookmark dialog
          showBookmarkDialog(mylists, mDocumentInListIds);
        }

      });
      worker.getListIds(document.getId());
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              loadMyListIds(document, mylists);
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Multi-document variant: a single request carries every document id, and the returned set feeds
   * the dialog's ticks. Unlike the single variant, it corrects no stored style.
   */
  private void loadMyListIds (final List<DocumentBean> documents, final List<MyList> mylists) {
    if (NetworkService.isOnline()) {
      // show progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      // start work for all ids
      DocumentHandler worker = new DocumentHandler();
      worker.addListener(new DocumentListener() {
        @Override
        public void onDocumentUpdated() {
          // do nothing
        }

        @Override
        public void onDocumentError(String error) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUpdatedActivity.this);
            builder.setTitle(R.string.warning).setMessage(error)
                .setPositiveButton(R.string.ok, new OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                  }
                });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
          }
        }

        @Override
        public void onDocumentDeleted() {
          // do nothing
        }

        @Override
        public void onGetListIds(Set<Integer> ids) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          // remember ids
          mDocumentInListIds = ids;
          ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
          // display bookmark dialog
          showBookmarkDialog(mylists, mDocumentInListIds);
        }

      });
      // get ids
      List<Integer> dids = new ArrayList<Integer>();
      // dids keeps the order of the given documents.
      for (DocumentBean document : documents) {
        dids.add(document.getId());
      }
      worker.getListIds(dids);
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              loadMyListIds(documents, mylists);
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Turns list ids into positions within list for the dialog's ticks. Lists with ids 7, 9 and 12
   * and bookmarkIds {12, 7} give marked {2, 0}. Ids that match no list are dropped, and the inner
   * break stops at the first match.
   */
  private void showBookmarkDialog (List<MyList> list, Set<Integer> bookmarkIds) {
    Set<Integer> marked = new HashSet<Integer>();
    for (Integer id : bookmarkIds) {
      for (int i=0; i<list.size(); i++) {
        if (list.get(i).getId().equals(id)) {
          marked.add(i);
          break;
        }
      }
    }
    String message;
    // The plural title is used only when the selection comes from checked rows and their count is
    // not one. A clicked row or a single checked row gets the singular title.
    if (mSelectedPosition == ListView.INVALID_POSITION && getCheckedItemCount(mSwipeListView) != 1) {
      // multiple items
      message = getString(R.string.move_documents_title);
    }
    else {
      // single item
      message = getString(R.string.move_document_title);
    }
    BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance(message, list, marked);
    // While the activity is stopped the dialog is built but not shown, so the flow ends without a
    // prompt.
    if (!mTranzient) {
      dialog.show(getSupportFragmentManager(), "BookmarkDialogListener");
    }
  }

  /**
   * Ticking a list adds the selection to that one list, and addToList's success starts the flow
   * again. Unticking removes only when mDocumentInListIds shows the selection is in that list: the
   * tick is put back and the removal starts. Unticking any other list only dismisses, and the
   * fragment is dismissed in every case.
   */
  @Override
  public void onItemCheck (BookmarkDocumentDialogFragment fragment, List<MyList> options,
      int which, boolean isChecked) {
    Integer listId = options.get(which).getId();
    if (isChecked) {
      // add it to selected list
      List<Integer> listIds = new ArrayList<Integer>();
      listIds.add(listId);
      addToList(listIds, false);
    }
    else {
      // tried to uncheck
      MyList checkedlist = options.get(which);
      // check if it was previously check: membership
      if (mDocumentInListIds.contains(checkedlist.getId())) {
        // reinforce check for now, then remove it
        fragment.setItemChecked(which, true);
        // check for multi item case
        if (mSelectedPosition != ListView.INVALID_POSITION) {
          // The same three selection cases as in addToListAction: a clicked row, one checked row,
          // or several checked rows.
          removeDocument(mResult.getDocs().get(mSelectedPosition).getId(), checkedlist.getId());
        }
        else if (getCheckedItemCount(mSwipeListView) == 1) {
          long[] itemId = mSwipeListView.getCheckedItemIds();
          removeDocument(mResult.getDocs().get((int) itemId[0]).getId(), checkedlist.getId());
        }
        else {
          ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
          long[] itemIds = mSwipeListView.getCheckedItemIds();
          for (int i=0; i<itemIds.length; i++) {
            documents.add(mResult.getDocs().get((int)itemIds[i]));
          }
          removeDocuments(documents, checkedlist.getId());
        }
      }
    }
    // close fragment
    fragment.dismiss();
  }

  @Override
  public void onDialogChoices (BookmarkDocumentDialogFragment fragment,
      List<MyList> options, Integer[] checked) {
    // do nothing
  }

  @Override
  public void onNewListClicked (BookmarkDocumentDialogFragment fragment) {
    // Goes to the name prompt. mSelectedPosition and the checked rows stay as they are, so the add
    // that follows list creation uses the same selection.
    addListAction();
  }

  @Override
  public void onCancel(BookmarkDocumentDialogFragment dialog) {
    // do nothing
  }

  /**
   * Checks the name in order. A name longer than MAX_TITLE_LENGTH is rejected, then at least
   * MIN_TITLE_LENGTH is required, then the name must match no cached list title, ignoring case.
   * Each rejection shows a toast and keeps the prompt open; only a valid name calls addList and
   * dismisses it.
   */
  private void addListAction () {
    // use edit box to enter list name
    Bundle bundle = new Bundle();
    bundle.putString("title", getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
    bundle.putString("confirm", getResources().getString(R.string.add_list));
    EditBoxDialogFragment dialog = new EditBoxDialogFragment();
    dialog.setArguments(bundle);
    dialog.setListener(new EditBoxDialogFragment.OnEditListener() {

      @Override
      public void onEdit (SherlockDialogFragment dialog, String title) {
        // check length
        if (title.length() > MyListActivity.MAX_TITLE_LENGTH) {
          Toast.makeText(getApplicationContext(), getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH),
              Toast.LENGTH_LONG).show();
        }
        else if (title.length() >= MyListActivity.MIN_TITLE_LENGTH) { // check min length
          // check uniqueness of bookmark name
          for (MyList mylist : MyListHandler.getCached()) {
            if (mylist.getTitle().equalsIgnoreCase(title)) {
              Toast.makeText(getApplicationContext(), getString(R.string.info_same_list_title, title),
                  Toast.LENGTH_LONG).show();
              // Leaves onEdit only, so the prompt stays open for another name.
              return;
            }
          }
          // add with chosen name
          addList(title);
          // close dialog
          dialog.dismiss();
        }
        else {
          Toast.makeText(getApplicationContext(), getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH),
              Toast.LENGTH_LONG).show();
        }
      }
    });
    dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
  }

  /**
   * Creates the list on the server. Once it exists, addToList puts the current selection into it,
   * and its success starts the bookmark flow again with lists fetched anew.
   */
  private void addList (final String title) {
    // check if online then do work
    if (NetworkService.isOnline()) {
      // show progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      // start work
      MyListHandler worker = new MyListHandler();
      worker.addListener(new MyListListener() {

        @Override
        public void onMyListUpdated(MyList list) {
          // do nothing
        }

        @Override
        public void onMyListReceived(List<MyList> lists) {
          // do nothing
        }

        @Override
        public void onMyListError(String error) {
          onMyListErrorAction(error);
        }

        @Override
        public void onMyListDeleted() {
          // do nothing
        }

        @Override
        public void onMyListCreated(MyList mylist) {
          // add current items into it
          List<Integer> lids = new ArrayList<Integer>();
          lids.add(mylist.getId());
          addToList(lids, true);
        }
    
      });
      worker.create(title);
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              addList(title);
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /** Closes the progress dialog and, unless stopped, shows the error of a list request. */
  private void onMyListErrorAction(String error) {
    // close progress dialog
    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    if (!mTranzient) {
      AlertDialogBuilder builder = new AlertDialogBuilder(LastUpdatedActivity.this);
      builder.setTitle(R.string.warning).setMessage(error)
          .setPositiveButton(R.string.ok, new OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // do nothing
        }
      });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Adds the selected document ids to every list in lids with one update call. The ids come from
   * mSelectedPosition when set, otherwise from all checked rows, including a single checked row.
   * No progress dialog is opened here.
   */
  private void addToList (final List<Integer> lids, final boolean isShowBookmark) {
    if (NetworkService.isOnline()) {
      DocumentHandler worker = new DocumentHandler();
      worker.addListener(new DocumentListener() {
        @Override
        public void onDocumentUpdated() {
          // mark all documents as added
          ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
          // On success the in-list bit is set with OR, which keeps it set if it already was. Each
          // document is saved through its own DAO open and close, and the adapter then redraws the
          // rows.
          if (mSelectedPosition != ListView.INVALID_POSITION) {
            documents.add(mResult.getDocs().get(mSelectedPosition));
          }
          else {
            long[] itemIds = mSwipeListView.getCheckedItemIds();
            for (int i=0; i<itemIds.length; i++) {
              documents.add(mResult.getDocs().get((int)itemIds[i]));
            }
          }
          for (DocumentBean document : documents) {
            document.setStyle((document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle()));
            DocumentDao model = new DocumentDao(LastUpdatedActivity.this);
            model.open();
            model.updateDocument(document.getId(), Key.STYLE, document.getStyle());
            model.close();
          }
          ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
          // go display (get again) bookmark dialog
          addToListAction();
        }

        @Override
        public void onDocumentError(String error) {
          // An error clears the single-row selection, so the next add falls back to the checked
          // rows.
          mSelectedPosition = ListView.INVALID_POSITION;
          if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUpdatedActivity.this);
            builder.setTitle(R.string.warning).setMessage(error)
                .setPositiveButton(R.string.ok, new OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
          }
        }

        @Override
        public void onDocumentDeleted() {
          // do nothing
        }

        @Override
        public void onGetListIds(Set<Integer> ids) {
          // do nothing
        }

      });
      ArrayList<Integer> ids = new ArrayList<Integer>();
      if (mSelectedPosition != ListView.INVALID_POSITION) {
        ids.add(mResult.getDocs().get(mSelectedPosition).getId());
      }
      else {
        long[] itemIds = mSwipeListView.getCheckedItemIds();
        for (int i=0; i<itemIds.length; i++) {
          ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
        }
      }
      worker.update(ids, lids);
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              addToList(lids, isShowBookmark);
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Removes one document from one list. Success starts addToListAction again, so the dialog
   * reopens with fresh ticks. Errors show a fixed server-unreachable message instead of the error
   * text.
   */
  private void removeDocument (final int documentId, final int listId) {
    // check if online then do work
    if (NetworkService.isOnline()) {
      // open progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      // start work
      DocumentHandler worker = new DocumentHandler();
      worker.addListener(new DocumentListener() {
        @Override
        public void onDocumentUpdated() {
          // do nothing
        }

        @Override
        public void onDocumentError(String error) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUpdatedActivity.this);
            builder.setTitle(R.string.warning).setMessage(R.string.error_server_unreachable)
                .setPositiveButton(R.string.ok, new OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
          }
        }

        @Override
        public void onDocumentDeleted() {
          addToListAction();
        }

        @Override
        public void onGetListIds(Set<Integer> ids) {
          // do nothing
        }

      });
      worker.delete(documentId, listId);
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              removeDocument(documentId, listId);
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  /**
   * Multi-document counterpart of removeDocument: all ids go in one delete call together with the
   * single list id.
   */
  private void removeDocuments (final List<DocumentBean> documents, final int listId) {
    // check if online then do work
    if (NetworkService.isOnline()) {
      // open progress dialog
      new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(),
          DialogTag.TAG_DIALOG_PROGRESS);
      // start work
      DocumentHandler worker = new DocumentHandler();
      worker.addListener(new DocumentListener() {
        @Override
        public void onDocumentUpdated() {
          // do nothing
        }

        @Override
        public void onDocumentError(String error) {
          // close progress dialog
          FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
          if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUpdatedActivity.this);
            builder.setTitle(R.string.warning).setMessage(R.string.error_server_unreachable)
                .setPositiveButton(R.string.ok, new OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
          }
        }

        @Override
        public void onDocumentDeleted() {
          addToListAction();
        }

        @Override
        public void onGetListIds(Set<Integer> ids) {
          // do nothing
        }

      });
      ArrayList<Integer> ids = new ArrayList<Integer>();
      for (DocumentBean document : documents) {
        ids.add(document.getId());
      }
      worker.delete(ids, listId);
    }
    else {
      // Show alert dialog
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
          .setPositiveButton(R.string.repeat, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              removeDocuments(documents, listId);
            }

          }
        ).setNegativeButton(R.string.close, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
      FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
    }
  }

  private void showTitleAction (String title) {
    AlertDialogBuilder builder = new AlertDialogBuilder(this);
    builder.setTitle(R.string.full_title).setMessage(title)
        .setPositiveButton(R.string.ok, new OnClickListener() {
          
          @Override
          public void onClick (DialogInterface dialog, int which) {
            // do nothing
          }
        });
    FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
  }

  /**
   * Checks or unchecks every row by position. It is called only from the action mode, so
   * mActionMode is set when deselecting finishes it; onDestroyActionMode then clears the choices.
   * Selecting leaves the mode running.
   */
  private void selectAllAction (boolean value) {
    // loop through collection and update it with value
    for (int i=0; i<mSwipeListView.getCount(); i++) {
      mSwipeListView.setItemChecked(i, value);
    }
    // finish action if de-select
    if (!value) {
      mActionMode.finish();
    }
  }

  @SuppressLint("NewApi")
  private int getCheckedItemCount (ListView list) {
    // getCheckedItemCount exists only from Honeycomb on; older versions count the checked ids
    // instead, which needs an adapter with stable ids. SuppressLint allows the newer call behind
    // this version check.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? list.getCheckedItemCount() : list.getCheckedItemIds().length;
  }

  private class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    @Override
    public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // Acts only while the picker view is shown. It then sets the date, restores the default
      // sort, and loads the first page for that date.
      if (view.isShown()) {
        // The callback's month is zero-based, hence the + 1, and nothing is zero-padded: month
        // index 0 with day 5 gives "-1-5" after the year.
        mDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        // set default sort
        mSortType = SortTypes.SORT_BY_DOCUMENT_TYPE_DESC;
        // reset shift
        mLimitFrom = 0;
        // load first page of new search
        search(0);
      }
    }
  }

  private class ActionModeCallback implements ActionMode.Callback {

    /**
     * Select-all toggle. It starts false, so the first press selects every row. Each start of the
     * action mode creates a new callback, and so a fresh toggle.
     */
    private boolean mToggle;

    @Override
    public boolean onCreateActionMode (ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.document_list_ctx, menu);
      return true;
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
      // nothing to prepare
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // check for user action
      switch (item.getItemId()) {
        case R.id.i_menu_add:
          // Clearing the single-row position makes the add flow use the checked rows.
          mSelectedPosition = ListView.INVALID_POSITION;
          addToListAction();
          break;
        case R.id.i_menu_all:
          mToggle = !mToggle;
          selectAllAction(mToggle);
          break;
        default:
          break;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode (ActionMode mode) {
      // Resetting the field lets the next long click start a new action mode. The choices are
      // cleared and the adapter redraws, so no row keeps its checked look.
      mActionMode = null;
      mSwipeListView.clearChoices();
      ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
    }
  }
}
