/*
 * Shows one page of the documents related to an act part in a swipeable multi-choice list with
 * paging buttons, and lets the user put chosen documents into their own lists or take them out. A
 * background ActPartRelationsHandler fetches each page for the offset in mLimitFrom. Its callbacks
 * hop to the UI thread, where success commits the offset to mPrevLimitFrom and failure rolls back
 * to it. The list flow chains requests: read the user's lists, read which of them hold the
 * targets, show the bookmark dialog, then add or remove and start over. Error alerts from finished
 * requests are skipped while mTranzient is set.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.LastUsedBean;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.EditBoxDialogFragment.OnEditListener;
import rs.paragraf.android.paragraflex.ui.utils.ActPartRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Fragment that shows a paged list of documents related to an act part.
 */
public class ActPartRelationsFragment extends DocumentRelationsFragment implements
        ActPartRelationsHandler.OnDocsReceivedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BookmarkDocumentDialogFragment.BookmarkDialogListener {

    /**
     * Keys of the arguments that loadContent reads. The document id and node type are read with
     * getInt, so a missing key gives 0; the act part is read with getString.
     */
    public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
    public static final String BUNDLE_DATA_NODE_TYPE = "rs.paragraf.android.paragraflex.bnodetype";
    public static final String BUNDLE_DATA_ACT_PART = "rs.paragraf.android.paragraflex.bactpart";

    /**
     * Worker of the latest page request. Each loadContent call replaces it, and the field is kept
     * so the lifecycle methods can attach and detach this fragment as its listener.
     */
    protected ActPartRelationsHandler mWorker;

    /**
     * Page size passed to the worker. initUI replaces this 25 with the p_page_range setting, and
     * it is replaced again whenever that setting changes.
     */
    private int mRange = 25;
    /**
     * Zero-based offset of the first document of the page being requested. search and
     * searchLimitCase move it before loading, and the move is kept only if the load succeeds.
     */
    private int mLimitFrom;
    /**
     * Offset of the last page that loaded without error, or 0 before any. Each failure path copies
     * it back into mLimitFrom. With range 25, pressing next at offset 25 tries 50, and if that
     * fails the offset returns to 25.
     */
    private int mPrevLimitFrom;

    /**
     * Last successful page. Its documents back the list adapter and its count drives paging. List
     * positions and checked item ids index straight into its getDocs list, so they are only
     * meaningful for this page.
     */
    private SearchResultBean mResult;
    /**
     * Non-null while the contextual action mode is shown, so a long click does not start a second
     * one. onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    /**
     * INVALID_POSITION means actions apply to the checked rows. Any other value is the position
     * of the row whose swiped back view was used, and that row takes precedence over the checked
     * rows in every add and remove path.
     */
    private int mSelectedPosition = ListView.INVALID_POSITION;
    /**
     * List ids returned by the latest getListIds request for the target documents. onItemCheck
     * consults it to decide whether an unchecked list really held the targets before it sends a
     * removal.
     */
    private Set<Integer> mDocumentInListIds;

    /**
     * Inflated once and reused by later onCreateView calls, so a re-created view keeps its list
     * and adapter.
     */
    private View mView;
    private SwipeListView mSwipeListView;

    /**
     * Set after the first successful page, so onActivityCreated does not request the page again
     * when the view is re-created.
     */
    private boolean loaded;
    /**
     * True between onStop and onStart. While it is true, the error alerts of finished requests and
     * the bookmark dialog are not shown.
     */
    private boolean mTranzient;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored instance with no container has no place in the layout, so no view is
        // returned. onActivityCreated then finds mView null and skips its setup.
        if (container == null && savedInstanceState != null) {
            return null;
        } else {
            if (mView == null)
                mView = inflater.inflate(R.layout.act_search_results, container, false);
            return mView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // No view was created when restored without a container.
        if (mView == null) {
            super.onActivityCreated(savedInstanceState);
            return;
        }
        // initUI has to run before loadContent because it reads the page range that loadContent
        // hands to the worker.
        initUI();

        // An already loaded page is still in the reused view's list, so only the first pass makes
        // a request.
        if (!loaded)
            loadContent();

        // The listener is registered here and again in onResume. onDestroyView unregisters both
        // this one and the Preferences listener.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Lex.getContext());
        pref.registerOnSharedPreferenceChangeListener(this);
        Preferences.registerListener(this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets alerts and the bookmark dialog show again once the fragment is started.
        mTranzient = false;
    }

    @Override
    public void onResume() {
        // Reattaches the preference listener and rejoins the worker that onPause detached from.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                registerOnSharedPreferenceChangeListener(this);
        if (mWorker != null)
            mWorker.addListener(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches this fragment from the running worker, so a page that finishes loading while
        // paused is not delivered here. onResume attaches it again.
        if (mWorker != null)
            mWorker.addListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the fragment as stopped, so result callbacks skip their alerts.
        mTranzient = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView hands out this same view instance again, and Android will not add a view
        // that still has a parent, so it is detached here.
        if (mView != null && mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        PreferenceManager.getDefaultSharedPreferences(Lex.getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        Preferences.unregisterListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
            com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the list and the four paging buttons. The buttons are looked up through the activity,
     * not mView, so they must be in the host activity's layout.
     */
    private void initUI() {
        mSwipeListView = (SwipeListView) mView.findViewById(R.id.lv_act_search_results_docs);
        mSwipeListView.setItemsCanFocus(false);
        mSwipeListView.setChoiceMode(SwipeListView.CHOICE_MODE_MULTIPLE);
        // A tap on a row's front view records the document in LastUsedBean and opens it. The
        // back-view buttons are handled by the adapter listener set in updateListView.
        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                DocumentBean document =
                        (DocumentBean)mSwipeListView.getAdapter().getItem(position);
                LastUsedBean.used(document);
                onItemClickAction(document);
            }
        });
        mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a long press reported for the front view toggles the check. The event is
                // consumed in either case.
                if (view.getId() == R.id.incl_doc_item_front)
                    documentLongClickAction(position);
                return true;
            }
        });

        // Previous and next move the offset by one page. First and last jump to the ends through
        // searchLimitCase.
        ImageButton pagingPrev = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_prev);
        pagingPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(-1);
            }
        });

        ImageButton pagingNext = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_next);
        pagingNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(1);
            }
        });

        ImageButton pagingFirst = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_first);
        pagingFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLimitCase(false);
            }
        });

        ImageButton pagingLast = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_last);
        pagingLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLimitCase(true);
            }
        });

        // getRange also stores the value in mRange, so this assignment only repeats it.
        mRange = getRange();
    }

    /**
     * Requests the page at mLimitFrom when online. Offline, the page move made by search or
     * searchLimitCase is undone first, so Repeat retries the last page that loaded rather than the
     * one asked for.
     */
    private void loadContent() {
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                showDialog(getSherlockActivity().getSupportFragmentManager(),
                    FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            // Create worker
            int documentId = getArguments().getInt(BUNDLE_DATA_DOCUMENT_ID);
            int nodeType = getArguments().getInt(BUNDLE_DATA_NODE_TYPE);
            String actPart = getArguments().getString(BUNDLE_DATA_ACT_PART);
            // A new worker is built for each request. The listener is attached before start so
            // that it is in place when results arrive.
            mWorker = new ActPartRelationsHandler(
                    documentId, nodeType, actPart, mLimitFrom, mRange);
            mWorker.addListener(this);
            mWorker.start();
        } else {
            mLimitFrom = mPrevLimitFrom;
            FragmentDialogManager.AlertDialogBuilder dialog =
                    new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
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
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * direction is -1 or 1. With range 25, next from offset 25 gives 50 and previous gives 0. No
     * bounds are checked here; updatePaging disables the buttons that would step outside the
     * result.
     */
    private void search(final int direction) {
        mLimitFrom += (mRange * direction);
        loadContent();
    }

    /**
     * First resets the offset to 0. Last picks the start of the final page: with 60 documents and
     * range 25 the remainder is 10, so the offset is 50 and the page shows 51-60. With 75
     * documents the remainder is 0, so the offset is 75 - 25 = 50. Reads mResult, so a page must
     * already be loaded.
     */
    private void searchLimitCase(boolean isLast) {
        mLimitFrom = 0;
        if (isLast) {
            int reminder = mResult.getCount() % mRange;
            mLimitFrom = reminder == 0 ? mResult.getCount() - mRange
                    : mResult.getCount() - reminder;
        }
        loadContent();
    }

    private void updateUI() {
        // A non-empty page refreshes both the list and the paging. An empty or missing result
        // leaves the list and paging that were already shown and only raises an alert, unless the
        // fragment is stopped.
        if (mResult != null && mResult.getDocs().size() > 0) {
            // List of search results
            updateListView();

            // Paging
            updatePaging();
        } else {
            // Alert dialog if no results
            if (!mTranzient) {
                AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                dialog.setTitle(R.string.warning)
                        .setMessage(R.string.error_no_related_documents).setPositiveButton(
                        R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }                    
                });
                FragmentDialogManager.showAlertDialog(dialog,
                        FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
            }
        }
    }

    /**
     * Builds a new adapter over the current page on every call. The back-view add button targets
     * just that row by setting mSelectedPosition before addToListAction. The title button shows
     * the row's full title.
     */
    private void updateListView() {
        ArrayList<DocumentBean> documents = mResult.getDocs();
        DocumentsAdapter adapter = new DocumentsAdapter(getSherlockActivity(),
                documents, new DocumentsAdapter.OnBackViewClickListener() {
            @Override
            public void onAddClick(int position) {
                mSelectedPosition = position;
                addToListAction();
                mSwipeListView.closeOpenedItems();
            }

            @Override
            public void onBackTitleClick(int position) {
                String title = mResult.getDocs().get(position).getTitle();
                showTitleAction(title);
                mSwipeListView.closeOpenedItems();
            }
        });
        mSwipeListView.setAdapter(adapter);
    }

    /**
     * Wraps the tapped document in a bundle and passes it to mCallback as a document event.
     */
    private void onItemClickAction(DocumentBean document) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("rs.paragraf.android.paragraflex.bdoc", document);
        RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_DOCUMENT);
        event.setBundle(bundle);
        mCallback.onEventAction(event);
    }

    private void updatePaging() {
        // Informational label
        StringBuffer pagingText = new StringBuffer();
        // The label is 1-based. Offset 25 with 25 documents out of 60 reads 26-50/60, and the last
        // page at offset 50 with 10 documents reads 51-60/60.
        pagingText.append(mLimitFrom + 1);
        pagingText.append("-");
        pagingText.append(mLimitFrom + mResult.getDocs().size());
        pagingText.append("/");
        pagingText.append(mResult.getCount());
        TextView pagingInfo = (TextView) getSherlockActivity().findViewById(R.id.tv_paging);
        pagingInfo.setText(pagingText.toString());

        // Paging is hidden if number of search results does not exceed the chosen
        // range. Otherwise, set the navigation controls according to the
        // position in the search results.
        if (mResult.getCount() > mRange) {

            ImageButton navigationPrev = (ImageButton) getSherlockActivity().findViewById(
                    R.id.ib_paging_prev);
            ImageButton navigationFirst = (ImageButton) getSherlockActivity().findViewById(
                    R.id.ib_paging_first);
            // First and previous are disabled on the first page. The isEnabled checks only avoid
            // setting a state the button already has.
            if (mLimitFrom <= 0) {
                if (navigationPrev.isEnabled())
                    navigationPrev.setEnabled(false);
                if (navigationFirst.isEnabled())
                    navigationFirst.setEnabled(false);
            } else {
                if (!navigationPrev.isEnabled())
                    navigationPrev.setEnabled(true);
                if (!navigationFirst.isEnabled())
                    navigationFirst.setEnabled(true);
            }

            ImageButton navigationNext = (ImageButton) getSherlockActivity().findViewById(
                    R.id.ib_paging_next);
            ImageButton navigationLast = (ImageButton) getSherlockActivity().findViewById(
                    R.id.ib_paging_last);
            // Next and last are disabled once the page reaches the end. At offset 50 with range 25
            // and 60 documents, 50 + 25 >= 60.
            if (mLimitFrom + mRange >= mResult.getCount()) {
                if (navigationNext.isEnabled())
                    navigationNext.setEnabled(false);
                if (navigationLast.isEnabled())
                    navigationLast.setEnabled(false);
            } else {
                if (!navigationNext.isEnabled())
                    navigationNext.setEnabled(true);
                if (!navigationLast.isEnabled())
                    navigationLast.setEnabled(true);
            }

            getSherlockActivity().findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
        } else {
            // With 25 or fewer documents at range 25 everything fits on one page, so the paging
            // bar is hidden.
            getSherlockActivity().findViewById(R.id.ll_paging).setVisibility(View.GONE);
        }
    }

    /**
     * The worker calls this and may do so off the UI thread, so the result is posted to the UI
     * thread. The activity is checked again when the Runnable runs because the fragment can detach
     * in between.
     */
    @Override
    public void onDocsReceived(final SearchResultBean result) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onDocsReceivedAction(result);
                }
            });
    }

    /**
     * Same thread hop and detach check as onDocsReceived, for a failed request.
     */
    @Override
    public void onDocsException(final RelationException e) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onDocsExceptionAction();
                }
            });
    }

    /**
     * On success, the requested offset becomes the committed one and the page is shown. A null
     * result, or one carrying an error, restores the committed offset so the paging state matches
     * the list still on screen.
     */
    public void onDocsReceivedAction(SearchResultBean result) {
        // Close progress dialog
        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
                FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

        if (result != null && result.getError() == ErrorType.NO_ERROR) {
            mPrevLimitFrom = mLimitFrom;
            mResult = result;
            loaded = true;
            updateUI();            
        } else {
            mLimitFrom = mPrevLimitFrom;

            // Alert dialog if no results
            if (!mTranzient) {
                AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                dialog.setTitle(R.string.warning)
                        .setMessage(R.string.error_no_results).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }                    
                });
                FragmentDialogManager.showAlertDialog(dialog,
                        FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
            }
        }
    }

    /**
     * A failed request restores the committed offset the same way an error result does.
     */
    public void onDocsExceptionAction() {
        // Close progress dialog
        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(),
                FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

        mLimitFrom = mPrevLimitFrom;

        // Alert dialog if no server
        if (!mTranzient) {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.warning)
                    .setMessage(R.string.error_server_unreachable).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }                       
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Get range value from application settings.
     */
    private int getRange() {
        // The setting is stored as a string. Text that does not parse falls back to 25. The value
        // is also assigned to mRange as a side effect.
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            mRange = Integer.parseInt(pref.getString("p_page_range", "25"));
        } catch (NumberFormatException e) {
            mRange = 25;
        }
        return mRange;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the "letter" key rebuilds the rows from the current result. The "p_page_range" key
        // re-reads the page range. A new range takes effect on the next load
        // and the offset is not realigned, so going forward from offset 25 after changing the
        // range to 10 loads offset 35.
        if ("letter".equals(key) && mResult != null) {
            // A new adapter over the same result makes every row render again.
            updateListView();
        } else if ("p_page_range".equals(key)) { // page range
            try {
                mRange = Integer.parseInt(preferences.getString("p_page_range", "25"));
            } catch (NumberFormatException e) {
                mRange = 25;
            }
        }
    }    

    /* menu events */

    private void documentLongClickAction(int position) {
        // Toggles the pressed row. The action mode starts when the first row becomes checked and
        // ends when the last one is unchecked.
        boolean isChecked = mSwipeListView.isItemChecked(position);
        mSwipeListView.setItemChecked(position, !isChecked);
        int checkedCount = getCheckedItemCount(mSwipeListView);

        if (checkedCount > 0) {
            if (mActionMode == null)
                mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
        } else {
            if (mActionMode != null)
                mActionMode.finish();
        }
    }

    /* Action mode events */

    private class ActionModeCallback implements ActionMode.Callback {

        /**
         * Select-all state for this action mode. It starts false, so the first tap checks every
         * row and the next one unchecks them. A new callback is created for each action mode, so
         * this state resets with it.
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
            // Returns false because the menu does not change after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.i_menu_add:
                    // Clears any swiped row left from an earlier back-view action, so the add flow
                    // targets the checked rows.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    addToListAction();
                    break;
                case R.id.i_menu_all:
                    // Each tap flips between checking and unchecking all rows of the current page.
                    mToggle = !mToggle;
                    selectAllAction(mToggle);
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Dropping the reference lets the next long click start a new action mode. Clearing
            // the choices and refreshing the rows removes the checked look.
            mActionMode = null;
            mSwipeListView.clearChoices();
            ((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /* swipe actions */

    // Show Title
    private void showTitleAction(String title) {
        // Shows the full title of a row in an alert. Unlike the request callbacks, this does not
        // check mTranzient.
        AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
        dialog.setTitle(R.string.full_title)
                .setMessage(title).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }                    
                });
        FragmentDialogManager.showAlertDialog(dialog,
                FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
    }

    /* context menu actions */

    private void selectAllAction(boolean value) {
        // Unchecking everything also ends the action mode, which clears the choices again. This is
        // reached only from the action mode, so mActionMode is set here.
        for (int i = 0; i < mSwipeListView.getCount(); i++)
            mSwipeListView.setItemChecked(i, value);
        if (!value)
            mActionMode.finish();
    }

    /**
     * Before Honeycomb the count comes from the checked ids. Here and elsewhere those ids are cast
     * back to row positions to index the page's documents, which relies on the adapter using each
     * row's position as its id.
     */
    private int getCheckedItemCount(ListView list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return list.getCheckedItemCount();
        return list.getCheckedItemIds().length;
    }

    /* Add to list actions */

    private void addToListAction() {
        // First step of the list flow: read the user's lists, then fetch which lists hold the
        // targets. It is also rerun after each successful add or remove, so the bookmark dialog
        // reopens with fresh marks.
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            MyListHandler worker = new MyListHandler();
            worker.addListener(new MyListListener() {
                @Override
                public void onMyListReceived(List<MyList> list) {
                    // Returns without touching the UI once the fragment has no activity.
                    if (getSherlockActivity() == null) return;
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // One target goes to the single-document overload because only that overload
                    // can clear the in-list style. Several checked rows go to the list overload.
                    if (mSelectedPosition != ListView.INVALID_POSITION)
                        loadMyListIds(mResult.getDocs().get(mSelectedPosition), list);
                    else if (getCheckedItemCount(mSwipeListView) == 1)
                        loadMyListIds(mResult.getDocs().get((int)mSwipeListView.getCheckedItemIds()[0]), list);
                    else {
                        // Checked ids are used as positions in the current page.
                        ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
                        long[] itemIds = mSwipeListView.getCheckedItemIds();
                        for (int i = 0; i < itemIds.length; i++)
                            documents.add(mResult.getDocs().get((int)itemIds[i]));
                        loadMyListIds(documents, list);
                    }
                }

                @Override
                public void onMyListUpdated(MyList list) {
                }

                @Override
                public void onMyListDeleted() {
                }

                @Override
                public void onMyListCreated(MyList list) {
                }

                @Override
                public void onMyListError(String error) {
                    if (getSherlockActivity() == null) return;
                    onMyListErrorAction(error);
                }
            });
            worker.readMy(true);
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addToListAction();
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Second step for one document: fetch the ids of the lists that hold it, then show the
     * bookmark dialog with those lists marked.
     */
    private void loadMyListIds(final DocumentBean document, final List<MyList> mylists) {
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onGetListIds(Set<Integer> ids) {
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // Kept for onItemCheck, which removes only from lists that are in this set.
                    mDocumentInListIds = ids;

                    // If document was removed from all lists, remove style
                    // IN_MYLIST
                    if (mDocumentInListIds.isEmpty()) {
                        // When the document is in no list but still carries the in-list flag, the
                        // flag is cleared in memory and in the local database, and the rows are
                        // redrawn. XOR runs only after the bit test, so it clears that bit and
                        // leaves the other style bits as they are.
                        if ((document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
                            int style =
                                    document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle();
                            document.setStyle(style);

                            DocumentDao model = new DocumentDao(getActivity());
                            model.open();
                            model.updateDocument(document.getId(), DocumentDao.Key.STYLE, style);
                            model.close();
                            
                            ((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
                        }
                    }

                    // mylists is the list read in the first step; it is not fetched again.
                    showBookmarkDialog(mylists, mDocumentInListIds);
                }

                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                }

                // The text that the handler reports is shown as the alert message, unless the
                // fragment is stopped.
                @Override
                public void onDocumentError(String error) {
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // Alert dialog if server problem
                    if (!mTranzient) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                        dialog.setTitle(R.string.warning)
                                .setMessage(error).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        FragmentDialogManager.showAlertDialog(dialog,
                                FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });
            worker.getListIds(document.getId());
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadMyListIds(document, mylists);
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Second step for several documents, sent as one request with all their ids. Unlike the single
     * overload, no style is changed here; the rows are only redrawn.
     */
    private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> mylists) {
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onGetListIds(Set<Integer> ids) {
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
                    
                    mDocumentInListIds = ids;
                    ((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();

                    showBookmarkDialog(mylists, mDocumentInListIds);
                }

                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                }

                @Override
                public void onDocumentError(String error) {
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // Alert dialog if server problem
                    if (!mTranzient) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                        dialog.setTitle(R.string.warning)
                                .setMessage(error).setPositiveButton(
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                            }                    
                        });
                        FragmentDialogManager.showAlertDialog(dialog,
                                FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });
            // Ids are sent in the same order as the documents list.
            List<Integer> dids = new ArrayList<Integer>();
            for (DocumentBean document : documents)
                dids.add(document.getId());
            worker.getListIds(dids);
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadMyListIds(documents, mylists);
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }    

    // Bookmark
    private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {
        // Turns list ids into dialog positions. With lists whose ids are 7, 3 and 9 and held ids
        // {3, 9}, marked becomes {1, 2}. Ids that match no list are left out.
        Set<Integer> marked = new HashSet<Integer>();
        for (Integer id : myListIds)
            for (int i=0; i < list.size(); i++)
                if (list.get(i).getId().equals(id)) {
                    marked.add(i);
                    break;
                }
        String message;
        // Uses singular wording for one target and plural wording for several.
        if (mSelectedPosition != ListView.INVALID_POSITION ||
                getCheckedItemCount(mSwipeListView) == 1)
            message = getString(R.string.move_document_title);
        else
            message = getString(R.string.move_documents_title);

        BookmarkDocumentDialogFragment fragment =
                BookmarkDocumentDialogFragment.newInstance(message, list, marked);
        // Set as the target so the dialog can reach this fragment, which implements
        // BookmarkDialogListener.
        fragment.setTargetFragment(this, 0);
        // While the fragment is stopped the dialog is not shown, so the flow ends here.
        if (!mTranzient)
            fragment.show(getSherlockActivity().getSupportFragmentManager(),
                    "BookmarkDialogListener");
    }

    @Override
    public void onItemCheck(BookmarkDocumentDialogFragment fragment,
            List<MyList> options, int which, boolean isChecked) {
        // Checking a list adds the targets to it straight away, and addToList then reruns the flow
        // to reopen the dialog.
        Integer listId = options.get(which).getId();
        if (isChecked) {
            List<Integer> listIds = new ArrayList<Integer>();
            listIds.add(listId);
            addToList(listIds, false);
        } else { // Remove document from the list
            MyList checkedlist = options.get(which);
            // Unchecking sends a removal only for a list the targets were reported in; otherwise
            // nothing is sent. The item is checked again in the dialog before the removal request
            // goes out.
            if (mDocumentInListIds.contains(checkedlist.getId())) {
                fragment.setItemChecked(which, true);
                if (mSelectedPosition != ListView.INVALID_POSITION)
                    removeDocument(mResult.getDocs().get(mSelectedPosition).getId(),
                            checkedlist.getId());
                else if (getCheckedItemCount(mSwipeListView) == 1) {
                    long[] itemId = mSwipeListView.getCheckedItemIds();
                    removeDocument(mResult.getDocs().get((int)itemId[0]).getId(),
                            checkedlist.getId());
                }
                else {
                    ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
                    long[] itemIds = mSwipeListView.getCheckedItemIds();
                    for (int i = 0; i < itemIds.length; i++)
                        documents.add(mResult.getDocs().get((int)itemIds[i]));
                    removeDocuments(documents, checkedlist.getId());
                }
            }            
        }
        // The dialog closes after every choice. On success, the add or remove callbacks call
        // addToListAction, which shows a new dialog with updated marks.
        fragment.dismiss();
    }

    @Override
    public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options,
            Integer[] checked) {
    }

    @Override
    public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
        // Asks for a name for a new list.
        addListAction();
    }

    @Override
    public void onCancel(BookmarkDocumentDialogFragment dialog) {
    }

    /**
     * Opens a name dialog. A name shorter than MIN_TITLE_LENGTH, longer than MAX_TITLE_LENGTH, or
     * equal to a cached list title when case is ignored gets a toast and keeps the dialog open. A
     * valid name creates the list and closes the dialog.
     */
    private void addListAction() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().
                getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
        bundle.putString("confirm", getResources().
                getString(R.string.add_list));
        EditBoxDialogFragment dialog = new EditBoxDialogFragment();
        dialog.setArguments(bundle);
        dialog.setListener(new OnEditListener() {
            @Override
            public void onEdit(SherlockDialogFragment fragment, String text) {
                if (text.length() > MyListActivity.MAX_TITLE_LENGTH)
                    Toast.makeText(getSherlockActivity().getApplicationContext(),
                            getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH),
                            Toast.LENGTH_LONG).show();
                else if (text.length() < MyListActivity.MIN_TITLE_LENGTH)
                    Toast.makeText(getSherlockActivity().getApplicationContext(),
                            getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH),
                            Toast.LENGTH_LONG).show();
                else {
                    for (MyList mylist : MyListHandler.getCached())
                        if (mylist.getTitle().equalsIgnoreCase(text)) {
                            Toast.makeText(getSherlockActivity().getApplicationContext(),
                                    getString(R.string.info_same_list_title, text), Toast.LENGTH_LONG).show();
                            return;
                        }
                    addList(text);
                    fragment.dismiss();
                }
            }
        });
        dialog.show(getSherlockActivity().getSupportFragmentManager(), EditBoxDialogFragment.TAG);
    }

    /**
     * Creates a list on the server. Once it is created, the current targets are added to it
     * through addToList.
     */
    private void addList(final String title) {
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            MyListHandler worker = new MyListHandler();
            worker.addListener(new MyListListener() {
                @Override
                public void onMyListReceived(List<MyList> list) {
                }

                @Override
                public void onMyListUpdated(MyList list) {
                }

                @Override
                public void onMyListError(String error) {
                    onMyListErrorAction(error);
                }

                @Override
                public void onMyListDeleted() {
                }

                @Override
                public void onMyListCreated(MyList list) {
                    // The new list's id becomes the only list id passed to addToList.
                    List<Integer> lids = new ArrayList<Integer>();
                    lids.add(list.getId());
                    addToList(lids, true);
                }
            });
            worker.create(title);
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addList(title);
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /** Closes the progress dialog and, unless stopped, shows the error of a list request. */
    private void onMyListErrorAction(String error) {
        // Stop progress dialog
        FragmentDialogManager.closeDialog(getSherlockActivity()
                .getSupportFragmentManager(),
                FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

        // Alert dialog if server problem
        if (!mTranzient) {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.warning)
                    .setMessage(error).setPositiveButton(
                    R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                     public void onClick(DialogInterface dialog, int which) {
                   }                    
            });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    /**
     * Sends the targets' ids and the list ids lids in one update request. No progress dialog is
     * opened by this method.
     */
    private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
        if (NetworkService.isOnline()) {
            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onGetListIds(Set<Integer> ids) {
                }

                @Override
                public void onDocumentUpdated() {
                    // Targets are worked out again when the response arrives, from
                    // mSelectedPosition and the checked rows as they are at that moment.
                    ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
                    if (mSelectedPosition != ListView.INVALID_POSITION)
                        documents.add(mResult.getDocs().get(mSelectedPosition));
                    else {
                        long[] itemIds = mSwipeListView.getCheckedItemIds();
                        for (int i = 0; i < itemIds.length; i++)
                            documents.add(mResult.getDocs().get((int)itemIds[i]));
                    }
                    // OR sets the in-list flag, so a document that is already flagged stays
                    // unchanged. Each new style is also written to the local database.
                    for (DocumentBean document : documents) {
                        // Update document style
                        int style = document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle();
                        document.setStyle(style);

                        DocumentDao model = new DocumentDao(getActivity());
                        model.open();
                        model.updateDocument(document.getId(), DocumentDao.Key.STYLE, style);
                        model.close();
                    }
                    
                    ((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
                    // Restarts the flow so the bookmark dialog reopens with the new marks.
                    addToListAction();
                }

                @Override
                public void onDocumentError(String error) {
                    // Clears the swiped-row target so that later actions fall back to the checked
                    // rows.
                    mSelectedPosition = ListView.INVALID_POSITION;
                    // Alert dialog if server problem
                    if (!mTranzient) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                        dialog.setTitle(R.string.warning)
                                .setMessage(error).setPositiveButton(
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        FragmentDialogManager.showAlertDialog(dialog,
                                FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }

                @Override
                public void onDocumentDeleted() {
                }
            });

            ArrayList<Integer> ids = new ArrayList<Integer>();
            // The ids sent are chosen by the same rule the success callback uses to pick which
            // documents to restyle.
            if (mSelectedPosition != ListView.INVALID_POSITION)
                ids.add(mResult.getDocs().get(mSelectedPosition).getId());
            else {
                long[] itemIds = mSwipeListView.getCheckedItemIds();
                for (int i = 0; i < itemIds.length; i++)
                    ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
            }
            worker.update(ids, lids);
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addToList(lids, isShowBookmark);
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    private void removeDocument(final int documentId, final int listId) {
        // Removes one document from one list. On success the flow restarts from addToListAction,
        // which for a single target also clears the in-list flag if no list holds the document any
        // more.
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onGetListIds(Set<Integer> ids) {
                }

                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                    addToListAction();
                }

                @Override
                public void onDocumentError(String error) {
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // Alert dialog if server problem
                    if (!mTranzient) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                        dialog.setTitle(R.string.warning)
                                .setMessage(R.string.error_server_unreachable).setPositiveButton(
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                            }                    
                        });
                        FragmentDialogManager.showAlertDialog(dialog,
                                FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });
            worker.delete(documentId, listId);
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDocument(documentId, listId);
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }

    private void removeDocuments(final List<DocumentBean> documents, final int listId) {
        // Removes several documents from one list in a single request. On success the flow
        // restarts without the style update that the single-document path can make.
        if (NetworkService.isOnline()) {
            // Show progress dialog
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

            DocumentHandler worker = new DocumentHandler();
            worker.addListener(new DocumentListener() {
                @Override
                public void onGetListIds(Set<Integer> ids) {
                }

                @Override
                public void onDocumentUpdated() {
                }

                @Override
                public void onDocumentDeleted() {
                    addToListAction();
                }

                @Override
                public void onDocumentError(String error) {
                    // Stop progress dialog
                    FragmentDialogManager.closeDialog(getSherlockActivity()
                            .getSupportFragmentManager(),
                            FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

                    // Alert dialog if server problem
                    if (!mTranzient) {
                        AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
                        dialog.setTitle(R.string.warning)
                                .setMessage(R.string.error_server_unreachable).setPositiveButton(
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                            }                    
                        });
                        FragmentDialogManager.showAlertDialog(dialog,
                                FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
                    }
                }
            });
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (DocumentBean document : documents)
                ids.add(document.getId());
            worker.delete(ids, listId);
        } else {
            AlertDialogBuilder dialog = new AlertDialogBuilder(getSherlockActivity());
            dialog.setTitle(R.string.info)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDocuments(documents, listId);
                        }
                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            FragmentDialogManager.showAlertDialog(dialog,
                    FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
        }
    }
}
