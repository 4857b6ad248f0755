/*
 * Displays a page of search results in a swipeable, multi-select list. From it the user can page
 * through the results, re-sort them, open a document, and add documents to or remove them from
 * their own lists. The SearchRequestBean from the launch intent is the one mutable query: paging,
 * sort and page-size changes edit its offset, range or sort type and hand it to a new
 * SearchHandler. Its callbacks move to the UI thread and either adopt the result or roll the
 * request back to mSortType and mLimitFrom. List management is a chain of handler callbacks: read
 * the lists, fetch which lists hold the selection, show the bookmark dialog, then add or remove
 * and restart the chain so the dialog reopens with fresh marks. The selection is either one swiped
 * row, held in mSelectedPosition, or the rows checked in the contextual action mode.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.LastUsedBean;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.data.SearchRequestBean;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.SortTypes;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.EditBoxDialogFragment.OnEditListener;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter.OnBackViewClickListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.SearchHandler;
import rs.paragraf.android.paragraflex.ui.utils.SearchHandler.OnResultReceivedListener;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;

/**
 * Shows results from search operation.
 */
public class SearchResultsActivity extends BaseActivity implements OnResultReceivedListener,
        BookmarkDocumentDialogFragment.BookmarkDialogListener {

    /** Intent-a. */
    public static final String EXTRAS_SEARCH_REQUEST = "rs.paragraf.android.paragraflex.esreq";

    /** Intent-a. */
    public static final String EXTRAS_SEARCH_RESULT = "rs.paragraf.android.paragraflex.esres";

    /** Objekat usluge. */
    private SearchHandler mWorker;

    /** Odredjuje da li je aktivnost zaustavljena ili ne. */
    private boolean mTranzient;

    // Liste i adapteri

    /** Prikazuje dokumente. */
    private SwipeListView mList;

    /** Android contextual action bar. */
    private ActionMode mActionMode;

    /** Index selektovanog elementa. */
    private int mSelectedPosition = ListView.INVALID_POSITION;

    // Podaci

    /** Sadrzi rezultat pretrage. */
    private SearchResultBean mResult;

    /** Sadrzi zahtev za pretragu uklucujuci i parametre za sortiranje i paginaciju. */
    private SearchRequestBean mRequest;

    /** Sadrzi id-eve liste u koje je uneta odredjena publikacija. */
    private Set<Integer> mDocumentInListIds;

    /** Vrsta sortiranja. */
    private SortTypes mSortType;

    /** Vrednost od koje je poceo upit. */
    private int mLimitFrom;

    /**
     * The layout is set before init so that the findViewById calls in init find the list and the
     * paging buttons. The preference listener registered last is removed again in onDestroy.
     * Through it, a change of the page size or of the letter preference reaches
     * onSharedPreferenceChanged for as long as this activity lives.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_search_results);
        registerLogoutReceiver();
        init();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Clears the stopped flag set in onStop so that the alerts guarded by mTranzient are shown
     * again. A search result that arrived while stopped has already updated the data but skipped
     * its dialogs.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mTranzient = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this); // Analytics.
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
        // While this is true, updateUI, search, the result and error handlers and
        // showBookmarkDialog skip their dialogs, so no dialog fragment is committed after the
        // activity has stopped.
        mTranzient = true;
        EasyTracker.getInstance(this).activityStop(this); // Analytics.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null as the listener detaches this activity from the most recent search, which
        // may still be running, so its result has no destroyed activity to report to.
        if (mWorker != null) {
            // Ukloni listener.
            mWorker.addListener(null);
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Wires the list and the four paging buttons and loads the request and the result from the
     * intent, then lets the base class finish. The request extra is read before the result because
     * updateUI reads mRequest's offset and range for the paging bar. A result with documents
     * therefore needs the request extra beside it. mSortType and mLimitFrom start from the request
     * and mark the state the shown page was produced with.
     */
    @Override
    protected void init() {
        getSupportActionBar().setHomeButtonEnabled(true);

        mList = (SwipeListView) findViewById(R.id.lv_act_search_results_docs);
        mList.setItemsCanFocus(false);

        // Multiple choice mode lets long clicks check several rows, which the contextual action
        // bar then handles as one group.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // A tap on a row's front view opens the document at that position; the position
                // indexes mResult's document list directly.
                documentClickAction(mResult.getDocs().get(position));
            }
        });
        mList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only long clicks on the row's front view toggle the selection. Returning true in
                // every case consumes the long click so it is not also handled as a tap.
                if (view.getId() == R.id.incl_doc_item_front) {
                    documentLongClickAction(position);
                }
                return true;
            }
        });

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey(EXTRAS_SEARCH_REQUEST)) {
                mRequest = (SearchRequestBean) bundle.getSerializable(EXTRAS_SEARCH_REQUEST);
                mSortType = mRequest.getSortType();
                mLimitFrom = mRequest.getLimitFrom();
            }
            // A result from the intent is shown at once. An empty or missing document list leads
            // to the no-results alert instead, unless the activity is stopped.
            if (bundle.containsKey(EXTRAS_SEARCH_RESULT)) {
                mResult = (SearchResultBean) bundle.getSerializable(EXTRAS_SEARCH_RESULT);
                updateUI();
            }
        }

        // Previous and next shift the offset by one page range in either direction, while first
        // and last compute an absolute offset in searchLimitCase.
        findViewById(R.id.ib_paging_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(-1);
            }
        });

        findViewById(R.id.ib_paging_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(1);
            }
        });

        findViewById(R.id.ib_paging_first).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLimitCase(false);
            }
        });

        findViewById(R.id.ib_paging_last).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLimitCase(true);
            }
        });

        super.init();
    }

    /**
     * A non-null result with at least one document fills the list and the paging bar. A null
     * result or one with zero documents shows a single-button no-results alert, skipped while
     * stopped, and whatever list was on screen stays there.
     */
    private void updateUI() {
        if (mResult != null && mResult.getDocs().size() > 0) {
            updateListView();
            updatePaging();
        } else if (!mTranzient) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.warning)
                   .setMessage(R.string.error_no_results)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Builds a new adapter over the result's documents on every call, so it also serves to redraw
     * all rows after the letter preference changes. The back-view callbacks get row positions.
     * Adding stores the position in mSelectedPosition so the list-management chain treats that one
     * document as the selection. Both actions close the swiped row afterwards.
     */
    private void updateListView() {
        final ArrayList<DocumentBean> docs = mResult.getDocs();
        final DocumentsAdapter adapter = new DocumentsAdapter(this, docs, new OnBackViewClickListener() {

            @Override
            public void onAddClick(int position) {
                mSelectedPosition = position;
                addToListAction();
                mList.closeOpenedItems();
            }

            @Override
            public void onBackTitleClick(int position) {
                String title = mResult.getDocs().get(position).getTitle();
                showTitleAction(title);
                mList.closeOpenedItems();
            }
        });
        mList.setAdapter(adapter);
    }

    private void updatePaging() {
        // The label shows the 1-based first and last row of the page and the total. For offset 50,
        // range 25 and count 60, the last row is 50 + min(25, 60 - 50) = 60, giving 51-60/60. The
        // min keeps a partial last page from reporting rows beyond the total.
        final StringBuffer pagingText = new StringBuffer();
        pagingText.append(mRequest.getLimitFrom() + 1);
        pagingText.append("-");
        pagingText.append(mRequest.getLimitFrom()
                + Math.min(mRequest.getLimitRange(), mResult.getCount() - mRequest.getLimitFrom()));
        pagingText.append("/");
        pagingText.append(mResult.getCount());
        TextView pagingInfo = (TextView) findViewById(R.id.tv_paging);
        pagingInfo.setText(pagingText.toString());

        // The bar is shown only when the total exceeds one page. With count 20 and range 25 it is
        // hidden and none of the four buttons is touched.
        if (mResult.getCount() > mRequest.getLimitRange()) {

            final ImageButton navigationPrev = (ImageButton) findViewById(R.id.ib_paging_prev);
            final ImageButton navigationFirst = (ImageButton) findViewById(R.id.ib_paging_first);

            // At offset 0 there is no earlier page, so previous and first are disabled. Each
            // isEnabled test changes a button only when its state differs.
            if (mRequest.getLimitFrom() <= 0) {
                if (navigationPrev.isEnabled()) {
                    navigationPrev.setEnabled(false);
                }
                if (navigationFirst.isEnabled()) {
                    navigationFirst.setEnabled(false);
                }
            } else {
                if (!navigationPrev.isEnabled()) {
                    navigationPrev.setEnabled(true);
                }
                if (!navigationFirst.isEnabled()) {
                    navigationFirst.setEnabled(true);
                }
            }

            final ImageButton navigationNext = (ImageButton) findViewById(R.id.ib_paging_next);
            final ImageButton navigationLast = (ImageButton) findViewById(R.id.ib_paging_last);

            // When offset plus range reaches the total, this page holds the last row. Offset 50,
            // range 25 and count 75 gives 75 >= 75, so next and last are disabled.
            if ((mRequest.getLimitFrom() + mRequest.getLimitRange()) >= mResult.getCount()) {
                if (navigationNext.isEnabled()) {
                    navigationNext.setEnabled(false);
                }
                if (navigationLast.isEnabled()) {
                    navigationLast.setEnabled(false);
                }
            } else {
                if (!navigationNext.isEnabled()) {
                    navigationNext.setEnabled(true);
                }
                if (!navigationLast.isEnabled()) {
                    navigationLast.setEnabled(true);
                }
            }

            findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_paging).setVisibility(View.GONE);
        }
    }

    /**
     * The document is recorded through LastUsedBean before forwarding, so it is recorded even when
     * the device is offline and the document screen does not open.
     */
    private void documentClickAction(final DocumentBean document) {
        LastUsedBean.used(document);
        forward(document);
    }

    /**
     * Toggles the row's check and keeps the contextual action bar in step with the count. The
     * first checked row starts it. Unchecking the last one finishes it, and onDestroyActionMode
     * then drops mActionMode and clears all choices.
     */
    private void documentLongClickAction(int position) {
        final boolean isChecked = mList.isItemChecked(position);
        mList.setItemChecked(position, !isChecked);

        final int checkedCount = getCheckedItemCount(mList);

        if (checkedCount > 0) {
            if (mActionMode == null) {
                mActionMode = startActionMode(new ActionModeCallback());
            }
        } else if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Otvara novu aktivnost za pregled izabranog dokumenta.
     * 
     * @param document - dokument koji se prikazuje.
     */
    private void forward(final DocumentBean document) {
        // Without a connection, an alert offers a retry that calls forward again with the same
        // document and so rechecks the connection; closing it does nothing.
        if (NetworkService.isOnline()) {
            final Intent intent = new Intent(this, DocumentActivity.class);
            intent.putExtra("document", document);
            startActivity(intent);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           forward(document);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Inflates the sort menu; which sort entry is checked is decided in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_search_results, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides every item while the navigation drawer is open and checks the sort entry that matches
     * mSortType. That is the sort of the results on screen, not of a request still pending. The
     * sort item's submenu is passed back into this method, so the check cases below are reached
     * for the submenu's items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean isDrawer = isDrawerOpen();
        MenuItem item;

        for (int i = 0, size = menu.size(); i < size; i++) {
            item = menu.getItem(i);
            item.setVisible(!isDrawer);

            switch (item.getItemId()) {
             case R.id.action_item_sort_search_results:
                 onPrepareOptionsMenu(item.getSubMenu());
                 break;
             case R.id.action_item_sort_title:
                 // The sort heading itself is made non-checkable, so that only the six sort
                 // entries carry a check.
                 item.setCheckable(false);
                 break;
             case R.id.action_item_sort_by_title_search_results:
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
                 // Sklanja warning-e.
             }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the six sort entries starts a new search with its sort type. Every item, handled
        // here or not, is still passed to the base class.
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
         case R.id.action_item_sort_by_date_search_results:
             sortAction(SortTypes.SORT_BY_DOCUMENT_DATE);
             break;
         case R.id.action_item_sort_by_date_desc_search_results:
             sortAction(SortTypes.SORT_BY_DOCUMENT_DATE_DESC);
             break;
         default:
             // Sklanja warning-e.
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new sort always starts from the first page: the offset is reset to 0 and search(0) sends
     * the request without moving it. If that search fails, the result handlers put back the
     * previous sort and offset from mSortType and mLimitFrom.
     */
    private void sortAction(final SortTypes type) {
        mRequest.setSortType(type);
        mRequest.setLimitFrom(0);
        search(0);
    }

    /**
     * Shifts the request's offset by direction pages and starts a new SearchHandler with this
     * activity as listener; callers pass -1, 0 or 1. With range 25 and offset 25, direction -1
     * gives 25 + 25 * -1 = 0. mRequest is changed before any result arrives, and the result
     * handlers either keep the change or undo it.
     */
    private void search(final int direction) {
        if (NetworkService.isOnline()) {
            if (!mTranzient) {
                ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
                builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            }

            // Pretrazi.
            int limitFrom = mRequest.getLimitFrom();
            limitFrom += (mRequest.getLimitRange() * direction);
            mRequest.setLimitFrom(limitFrom);

            // Each search creates a new handler and replaces mWorker, so onDestroy detaches only
            // the latest one.
            mWorker = new SearchHandler(mRequest);
            mWorker.addListener(this);
            mWorker.start();
        } else if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           search(direction);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Jumps to the first or the last page by setting an absolute offset. For the last page, the
     * offset is the start of the final partial page: count 60 with range 25 leaves remainder 10,
     * giving 60 - 10 = 50. Count 75 divides evenly, so the offset becomes 75 - 25 = 50 rather than
     * 75, which would be an empty page.
     */
    private void searchLimitCase(final boolean isLast) {
        if (NetworkService.isOnline()) {
            ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            int limitFrom = 0;

            // Pretrazi.
            if (isLast) {
                final int reminder = mResult.getCount() % mRequest.getLimitRange();
                if (reminder == 0) {
                    limitFrom = mResult.getCount() - mRequest.getLimitRange();
                } else {
                    limitFrom = mResult.getCount() - reminder;
                }
            }
            mRequest.setLimitFrom(limitFrom);

            mWorker = new SearchHandler(mRequest);
            mWorker.addListener(this);
            mWorker.start();
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           searchLimitCase(isLast);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Runs on the UI thread after a search completes, and closes the progress dialog first in
     * every case. A non-null result without error replaces mResult and redraws the screen.
     * mSortType and mLimitFrom then take the request's values, so later failures roll back to this
     * page. Invalidating the options menu lets onPrepareOptionsMenu move the sort check.
     */
    private void onResultReceivedAction(final SearchResultBean result) {
        FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        if (result != null && result.getError() == ErrorType.NO_ERROR) {
            mResult = result;
            updateUI();
            mSortType = mRequest.getSortType();
            mLimitFrom = mRequest.getLimitFrom();
            // Osvezi options menu.
            invalidateOptionsMenu();
        } else if (!mTranzient) {
            // A null result or one carrying an error keeps the previous list and, unless stopped,
            // shows the no-results alert.
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.warning)
                   .setMessage(R.string.error_no_results)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
        // As on an exception, mRequest goes back to the sort type and offset shown, which a
        // success has just recorded.
        mRequest.setSortType(mSortType);
        mRequest.setLimitFrom(mLimitFrom);
    }

    @Override
    public void onResultReceived(final SearchResultBean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onResultReceivedAction(result);
            }
        });
    }

    /**
     * Restores the sort and offset of the page on screen before anything else, so the next paging
     * step starts from the visible page rather than from the failed request. It then closes the
     * progress dialog and, unless stopped, reports the server as unreachable.
     */
    private void onResultReceivedExceptionAction() {
        mRequest.setSortType(mSortType);
        mRequest.setLimitFrom(mLimitFrom);

        FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.warning)
                   .setMessage(R.string.error_server_unreachable)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    @Override
    public void onResultReceivedException(final SearchException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onResultReceivedExceptionAction();
            }
        });
    }

    /**
     * First link of the list-management chain: it reads the user's lists through MyListHandler
     * and, when they arrive, requests the list ids of the selection. It is called again after each
     * successful add or remove, which reopens the bookmark dialog with updated marks. The
     * selection is read when the lists arrive, not when the request is sent.
     */
    private void addToListAction() {
        if (NetworkService.isOnline()) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            final MyListHandler worker = new MyListHandler();
            worker.addListener(new MyListListener() {

                @Override
                public void onMyListUpdated(MyList list) {
                    // Ne radi nista.
                }

                @Override
                public void onMyListReceived(List<MyList> list) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

                    // A swiped row in mSelectedPosition takes precedence over the checked rows;
                    // INVALID_POSITION means the selection comes from the action mode.
                    if (mSelectedPosition != ListView.INVALID_POSITION) {
                        final DocumentBean selected = mResult.getDocs().get(mSelectedPosition);
                        loadMyListIds(selected, list);
                    } else if (getCheckedItemCount(mList) == 1) {
                        // One checked row takes the single-document path, which can also correct
                        // that document's in-list style. Each checked item id is used as an index
                        // into mResult's documents.
                        final DocumentBean selected = mResult.getDocs().get((int) mList.getCheckedItemIds()[0]);
                        loadMyListIds(selected, list);
                    } else {
                        // Several checked rows are sent together in one request for their list
                        // ids.
                        final ArrayList<DocumentBean> selected = new ArrayList<DocumentBean>();
                        long[] itemIds = mList.getCheckedItemIds();
                        for (int i = 0; i < itemIds.length; i++) {
                            selected.add(mResult.getDocs().get((int) itemIds[i]));
                        }
                        loadMyListIds(selected, list);
                    }
                }

                @Override
                public void onMyListError(String error) {
                    // An error clears the swiped-row position, so a later request from the action
                    // mode is not taken for a single-row action.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    onMyListErrorAction(error);
                }

                @Override
                public void onMyListDeleted() {
                    // Ne radi nista.
                }

                @Override
                public void onMyListCreated(MyList list) {
                    // Ne radi nista.
                }
            });
            worker.readMy(true);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           addToListAction();
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Closing the offline alert abandons the single-row selection, while
                           // retrying keeps it.
                           mSelectedPosition = ListView.INVALID_POSITION;
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Asks DocumentHandler which lists hold one document, then opens the bookmark dialog with
     * those lists marked. The returned set is kept in mDocumentInListIds, which onItemCheck later
     * uses to decide whether unchecking a list should remove the document.
     */
    private void loadMyListIds(final DocumentBean document, final List<MyList> mylists) {
        if (NetworkService.isOnline()) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            final DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentError(String error) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                    // A failed lookup also ends the single-row action, like the error path in
                    // addToListAction.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(SearchResultsActivity.this);
                        builder.setTitle(R.string.warning)
                               .setMessage(error)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(final DialogInterface dialog, final int which) {
                                       // Ne radi nista.
                                   }
                               });
                        FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
                    }
                }

                @Override
                public void onDocumentDeleted() {
                    // Ne radi nista.
                }

                @Override
                public void onGetListIds(Set<Integer> ids) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                    mDocumentInListIds = ids;

                    // When the server reports the document in no list but its style still carries
                    // the in-list bit, the bit is cleared. The AND test guarantees the bit is set,
                    // so the XOR can only clear it. The new style is written to the local
                    // database, and the rows are redrawn to match.
                    if (mDocumentInListIds.isEmpty()
                            && (document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
                        document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
                        final DocumentDao model = new DocumentDao(SearchResultsActivity.this);
                        model.open();
                        model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
                        model.close();
                        ((DocumentsAdapter) mList.getAdapter()).notifyDataSetChanged();
                    }
                    // The dialog combines the lists read earlier in addToListAction with the ids
                    // just received.
                    showBookmarkDialog(mylists, mDocumentInListIds);
                }
            });
            worker.getListIds(document.getId());
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           loadMyListIds(document, mylists);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           mSelectedPosition = ListView.INVALID_POSITION;
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Does the same for several documents, sending all their ids in one request. The returned set
     * is what the bookmark dialog marks for the whole selection. The rows are redrawn, but no
     * document's style is changed here.
     */
    private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> mylists) {
        if (NetworkService.isOnline()) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            final DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentError(String error) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(SearchResultsActivity.this);
                        builder.setTitle(R.string.warning)
                               .setMessage(error)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(final DialogInterface dialog, final int which) {
                                       // Ne radi nista.
                                   }
                               });
                        FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
                    }
                }

                @Override
                public void onDocumentDeleted() {
                    // Ne radi nista.
                }

                @Override
                public void onGetListIds(Set<Integer> ids) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                    mDocumentInListIds = ids;
                    ((DocumentsAdapter) mList.getAdapter()).notifyDataSetChanged();
                    showBookmarkDialog(mylists, mDocumentInListIds);
                }
            });
            // Document ids are collected in selection order, one per document.
            final List<Integer> dids = new ArrayList<Integer>();
            for (DocumentBean document : documents) {
                dids.add(document.getId());
            }
            worker.getListIds(dids);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           loadMyListIds(documents, mylists);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Converts list ids into positions in the list the dialog shows, since
     * BookmarkDocumentDialogFragment marks items by index. With lists whose ids are 7, 9 and 12
     * and ids {9, 12}, marked becomes {1, 2}; an id that matches no list adds nothing. The inner
     * loop stops at the first match, so when two lists share an id only the first is marked.
     */
    private void showBookmarkDialog(final List<MyList> list, final Set<Integer> myListIds) {
        Set<Integer> marked = new HashSet<Integer>();
        for (Integer id : myListIds) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(id)) {
                    marked.add(i);
                    break; // Znaci da je naslo id, pa prelazi na sledeci Id.
                }
            }
        }

        String message;
        // Izabrana je tacno jedna stavka ili vise stavki.
        if (mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount(mList) == 1) {
            message = getString(R.string.move_document_title);
        } else {
            message = getString(R.string.move_documents_title);
        }

        BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance(message, list, marked);
        // While stopped, the dialog is built but not shown, which ends the chain until the user
        // starts it again.
        if (!mTranzient) {
            dialog.show(getSupportFragmentManager(), "BookmarkDialogListener");
        }
    }

    /**
     * Opens a text entry dialog for a new list name. A name outside the length bounds, or equal
     * ignoring case to a title in MyListHandler.getCached, is rejected with a toast, and the
     * dialog stays open. Only an accepted name dismisses the dialog and starts addList.
     */
    private void addListAction() {
        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
        args.putString("confirm", getResources().getString(R.string.add_list));

        EditBoxDialogFragment dialog = new EditBoxDialogFragment();
        dialog.setArguments(args);
        dialog.setListener(new OnEditListener() {
            @Override
            public void onEdit(final SherlockDialogFragment fragment, final String text) {
                if (text.length() > MyListActivity.MAX_TITLE_LENGTH) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH),
                            Toast.LENGTH_LONG).show();
                } else if (text.length() < MyListActivity.MIN_TITLE_LENGTH) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Duplicates are checked against the lists getCached returns, without a new
                    // server request.
                    for (MyList mylist : MyListHandler.getCached()) {
                        if (mylist.getTitle().equalsIgnoreCase(text)) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.info_same_list_title, text),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    addList(text);
                    fragment.dismiss();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
    }

    /**
     * Creates the list on the server and, once it exists, adds the current selection to it through
     * addToList with the new list's id. That update's success then reruns addToListAction, so the
     * bookmark dialog reopens with the new list among the options.
     */
    private void addList(final String title) {
        if (NetworkService.isOnline()) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            final MyListHandler worker = new MyListHandler();
            worker.addListener(new MyListListener() {
                @Override
                public void onMyListError(String error) {
                    onMyListErrorAction(error);
                }

                @Override
                public void onMyListCreated(MyList list) {
                    final List<Integer> lids = new ArrayList<Integer>();
                    lids.add(list.getId());
                    addToList(lids, true);
                }

                @Override
                public void onMyListReceived(List<MyList> list) {
                    // Ne radi nista.
                }

                @Override
                public void onMyListUpdated(MyList list) {
                    // Ne radi nista.
                }

                @Override
                public void onMyListDeleted() {
                    // Ne radi nista.
                }

            });
            worker.create(title);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           addList(title);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /** Closes the progress dialog and, unless stopped, shows the error of a list request. */
    private void onMyListErrorAction(String error) {
        FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(SearchResultsActivity.this);
            builder.setTitle(R.string.warning)
                   .setMessage(error)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Adds the selected documents to every list in lids with one update request. The selection is
     * read twice, once here when the request is sent and again in onDocumentUpdated, and both
     * reads assume it has not changed in between.
     */
    private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
        if (NetworkService.isOnline()) {
            final DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                    final ArrayList<DocumentBean> selected = new ArrayList<DocumentBean>();
                    if (mSelectedPosition != ListView.INVALID_POSITION) {
                        selected.add(mResult.getDocs().get(mSelectedPosition));
                    } else {
                        long[] itemIds = mList.getCheckedItemIds();
                        for (int i = 0; i < itemIds.length; i++) {
                            selected.add(mResult.getDocs().get((int) itemIds[i]));
                        }
                    }
                    // Each added document gets the in-list bit set with OR, which leaves it set if
                    // it already was. The new style is saved locally one document at a time.
                    for (DocumentBean document : selected) {
                        document.setStyle(document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle());

                        final DocumentDao model = new DocumentDao(SearchResultsActivity.this);
                        model.open();
                        model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
                        model.close();
                    }
                    ((DocumentsAdapter) mList.getAdapter()).notifyDataSetChanged();
                    // Restarts the chain so the bookmark dialog reopens with the new membership.
                    addToListAction();
                }

                @Override
                public void onGetListIds(Set<Integer> ids) {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentError(String error) {
                    // On failure, the swiped-row position is cleared and the chain is not
                    // restarted, so no bookmark dialog reopens.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(SearchResultsActivity.this);
                        builder.setTitle(R.string.warning)
                               .setMessage(error)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(final DialogInterface dialog, final int which) {
                                       // Ne radi nista.
                                   }
                               });
                        FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
                    }
                }

                @Override
                public void onDocumentDeleted() {
                    // Ne radi nista.
                }
            });
            final ArrayList<Integer> ids = new ArrayList<Integer>();
            // Uses the same selection rule as the success handler: the swiped row if one is set,
            // otherwise every checked row.
            if (mSelectedPosition != ListView.INVALID_POSITION) {
                ids.add(mResult.getDocs().get(mSelectedPosition).getId());
            } else {
                final long[] itemIds = mList.getCheckedItemIds();
                for (int i = 0; i < itemIds.length; i++) {
                    ids.add(mResult.getDocs().get((int) itemIds[i]).getId());
                }
            }
            worker.update(ids, lids);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           addToList(lids, isShowBookmark);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Removes one document from one list. On success, addToListAction rereads the lists and the
     * membership, so the dialog reopens with marks from fresh data. The document's style is not
     * touched here; the single-document path in loadMyListIds clears the in-list bit when the
     * document ends up in no list.
     */
    private void removeDocument(final int documentId, final int listId) {
        if (NetworkService.isOnline()) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            final DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {

                @Override
                public void onGetListIds(Set<Integer> ids) {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentUpdated() {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentError(String error) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                    if (!mTranzient) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder(SearchResultsActivity.this);
                        dialog.setTitle(R.string.warning)
                              .setMessage(R.string.error_server_unreachable)
                              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(final DialogInterface dialog, final int which) {
                                      // Ne radi nista.
                                  }
                              });
                        FragmentDialogManager.showAlertDialog(dialog, DialogTag.TAG_DIALOG_ALERT);
                    }
                }

                @Override
                public void onDocumentDeleted() {
                    addToListAction();
                }
            });
            worker.delete(documentId, listId);
        } else {
            AlertDialogBuilder mDialog = new AlertDialogBuilder(this);
            mDialog.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           removeDocument(documentId, listId);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(mDialog, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Sends all the documents' ids in one delete for the list. Like removeDocument, it refreshes
     * only through addToListAction and leaves document styles unchanged.
     */
    private void removeDocuments(final List<DocumentBean> documents, final int listId) {
        if (NetworkService.isOnline()) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
            builder.showDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            final DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {

                @Override
                public void onGetListIds(Set<Integer> ids) {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentUpdated() {
                    // Ne radi nista.
                }

                @Override
                public void onDocumentError(String error) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(SearchResultsActivity.this);
                        builder.setTitle(R.string.warning)
                               .setMessage(R.string.error_server_unreachable)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(final DialogInterface dialog, final int which) {
                                       // Ne radi nista.
                                   }
                               });
                        FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
                    }
                }

                @Override
                public void onDocumentDeleted() {
                    addToListAction();
                }
            });
            final ArrayList<Integer> ids = new ArrayList<Integer>();
            for (DocumentBean document : documents) {
                ids.add(document.getId());
            }
            worker.delete(ids, listId);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(R.string.info)
                   .setMessage(R.string.error_no_internet)
                   .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           removeDocuments(documents, listId);
                       }
                   })
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           // Ne radi nista.
                       }
                   });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Shows the full title from a swiped row's back view in a single-button alert.
     */
    private void showTitleAction(final String title) {
        AlertDialogBuilder mDialog = new AlertDialogBuilder(this);
        mDialog.setTitle(R.string.full_title)
               .setMessage(title)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int which) {
                       // Ne radi nista.
                   }
               });
        FragmentDialogManager.showAlertDialog(mDialog, DialogTag.TAG_DIALOG_ALERT);
    }

    /**
     * Reads the page size from the p_page_range preference, which is stored as a string, and
     * writes it into mRequest. A value that does not parse as an integer falls back to 25, and so
     * does a missing one through the default.
     */
    private int getRange() {
        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int range = Integer.parseInt(pref.getString("p_page_range", "25"));
            mRequest.setLimitRange(range);
        } catch (NumberFormatException e) {
            mRequest.setLimitRange(25);
        }
        return mRequest.getLimitRange();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if ("letter".equals(key)) {
            updateListView();
        } else if (key.equals("p_page_range")) {
            try {
                final int range = Integer.parseInt(sharedPreferences.getString("p_page_range", "25"));
                final int page = mRequest.getLimitFrom() / range;
                mRequest.setLimitFrom(page * range);
                mRequest.setLimitRange(range);
                search(0); // Pusti search i uglavi na novu stranicu.
            } catch (NumberFormatException e) {
                mRequest.setLimitRange(25);
            }
        }
    }

    @Override
    public void onItemCheck(final BookmarkDocumentDialogFragment fragment,
            final List<MyList> options, final int which, final boolean isChecked) {
        final Integer listId = options.get(which).getId();

        if (isChecked) {
            final List<Integer> listIds = new ArrayList<Integer>();
            listIds.add(listId);
            addToList(listIds, false);
        } else {
            MyList checkedlist = options.get(which);
            // Znaci ukloni u pozadini.
            if (mDocumentInListIds.contains(checkedlist.getId())) {
                // Vrati ga u checked.
                fragment.setItemChecked(which, true);

                // Removal uses the same three selection cases as addToListAction: a swiped row,
                // one checked row, or several checked rows sent in one request.
                if (mSelectedPosition != ListView.INVALID_POSITION) {
                    DocumentBean document = mResult.getDocs().get(mSelectedPosition);
                    removeDocument(document.getId(), checkedlist.getId());
                } else if (getCheckedItemCount(mList) == 1) {
                    final long[] itemId = mList.getCheckedItemIds();
                    // Znaci samo jedan je.
                    DocumentBean document = mResult.getDocs().get((int) itemId[0]);
                    removeDocument(document.getId(), checkedlist.getId());
                } else { // Znaci da je izabrano vise.
                    final ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
                    long[] itemIds = mList.getCheckedItemIds();
                    for (int i = 0; i < itemIds.length; i++) {
                        documents.add(mResult.getDocs().get((int) itemIds[i]));
                    }
                    removeDocuments(documents, checkedlist.getId());
                }
            }
        }

        fragment.dismiss();
    }

    /**
     * The dialog's multi-choice result is not used; each toggle is already handled in onItemCheck.
     */
    @Override
    public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options,
            Integer[] checked) {
        // Ne radi nista.
    }

    @Override
    public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
        addListAction();
    }

    /**
     * Sets every row to value. Clearing also finishes the action mode, whose onDestroyActionMode
     * clears the choices again and drops mActionMode. Selecting all leaves the mode running.
     */
    private void selectAllAction(final boolean value) {
        for (int i = 0; i < mList.getCount(); i++) {
            mList.setItemChecked(i, value);
        }
        if (!value) {
            mActionMode.finish();
        }
    }

    /**
     * getCheckedItemCount exists from Honeycomb on, so older releases count the checked item ids
     * instead.
     */
    private int getCheckedItemCount(final ListView list) {
        final int count;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            count = list.getCheckedItemCount();
        } else {
            count = list.getCheckedItemIds().length;
        }
        return count;
    }

    @Override
    public void onCancel(final BookmarkDocumentDialogFragment dialog) {
        mSelectedPosition = ListView.INVALID_POSITION;
    }


    /**
     * Implementation of the Android contextual action bar.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        /**
         * Tracks the select-all button. It starts false, so the first press checks every row and
         * the next one clears them and ends the mode.
         */
        private boolean mToggle;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the contextual mode start with the add and select-all items.
            mode.getMenuInflater().inflate(R.menu.document_list_ctx, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
             // Add works on the checked rows, so any leftover swiped-row position is cleared
             // first; otherwise addToListAction would use that single row instead.
             case R.id.i_menu_add:
                 mSelectedPosition = ListView.INVALID_POSITION;
                 addToListAction();
                 break;
             case R.id.i_menu_all:
                 mToggle = !mToggle;
                 selectAllAction(mToggle);
                 break;
             default:
                 // Sklanja warning-e.
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Dropping mActionMode lets the next long click start a new mode, and clearing the
            // choices and notifying the adapter removes every row's checked look.
            mActionMode = null;
            mList.clearChoices();
            ((DocumentsAdapter) mList.getAdapter()).notifyDataSetChanged();
        }
    }
}
