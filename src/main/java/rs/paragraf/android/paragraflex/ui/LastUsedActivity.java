/*
 * Shows the documents opened within a chosen number of recent days, read from the local
 * DocumentDao, and lets the user open a document or file one or more documents into their
 * server-side lists. Tapping a row opens it. Swiping reveals "add" and full-title actions, and
 * long clicks check rows and drive an action mode. Adding is a chain of requests: fetch the user's
 * lists, fetch which of them already hold the document(s), then show a bookmark dialog. Checking
 * or unchecking a list there adds or removes the documents, and success restarts the chain so the
 * dialog reappears with fresh marks. The shared field mSelectedPosition tells every step whether
 * it works on one swiped row or on the checked rows, and each network step first checks
 * connectivity and offers a retry.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;

/**
 * Document list.
 */
public class LastUsedActivity extends BaseActivity implements BookmarkDocumentDialogFragment.BookmarkDialogListener {
    /**
     * Bundle key under which onSaveInstanceState stores the loaded document list.
     */
    public final static String EXTRAS_DOCUMENT_LIST = "rs.paragraf.android.paragraflex.esdocs";

    /**
     * Every callback that would show a dialog (errors and the bookmark dialog) checks this first
     * and shows nothing while it is true.
     */
    private boolean mTranzient;
    /**
     * Current time window. It is passed as the day count to the DAO query and supplies the title
     * text, and onPrepareOptionsMenu maps it to the checked submenu entry. It starts at one day.
     */
    private RecentDays mRecentDays = RecentDays.RECENT_1;
    /**
     * Rows of the list in adapter order. Positions from the list view and checked ids are used
     * directly as indexes into it.
     */
    private ArrayList<DocumentBean> mDocuments;

    /**
     * Non-null only while the multi-select action mode is shown. onDestroyActionMode resets it so
     * the next long click can start a new one.
     */
    private ActionMode mActionMode;
    private SwipeListView mSwipeListView;
    /**
     * INVALID_POSITION means no single row is chosen. See the add flow for how this selects between
     * a swiped row and the checked rows.
     */
    private int mSelectedPosition = ListView.INVALID_POSITION;
    /**
     * Ids of the lists that held the document(s) in the latest list-id response. onItemCheck uses
     * it to decide whether an unchecked list really needs a removal request.
     */
    private Set<Integer> mDocumentInListIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_results);

        // This class's init runs before the base init, and both run after setContentView because
        // init looks up the list view in the layout. The title follows the base init, which would
        // otherwise keep the activity's label as the title the closed drawer restores.
        init();
        super.init();
        setTitle(getString(R.string.recent_used, getString(mRecentDays.mTitle)));

        // The banner is added only on a fresh start, because after recreation the fragment manager
        // restores the fragment it already holds and adding again would stack a second banner.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            BannerFragment bannerFragment = BannerFragment.newInstance("lastused", true);
            ft.add(R.id.fl_search_results, bannerFragment);
            ft.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any open action mode is finished before the reload, since the reload installs a new
        // adapter and the old checked rows would no longer match the list.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        // Each start re-reads the window from the database, so documents opened elsewhere
        // meanwhile show up on return.
        loadDocuments();
        updateUI();

        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is serializable because DocumentBean items are passed through Intents and
        // Bundles in this class.
        outState.putSerializable(EXTRAS_DOCUMENT_LIST, mDocuments);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.act_last_used, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the DAO, queries the documents accessed within the current window's day count for the
     * configured server domain, and closes it again. The result replaces mDocuments, and the
     * caller must rebuild the adapter to show it.
     */
    private void loadDocuments() {
        DocumentDao model = new DocumentDao(this);
        model.open();
        mDocuments = model.readLastAccessed(mRecentDays.mDays, Preferences.getServerDomain());
        model.close();
    }

    /**
     * Load document, but first check if there is network activity.
     */
    private void forward(final DocumentBean document) {
        // Offline, the user gets an alert whose "repeat" button calls this method again with the
        // same document, so the check runs anew on every retry.
        if (NetworkService.isOnline()) {
            Intent intent = new Intent(this, DocumentActivity.class);
            intent.putExtra("document", document);
            startActivity(intent);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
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
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Builds a new adapter over mDocuments each time instead of updating the old one. The
     * back-view callbacks read mDocuments when clicked, so they always see the current list.
     */
    private void updateListView() {
        DocumentsAdapter adapter = new DocumentsAdapter(this, mDocuments, new DocumentsAdapter.OnBackViewClickListener() {
            @Override
            public void onAddClick(int position) {
                // Recording the swiped row before starting the add flow makes every later step act
                // on this one document rather than on the checked rows.
                mSelectedPosition = position;
                addToListAction();
                // Closing the swiped row keeps its back view from staying open under the dialogs
                // that follow.
                mSwipeListView.closeOpenedItems();
            }

            @Override
            public void onBackTitleClick(int position) {
                // Shows the full title in a dialog.
                DocumentBean doc = mDocuments.get(position);
                String title = doc.getTitle();
                showTitleAction(title);
                mSwipeListView.closeOpenedItems();
            }
        });
        mSwipeListView.setAdapter(adapter);
    }

    private void updateUI() {
        // A period without documents shows an empty list.
        if (mDocuments != null) {
            updateListView();
        }
    }

    @Override
    protected void init() {
        // Called by onCreate after setContentView, so the list view exists here. It wires the tap,
        // swipe and long-click handling.
        mSwipeListView = (SwipeListView) findViewById(R.id.lv_act_search_results_docs);

        mSwipeListView.setItemsCanFocus(false);
        // Multiple choice mode lets several rows stay checked for the action mode. Focusable
        // children are disabled so the row itself gets the clicks.
        mSwipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // The document is taken from the adapter at the tapped position and opened through
                // forward, which checks connectivity first.
                DocumentBean document =
                        (DocumentBean) mSwipeListView.getAdapter().getItem(position);
                forward(document);
            }
        });

        mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // only process long click on regular item
                if (view.getId() == R.id.incl_doc_item_front) {
                    documentLongClickAction(position);
                }

                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation through the exit dialog rather than closing at once.
        showExitDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean isDrawer = isDrawerOpen();
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(!isDrawer);
        }

        int position = 0;
        // Entry 0 of the submenu is not a day choice and is made non-checkable. The day choices
        // occupy entries 1 to 5.
        Menu subMenu = menu.getItem(0).getSubMenu();
        subMenu.getItem(0).setCheckable(false);

        // Maps the window to its submenu entry in increasing day order. For example, RECENT_7
        // gives position 3, the fourth entry, and RECENT_30 gives 5.
        switch (mRecentDays) {
            case RECENT_1:
                position = 1;
                break;
            case RECENT_3:
                position = 2;
                break;
            case RECENT_7:
                position = 3;
                break;
            case RECENT_14:
                position = 4;
                break;
            case RECENT_30:
                position = 5;
                break;
        }

        subMenu.getItem(position).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_item_recent_1:
                recentAction(RecentDays.RECENT_1);
                item.setChecked(true);
                break;
            case R.id.action_item_recent_3:
                recentAction(RecentDays.RECENT_3);
                item.setChecked(true);
                break;
            case R.id.action_item_recent_7:
                recentAction(RecentDays.RECENT_7);
                item.setChecked(true);
                break;
            case R.id.action_item_recent_14:
                recentAction(RecentDays.RECENT_14);
                item.setChecked(true);
                break;
            case R.id.action_item_recent_30:
                recentAction(RecentDays.RECENT_30);
                item.setChecked(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the window, reloads from the database, rebuilds the list and updates the title. For
     * example, RECENT_14 queries 14 days and formats its label into the title string.
     */
    private void recentAction(RecentDays recent) {
        mRecentDays = recent;
        loadDocuments();
        updateUI();
        setTitle(getString(R.string.recent_used, getString(mRecentDays.mTitle)));
    }

    /**
     * Toggles the long-clicked item and starts or finishes the action mode.
     */
    private void documentLongClickAction(int position) {
        // Toggles the row, then keeps the action mode in step with the count. The first checked
        // row starts it, and unchecking the last one finishes it, which also clears choices.
        boolean isChecked = mSwipeListView.isItemChecked(position);
        mSwipeListView.setItemChecked(position, !isChecked);

        int checkedCount = getCheckedItemCount(mSwipeListView);
        if (checkedCount > 0) {
            if (mActionMode == null) {
                mActionMode = startActionMode(new ActionModeCallback());
            }
        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Add item(s) to user's list(s) start.
     */
    private void addToListAction() {
        if (NetworkService.isOnline()) {
            new ProgressDialogBuilder(R.string.info , R.string.loading).showDialog(
                    getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            MyListHandler worker = new MyListHandler();
            worker.addListener(new MyListHandler.MyListListener() {
                @Override
                public void onMyListCreated(MyList list) {
                }

                @Override
                public void onMyListUpdated(MyList list) {
                }

                @Override
                public void onMyListReceived(List<MyList> myLists) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
                    // mSelectedPosition of INVALID_POSITION means the action works on the rows
                    // checked in action mode. Any other value is the row whose back view "add" was
                    // tapped, and the checked rows are ignored.
                    if (mSelectedPosition != ListView.INVALID_POSITION) {
                        loadMyListIds(mDocuments.get(mSelectedPosition), myLists);
                    } else {
                        // With one checked row, the single-document lookup is used. This is the
                        // one that can also clear a stale in-list flag on that document.
                        if (getCheckedItemCount(mSwipeListView) == 1) {
                            long[] itemId = mSwipeListView.getCheckedItemIds();
                            loadMyListIds(mDocuments.get((int) itemId[0]), myLists);
                        } else {
                            // Several checked rows are collected in the order of their checked
                            // ids, and a single request covers all of them.
                            ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
                            long[] itemIds = mSwipeListView.getCheckedItemIds();
                            for (int i=0; i<itemIds.length; i++) {
                                documents.add(mDocuments.get((int) itemIds[i]));
                            }
                            loadMyListIds(documents, myLists);
                        }
                    }
                }

                @Override
                public void onMyListDeleted() {
                }

                @Override
                public void onMyListError(String message) {
                    onMyListErrorAction(message);
                }
            });
            // The boolean passed here is handed to MyListHandler, whose meaning is defined there.
            worker.readMy(true);
        } else {
            // Offline, nothing is requested. The retry button calls this method again, which
            // re-checks connectivity.
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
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
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * For document, check in which user's list(s) it is present.
     * @param document Document for which we are checking.
     */
    private void loadMyListIds(final DocumentBean document, final List<MyList> mylists) {
        // Step two for one document. It asks the server which lists hold the document, then opens
        // the bookmark dialog with those lists marked. The lists fetched in step one are carried
        // through unchanged.
        if (NetworkService.isOnline()) {
            new ProgressDialogBuilder(R.string.info , R.string.loading).showDialog(
                    getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentHandler.DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                }

                @Override
                public void onGetListIds(Set<Integer> listIds) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // Kept for onItemCheck, which removes a document only from lists present in
                    // this set.
                    mDocumentInListIds = listIds;

                    // document is in no list, clear its local in-list flag
                    if (mDocumentInListIds.isEmpty()) {
                        // The local style flag is cleared only when the flag bit is set. The XOR
                        // then flips just that bit off, leaving the other style bits as they were.
                        // The new style is written to the database and the list redrawn so the
                        // row's marker disappears.
                        if ((document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
                            document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle());

                            DocumentDao model = new DocumentDao(LastUsedActivity.this);
                            model.open();
                            model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
                            model.close();

                            ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                    // The dialog is shown whether or not the document is in any list. An empty set
                    // just means no entry starts checked.
                    showBookmarkDialog(mylists, mDocumentInListIds);
                }

                @Override
                public void onDocumentError(String message) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
                    // Errors close the progress dialog and show the server's message unless
                    // mTranzient is set. No bookmark dialog follows, so the chain stops here.
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
                        builder.setTitle(R.string.warning)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                        FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });
            worker.getListIds(document.getId());
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadMyListIds(document, mylists);
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * For documents, check in which user's list(s) they are present.
     * @param documents Documents for which we are checking.
     */
    private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> mylists) {
        // Step two for several documents. It sends all their ids in one request and marks the
        // returned lists in the dialog. Unlike the single-document form, it does not touch the
        // documents' local style flags.
        if (NetworkService.isOnline()) {
            new ProgressDialogBuilder(R.string.info , R.string.loading).showDialog(
                    getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentHandler.DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                }

                @Override
                public void onGetListIds(Set<Integer> listIds) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // The returned set is stored for onItemCheck, and the list is redrawn before
                    // the dialog opens.
                    mDocumentInListIds = listIds;
                    ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
                    showBookmarkDialog(mylists, mDocumentInListIds);
                }

                @Override
                public void onDocumentError(String message) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
                        builder.setTitle(R.string.warning)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                        FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });

            // The ids are sent in the order the documents were collected, which is the order of
            // the checked item ids.
            List<Integer> dids = new ArrayList<Integer>();
            for (DocumentBean document: documents) {
                dids.add(document.getId());
            }

            worker.getListIds(dids);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadMyListIds(documents, mylists);
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Show the list choice dialog with the lists already holding the document(s) marked.
     */
    private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {
        // Converts list ids into dialog positions by finding each id in the options list. For
        // example, lists with ids [7, 12, 30] and held ids {12} give the marked set {1}. An id
        // with no matching list is skipped.
        Set<Integer> marked = new HashSet<Integer>();
        for (Integer id: myListIds) {
            for (int i=0; i<list.size(); i++) {
                if (list.get(i).getId().equals(id)) {
                    marked.add(i);
                    break;
                }
            }
        }

        String message;
        // The wording is singular for a swiped row or a single checked row, and plural otherwise.
        if (mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount(mSwipeListView) == 1) {
            message = getString(R.string.move_document_title);
        } else {
            message = getString(R.string.move_documents_title);
        }

        BookmarkDocumentDialogFragment dialog =
                BookmarkDocumentDialogFragment.newInstance(message, list, marked);
        // The dialog fragment is built either way but shown only while mTranzient is false.
        if (!mTranzient) {
            dialog.show(getSupportFragmentManager(), "BookmarkDialogListener");
        }
    }

    /**
     * BookmarkDialogListener callback.
     * This callback is called when single item from list is clicked (checked or unchecked).
     */
    @Override
    public void onItemCheck(BookmarkDocumentDialogFragment fragment, List<MyList> options,
                            int which, boolean isChecked) {
        // Checking a list sends an add request for that one list id. The add path works out itself
        // whether it covers the swiped row or the checked rows.
        Integer listId = options.get(which).getId();
        if (isChecked) {
            // add document to list
            List<Integer> listIds = new ArrayList<Integer>();
            listIds.add(listId);
            addToList(listIds, false);
        } else {
            // remove document from list
            MyList checkedlist = options.get(which);
            // Unchecking only matters for a list that already held the document(s). Unchecking an
            // entry that was not marked sends nothing.
            if (mDocumentInListIds.contains(checkedlist.getId())) {
                // The entry is re-checked in the dialog, so it keeps showing the old state until
                // the removal finishes and the refreshed dialog appears.
                fragment.setItemChecked(which, true);

                // Same target choice as the add flow: the swiped row, else one checked row, else
                // all checked rows in one batch request.
                if (mSelectedPosition != ListView.INVALID_POSITION) {
                    removeDocument(mDocuments.get(mSelectedPosition).getId(), checkedlist.getId());
                } else {
                    if (getCheckedItemCount(mSwipeListView) == 1) {
                        long[] itemId = mSwipeListView.getCheckedItemIds();
                        removeDocument(mDocuments.get((int) itemId[0]).getId(), checkedlist.getId());
                    } else {
                        ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
                        long[] itemIds = mSwipeListView.getCheckedItemIds();
                        for (int i=0; i<itemIds.length; i++) {
                            documents.add(mDocuments.get((int) itemIds[i]));
                        }
                        removeDocuments(documents, checkedlist.getId());
                    }
                }
            }
        }

        // The dialog is dismissed after every click. When the request succeeds, the add chain
        // reopens it with updated marks.
        fragment.dismiss();
    }

    @Override
    public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options,
                                Integer[] checked) {
    }

    @Override
    public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
        // Creating a list from the bookmark dialog also files the current document(s) into it once
        // the server confirms the new list.
        addListAction();
    }

    @Override
    public void onCancel(BookmarkDocumentDialogFragment dialog) {
    }

    /**
     * Asks for a list name in an edit box. The name is checked for length, then checked
     * case-insensitively against the cached lists before it is created.
     */
    private void addListAction() {
        Bundle bundle = new Bundle();
        bundle.putString("title",
                getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
        bundle.putString("confirm", getResources().getString(
                R.string.add_list));

        EditBoxDialogFragment dialog = new EditBoxDialogFragment();
        dialog.setArguments(bundle);
        dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
            @Override
            public void onEdit(SherlockDialogFragment fragment, String name) {
                // Too long, too short or duplicate names only raise a toast. The edit box stays
                // open so the user can correct the name.
                if (name.length() > MyListActivity.MAX_TITLE_LENGTH) {
                    Toast.makeText(getApplicationContext(), getString(
                            R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH), Toast.LENGTH_LONG).show();
                } else if (name.length() < MyListActivity.MIN_TITLE_LENGTH) {
                    Toast.makeText(getApplicationContext(), getString(
                            R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH),
                            Toast.LENGTH_LONG).show();

                } else {
                    // A duplicate title, compared ignoring case, stops creation. For example,
                    // "Contracts" is rejected if "contracts" already exists.
                    List<MyList> available = MyListHandler.getCached();
                    for (MyList mylist: available) {
                        if (mylist.getTitle().equalsIgnoreCase(name)) {
                            Toast.makeText(getApplicationContext(), getString(
                                            R.string.info_same_list_title, name),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    addList(name);
                    // The edit box closes only after a valid name has been passed on for creation.
                    fragment.dismiss();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
    }

    /**
     * Creates the list on the server. Offline, the user gets a retry alert that calls this method
     * again with the same title.
     */
    private void addList(final String title) {
        if (NetworkService.isOnline()) {
            new ProgressDialogBuilder(R.string.info , R.string.loading).showDialog(
                    getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            MyListHandler worker = new MyListHandler();
            worker.addListener(new MyListHandler.MyListListener() {
                @Override
                public void onMyListCreated(MyList myList) {
                    // The new list's id is sent on its own through the add path, so the chosen
                    // document(s) go straight into it.
                    List<Integer> lids = new ArrayList<Integer>();
                    lids.add(myList.getId());
                    addToList(lids, true);
                }

                @Override
                public void onMyListUpdated(MyList myList) {
                }

                @Override
                public void onMyListDeleted() {
                }

                @Override
                public void onMyListError(String message) {
                    onMyListErrorAction(message);
                }

                @Override
                public void onMyListReceived(List<MyList> myLists) {
                }
            });
            worker.create(title);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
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
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /** Closes the progress dialog and, unless stopped, shows the error of a list request. */
    private void onMyListErrorAction(String message) {
        FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
        if (!mTranzient) {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.warning)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Adds the swiped row or every checked row to the given lists. The targets are chosen from
     * mSelectedPosition when the request is built, and chosen again from the same state when it
     * succeeds.
     */
    private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
        if (NetworkService.isOnline()) {
            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentHandler.DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                    // On success the same targets as the request are collected again, so a change
                    // in checked rows while waiting would change which documents get the flag.
                    List<DocumentBean> documents = new ArrayList<DocumentBean>();
                    if (mSelectedPosition != ListView.INVALID_POSITION) {
                        documents.add(mDocuments.get(mSelectedPosition));
                    } else {
                        long[] itemIds = mSwipeListView.getCheckedItemIds();
                        for (int i=0; i<itemIds.length; i++) {
                            documents.add(mDocuments.get((int) itemIds[i]));
                        }
                    }

                    for (DocumentBean document: documents) {
                        // OR sets the in-list bit and leaves it set if it already was. Each
                        // document's new style is then saved to the database on its own.
                        document.setStyle(document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle());

                        DocumentDao model = new DocumentDao(LastUsedActivity.this);
                        model.open();
                        model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
                        model.close();
                    }

                    ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();

                    // Restarting the chain from step one fetches the lists again and reopens the
                    // bookmark dialog with the new list marked.
                    addToListAction();
                }

                @Override
                public void onDocumentDeleted() {
                }

                @Override
                public void onGetListIds(Set<Integer> listIds) {
                }

                @Override
                public void onDocumentError(String message) {
                    // Resetting to INVALID_POSITION makes later actions use the checked rows
                    // instead of the row that failed.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
                        builder.setTitle(R.string.warning)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                        FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });

            // A swiped row sends one id. Otherwise every checked row's id is sent, using each
            // checked item id as the row index into mDocuments.
            ArrayList<Integer> ids = new ArrayList<Integer>();
            if (mSelectedPosition != ListView.INVALID_POSITION) {
                ids.add(mDocuments.get(mSelectedPosition).getId());
            } else {
                long[] itemIds = mSwipeListView.getCheckedItemIds();
                for (int i=0; i<itemIds.length; i++) {
                    ids.add(mDocuments.get((int) itemIds[i]).getId());
                }
            }

            worker.update(ids, lids);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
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
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Removes one document from one list. Success restarts the add chain so the dialog reopens
     * with that list unmarked.
     */
    private void removeDocument(final int documentId, final int listId) {
        if (NetworkService.isOnline()) {
            new ProgressDialogBuilder(R.string.info , R.string.loading).showDialog(
                    getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentHandler.DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                    addToListAction();
                }

                @Override
                public void onGetListIds(Set<Integer> listIds) {
                }

                @Override
                public void onDocumentError(String message) {
                    // This error shows a fixed server-unreachable message rather than the server's
                    // text.
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
                        builder.setTitle(R.string.warning)
                                .setMessage(R.string.error_server_unreachable)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                        FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });

            worker.delete(documentId, listId);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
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
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Batch form of removeDocument: all the documents' ids go in one request for the single list
     * id.
     */
    private void removeDocuments(final List<DocumentBean> documents, final int listId) {
        if (NetworkService.isOnline()) {
            new ProgressDialogBuilder(R.string.info , R.string.loading).showDialog(
                    getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentHandler.DocumentListener() {
                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                    addToListAction();
                }

                @Override
                public void onGetListIds(Set<Integer> listIds) {
                }

                @Override
                public void onDocumentError(String message) {
                    FragmentDialogManager.closeDialog(getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
                    if (!mTranzient) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
                        builder.setTitle(R.string.warning)
                                .setMessage(R.string.error_server_unreachable)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                        FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });

            // The ids keep the order of the documents passed in, which follow the checked item
            // ids.
            ArrayList<Integer> dids = new ArrayList<Integer>();
            for (DocumentBean document: documents) {
                dids.add(document.getId());
            }

            worker.delete(dids, listId);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
            builder.setTitle(R.string.info)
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
                            // do nothing
                        }
                    });
            FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Show this document title start.
     */
    private void showTitleAction(String title) {
        // Shows the whole title for a row whose title the list may display only in part.
        AlertDialogBuilder builder = new AlertDialogBuilder(LastUsedActivity.this);
        builder.setTitle(R.string.full_title)
                .setMessage(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
    }

    /**
     * Sets every row's checked state to the given value. Clearing also finishes the action mode,
     * whose destroy callback clears choices and resets mActionMode.
     */
    private void selectAllAction(boolean value) {
        for (int i=0; i < mSwipeListView.getCount(); i++) {
            mSwipeListView.setItemChecked(i, value);
        }
        if (!value) {
            mActionMode.finish();
        }
    }

    /**
     * Counts the checked rows. From Honeycomb the list counts them itself. On older systems the
     * number of checked item ids is used.
     */
    private int getCheckedItemCount(ListView list){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return list.getCheckedItemCount();

        return list.getCheckedItemIds().length;
    }

    /**
     * Action mode.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * Select-all state. Starting from false, the first tap checks all rows and the second
         * unchecks them and ends the mode.
         */
        private boolean mToggle;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.document_list_ctx, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.i_menu_all:
                    mToggle = !mToggle;
                    selectAllAction(mToggle);
                    break;
                case R.id.i_menu_add:
                    // Resetting the swiped position makes the add flow use the checked rows, even
                    // if an earlier swipe-add had set a position.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    addToListAction();
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets the next long click start a fresh mode. Clearing choices
            // and redrawing removes the checked look from every row.
            mActionMode = null;
            mSwipeListView.clearChoices();
            ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the "letter" preference rebuilds the list, making rows redraw with the new setting.
        // Other keys are left to the base class.
        if ("letter".equals(key)) {
            updateListView();
        }
    }

    /**
     * Time windows offered in the menu, listed in increasing order. Each pairs a day count for the
     * database query with the label shown in the title.
     */
    private enum RecentDays {
        RECENT_1(1, R.string.label_action_recent_1),
        RECENT_3(3, R.string.label_action_recent_3),
        RECENT_7(7, R.string.label_action_recent_7),
        RECENT_14(14, R.string.label_action_recent_14),
        RECENT_30(30, R.string.label_action_recent_30);

        /**
         * Number of days back passed to readLastAccessed.
         */
        private final int mDays;
        /**
         * String resource id formatted into the activity title.
         */
        private final int mTitle;

        private RecentDays(int days, int title) {
            mDays = days;
            mTitle = title;
        }
    }
}
