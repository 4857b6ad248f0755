/*
 * Shows a paged list of documents related to the document named in the fragment arguments, and
 * lets the user file those documents into their own document lists. An
 * OtherNodeDocsRelationsHandler fetches one page at offset mLimitFrom of size mRange and reports
 * back from the worker side; the callback is moved to the UI thread, where a success stores
 * mResult and records the offset in mPrevLimitFrom, and a failure rolls mLimitFrom back to it.
 * Paging buttons in the host activity shift mLimitFrom and reload. The add-to-list flow chains
 * network calls: read the user's lists, read which lists hold the target documents, show
 * BookmarkDocumentDialogFragment, then add, remove or create a list; each successful change
 * restarts the chain so the dialog reopens with fresh marks. The target is either the row in
 * mSelectedPosition or, when that is INVALID_POSITION, the rows checked in the list view, and
 * mTranzient (true between onStop and onStart) suppresses alert and bookmark dialogs.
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
import com.actionbarsherlock.view.MenuInflater;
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
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.OtherNodeDocsRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Implements fragment for listing related documents for current document. 
 *
 */
public class OtherNodeDocsRelationsFragment extends DocumentRelationsFragment 
		implements OtherNodeDocsRelationsHandler.OnDocsReceivedListener, SharedPreferences.OnSharedPreferenceChangeListener,
		BookmarkDocumentDialogFragment.BookmarkDialogListener {

	/**
	 * Worker for the most recent page request, replaced on every loadContent call. onPause
	 * detaches this fragment from it and onResume attaches it again, so only the newest worker is
	 * reconnected.
	 */
	protected OtherNodeDocsRelationsHandler mWorker;
	
	/**
	 * Argument keys read with getInt in loadContent; a missing key yields 0, which is then sent to
	 * the worker as the id or type.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
	public static final String BUNDLE_DATA_DOCUMENT_TYPE = "rs.paragraf.android.paragraflex.bdoctype";
	public static final String BUNDLE_DATA_NODE_TYPE = "rs.paragraf.android.paragraflex.bnodetype";
	
	/**
	 * Set only after a page loads without error; when onActivityCreated runs again on this same
	 * instance, a loaded list is not fetched again.
	 */
	private boolean loaded;		
	/**
	 * Page size passed to each request. Starts at 25 and is replaced from the "p_page_range"
	 * preference in initUI and whenever that preference changes.
	 */
	private int mRange = 25;
	/**
	 * Offset of the page being requested. It is changed before the request is sent, and reset to
	 * mPrevLimitFrom when the request fails or the device is offline.
	 */
	private int mLimitFrom;
	/**
	 * Offset of the last page that loaded successfully, which is the rollback point for
	 * mLimitFrom.
	 */
	private int mPrevLimitFrom;	
	private View mView;
	private SearchResultBean mResult;
	private SwipeListView mSwipeListView;
	private ActionMode mActionMode;
	/**
	 * Row picked through the back-view add button. INVALID_POSITION means the checked rows are the
	 * target of the add and remove requests instead.
	 */
	private int mSelectedPosition = ListView.INVALID_POSITION;
	/**
	 * Ids of the user's lists that already hold the target documents, taken from the last
	 * onGetListIds answer. onItemCheck removes documents from a list only when its id is in this
	 * set.
	 */
	private Set<Integer> mDocumentInListIds;
	/**
	 * True from onStop until the next onStart; while true, error alerts and the bookmark dialog
	 * are not shown, because the activity may no longer accept fragment transactions.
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
		// A restore without a container returns no view. mView then stays null, so
		// onActivityCreated skips all setup.
		if (container == null && savedInstanceState!= null) {
			// container references deleted fragment
			return null;
		}

		// The view is inflated once per instance and reused. onDestroyView detaches it from its
		// old parent so it can be returned here again.
		if (mView == null) {
			mView = inflater.inflate(R.layout.act_search_results, container, false);
		}
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// No view was created when restored without a container.
		if (mView == null) {
			super.onActivityCreated(savedInstanceState);
			return;
		}
		// initUI must run before loadContent, because it reads the page size into mRange, which
		// the first request uses.
		initUI();
		if (!loaded) {
			loadContent();
		}
		// The listener is also registered in onResume and is only unregistered in onDestroy. A
		// change to the page size therefore still reaches this fragment while it is stopped.
		PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).
			registerOnSharedPreferenceChangeListener(this); // Register listener
		Preferences.registerListener(this);		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Dialogs may be shown again from here on.
	    mTranzient = false;
	}
	
	@Override
	public void onResume() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).
			registerOnSharedPreferenceChangeListener(this);
		if (mWorker != null) {
			mWorker.addListener(this);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // removing listener prevents activity reference from being lost on screen rotation
	    if (mWorker != null) {
	    	// While paused the worker no longer reports to this fragment. Results that arrive
	    	// during that time are not delivered; onResume attaches it again.
	    	mWorker.addListener(null);
	    }
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // From here on, callbacks that arrive after stopping update state but skip their dialogs.
	    mTranzient = true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// remove view from parent, otherwise it will be attached again after system recreate call
		if (mView != null && mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters what onActivityCreated and onResume registered.
		PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).
			unregisterOnSharedPreferenceChangeListener(this);
		Preferences.unregisterListener(this);		
		super.onDestroy();
	  }
	
	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * initialize user interface elements
	 */	
	private void initUI() {
		// CHOICE_MODE_MULTIPLE lets long-clicks check several rows. Later code casts each checked
		// item id to an int and uses it as an index into mResult.getDocs().
		mSwipeListView = (SwipeListView) mView.findViewById(R.id.lv_act_search_results_docs);
		// SWIPE
        mSwipeListView.setItemsCanFocus(false);
        mSwipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);                
        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
        	@Override
            public void onClickFrontView(int position) {           	
        		// A tap on the front of a row records the document as used before opening it.
        		DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem(position);	
        		LastUsedBean.used(document); // used flow
        		onItemClickAction(document);
            }	
		});
        mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a long press on the front view toggles selection. The method returns true
				// in every case, so the long press is always consumed.
				if (view.getId() == R.id.incl_doc_item_front) { // front view only
					documentLongClickAction(position);
				}
				return true;
			}	        	
        });
		
		// PAGING
		( (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_prev)).
			setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The previous and next buttons move the offset by one page and reload.
					search(-1);
				}
		});
		( (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_next)).
			setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					search(1);
				}
		});
		( (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_first)).
			setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The first and last buttons jump to the edge pages computed in
					// searchLimitCase.
					searchLimitCase(false);
				}
		});
		( (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_last)).
			setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					searchLimitCase(true);
				}
		});	
		// getRange already stores the value in mRange, and the assignment here stores the same
		// value again.
		mRange = getRange();
	}
	
	/**
	 * Establishes network connection and loads content from server 
	 */
	private void loadContent() {
		// When online, shows a progress dialog and starts a new worker for the current offset and
		// page size; the result arrives in onDocsReceived or onDocsException. When offline, the
		// offset is rolled back at once. Repeat then calls this method again from the restored
		// offset, so it reloads the last page that loaded, not the page that was requested.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			int documentId = getArguments().getInt(OtherNodeDocsRelationsFragment.BUNDLE_DATA_DOCUMENT_ID);
			int documenType = getArguments().getInt(OtherNodeDocsRelationsFragment.BUNDLE_DATA_DOCUMENT_TYPE);
			int nodeType = getArguments().getInt(OtherNodeDocsRelationsFragment.BUNDLE_DATA_NODE_TYPE);
			// The new worker replaces mWorker, so the lifecycle methods attach and detach only
			// this one.
			mWorker = new OtherNodeDocsRelationsHandler(documentId, documenType, nodeType, mLimitFrom, mRange);
			mWorker.addListener(this); // set fragment as listener for asynchronous tasks
			mWorker.start();
		} else {
			mLimitFrom = mPrevLimitFrom;
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadContent();
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);			
		}
	}
	
	/**
	 * Searches for target document
	 * 
	 * @param direction    shift in view (1 ~ next page, -1 ~ previous page)
	 */
	private void search(int direction) {
		// Moves the offset by one page and reloads. For example, range 25 at offset 25 with
		// direction -1 gives offset 0. There is no bounds check here; updatePaging disables the
		// buttons that would step past either end.
		mLimitFrom += mRange * direction;
		loadContent();
	}
	
	/**
	 * Sets limit for documents range to list on last or first page
	 *  
	 * @param isLast    if true last item on last page is set else first item on first page
	 */
	private void searchLimitCase(boolean isLast) {
		// The first page is always offset 0. For the last page, the remainder of count divided by
		// range picks the start of the partial last page. With 60 results and range 25, the
		// remainder is 10, so the offset is 50 and the page shows 51-60. With 50 results the
		// remainder is 0, so the offset is 50 - 25 = 25 and the page shows 26-50. This reads
		// mResult, so it relies on a page having loaded.
		mLimitFrom = 0;
		if (isLast) {
			int reminder = mResult.getCount() % mRange;
			mLimitFrom = (reminder == 0) ? 
					mResult.getCount()-mRange :
					mResult.getCount() - reminder;
		}
		loadContent();
	}
	
	/**
	 * Updates user interface
	 */
	private void updateUI() {
		// A non-empty page refreshes the list and the paging bar. An empty page shows a "no
		// related documents" alert, unless the fragment is stopped.
		if (mResult != null && mResult.getDocs().size() > 0) {
			updateListView();
			updatePaging();
		} else if(!mTranzient) {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_related_documents).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);					
		}
	}
	
	private void updateListView() {
		// The adapter wraps the result's own document list, so style changes made later to those
		// beans show after notifyDataSetChanged.
		ArrayList<DocumentBean> documents = mResult.getDocs();
		DocumentsAdapter adapter = new DocumentsAdapter(getSherlockActivity(), documents,
				new DocumentsAdapter.OnBackViewClickListener() {					
					@Override
					public void onAddClick(int position) {
						// Recording the position makes the add flow target only this row, not the
						// checked rows.
						mSelectedPosition = position;
						addToListAction(); // back view action on single selection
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
		
	private void onItemClickAction(DocumentBean document) {
		// The tapped document is serialized into a bundle and passed to the host through mCallback
		// as a TYPE_DOCUMENT relation event.
		Bundle bundle = new Bundle();
		bundle.putSerializable("rs.paragraf.android.paragraflex.bdoc", document);
		RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_DOCUMENT);
		event.setBundle(bundle);
		mCallback.onEventAction(event);
	}
	
	/**
	 * Updates paging controls and pager title
	 */
	private void updatePaging() {
		// The label shows the first index (1-based), the last index and the total. For example,
		// offset 25 with 25 documents and 60 results reads "26-50/60".
		StringBuffer pagingText = new StringBuffer();
		pagingText.append(mLimitFrom + 1);
		pagingText.append("-");
		pagingText.append(mLimitFrom + mResult.getDocs().size());
		pagingText.append("/");
		pagingText.append(mResult.getCount());
		TextView pagingInfo = (TextView) getSherlockActivity().findViewById(R.id.tv_paging);
		pagingInfo.setText(pagingText.toString());
		// The navigation panel is shown only when the total exceeds one page. Prev and first are
		// disabled at offset 0. Next and last are disabled once offset + range reaches the total:
		// at offset 50, 50 + 25 = 75 >= 60.
		if (mResult.getCount() > mRange) { // show paging navigation panel			
			ImageButton navigationPrev = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_prev);
			ImageButton navigationFirst = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_first);
			if (mLimitFrom <= 0) {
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
			ImageButton navigationNext = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_next);
			ImageButton navigationLast = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_last);
			if ((mLimitFrom + mRange) >= mResult.getCount()) {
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
			getSherlockActivity().findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
		} else {
			getSherlockActivity().findViewById(R.id.ll_paging).setVisibility(View.GONE);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Asynchronous callback handling
	////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Retrieves all documents from node after are received from server
	 * 
	 * @param result related documents
	 */
	@Override
	public void onDocsReceived(final SearchResultBean result) {
		// The result is posted to the UI thread. Attachment is checked again inside the runnable,
		// because the fragment can be detached between posting and running.
		if (getActivity() != null) { // fragment is attached to activity
			getActivity().runOnUiThread (new Runnable() {
				public void run() {
					if (getActivity() != null) onDocsReceivedAction(result);
				}
			});
		}
	}	
	
	/**
	 * Handles HTTP request errors.
	 * 
	 * @see rs.paragraf.android.paragraflex.ws.exception 
	 */
	@Override
	public void onDocsException(final RelationException e) {
		// Same hand-off as onDocsReceived, for a failed request.
		if (getActivity() != null) { // fragment is attached to activity
			getActivity().runOnUiThread (new Runnable() {
				public void run() {
					if (getActivity() != null) onDocsExceptionAction();
				}
			});
		}
	}
	
	/**
	 * Always closes the progress dialog first. A null result or any error restores the last good
	 * offset, so the paging label and the next step stay consistent. A success records the offset
	 * as the new rollback point, stores the result and marks the content loaded before redrawing.
	 */
	public void onDocsReceivedAction(SearchResultBean result) {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		if (result == null || result.getError() != ErrorType.NO_ERROR) {
			// restore settings for paging just like previous request had been never fired
			mLimitFrom = mPrevLimitFrom;
			if (!mTranzient) {
				FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
				builder.setTitle(R.string.warning).
					setMessage(R.string.error_no_results).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// unused
						}									        	
			        });
				FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		} else {
			mPrevLimitFrom = mLimitFrom;
			mResult = result;
			loaded = true;
			updateUI();
		}
	}	
	
	/**
	 * Same rollback as a failed result, but with a server-unreachable message.
	 */
	public void onDocsExceptionAction() {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		// restore settings for paging just like previous request had been never fired
		mLimitFrom = mPrevLimitFrom;
		if (!mTranzient) {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.warning).
				setMessage(R.string.error_server_unreachable).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Preferences
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Reads result range from properties
	 * 
	 * @return range value
	 */
	private int getRange() {
		// Reads the page size stored as a string preference. A non-numeric value such as "abc"
		// falls back to 25.
		try {
			mRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).
					getString("p_page_range", "25"));
		} catch (NumberFormatException e) {
			mRange = 25;
		}
		return mRange;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A "letter" change rebuilds the adapter so the rows redraw, but only once a result exists
		// to show.
		if ("letter".equals(key) && mResult != null) {
			updateListView();
		} else if ("p_page_range".equals(key)) {
			try {
				// A change to "p_page_range" re-reads the range. The new range
				// applies from the next request only. mLimitFrom is not realigned, so a range
				// change from 25 to 10 at offset 25 makes "next" request offset 35.
				mRange = Integer.parseInt(sharedPreferences.getString("p_page_range", "25"));
			} catch (NumberFormatException e) {
				mRange = 25;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Selection actions
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Manages action after document has been long clicked i.e. manages selection mode
	 * 
	 * @param position the position of the view in the adapter
	 */
	private void documentLongClickAction(int position) {
		// Toggles the long-pressed row, then starts an action mode on the first checked row. When
		// the count drops back to 0 it finishes the mode, and onDestroyActionMode clears
		// mActionMode and all choices.
		boolean isChecked = this.mSwipeListView.isItemChecked(position);
		this.mSwipeListView.setItemChecked(position, !isChecked);
		int checkedCount = getCheckedItemCount(mSwipeListView);
		// start action mode if checked items is over 0
		if (checkedCount > 0) {
			if (mActionMode == null) {
				mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
			}
		} else {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Manages add to list action
	 */
	private void addToListAction() {	
		// First step of the list flow: when online it reads the user's lists and then picks the
		// target. That target is the stored back-view row, else the single checked row, else every
		// checked row. The same method is called again after each successful add or remove, so the
		// bookmark dialog reopens with current marks.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListHandler.MyListListener() {
				@Override
				public void onMyListError(String error) {
					// The fragment may have been detached while the request ran, so the callback
					// stops here.
					if (getSherlockActivity() == null) return;
					onMyListErrorAction(error);
				}				
				@Override
				public void onMyListUpdated(MyList list) {
					// unused
				}
				@Override
				public void onMyListReceived(List<MyList> list) {
					if (getSherlockActivity() == null) return;
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						// One target document goes to the single-document overload, which can also
						// clear the document's in-list style; several go to the list overload.
						loadMyListIds(mResult.getDocs().get(mSelectedPosition), list);
					} else if (getCheckedItemCount(mSwipeListView) == 1) {
						long[] itemId = mSwipeListView.getCheckedItemIds();
						loadMyListIds(mResult.getDocs().get((int)itemId[0]), list);				
					} else {
						ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							documents.add(mResult.getDocs().get((int) itemIds[i]));
						}
						loadMyListIds(documents, list);						
					}
				}
				@Override
				public void onMyListDeleted() {	
					// unused
				}
				@Override
				public void onMyListCreated(MyList list) {
					// unused
				}
			});
			worker.readMy(true);						
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToListAction();
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}		
	}

	/**
	 * Loads identifiers for document lists that target document contains
	 * and displays appropriate dialog for inserting appointment list bookmark.
	 * <p>This method is used for single selection.</p>
	 * 
	 * @param document tapped document
	 * @param mylists user's document lists
	 */
	private void loadMyListIds(final DocumentBean document, final List<MyList> mylists) {
		// Asks which of the user's lists hold this document, then shows the bookmark dialog with
		// those lists marked. Offline, Repeat retries with the same document and lists.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {						
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (mTranzient) {
						return;
					}					
					FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
					builder.setTitle(R.string.warning).
					setMessage(error).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//unused
						}									        	
			        });
					FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);					
				}				
				@Override
				public void onDocumentUpdated() {
					// unused
				}				
				@Override
				public void onDocumentDeleted() {
					// unused										
				}
				@Override
				public void onGetListIds(Set<Integer> ids) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					// If no list holds the document any more but it still carries the in-list
					// style bit, the bit is cleared and saved. XOR clears it here only because the
					// check just proved the bit is set.
					mDocumentInListIds = ids;
					// unstyle document immediately if last document in user's apointment list was removed
					if (mDocumentInListIds.isEmpty() && 
							(document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
						// unstyle for in list style
						document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
						// update document preference
						DocumentDao model = new DocumentDao(getActivity());
						// Each style change is written through its own short-lived DocumentDao,
						// opened and closed around the single update.
						model.open();
						model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
						model.close();
						((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();					
					}
					showBookmarkDialog(mylists, mDocumentInListIds);
				}										        	
			});
			worker.getListIds(document.getId());			
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds(document, mylists);
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Loads identifiers for document lists that target document contains
	 * and displays appropriate dialog for inserting appointment list bookmark.
	 * <p>This method is used for multiple selection.</p>
	 * 
	 * @param documents list of tapped documents
	 * @param mylists user's document lists
	 */
	private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> mylists) {
		// The multiple-selection variant sends all target ids in one request and shows the same
		// dialog. Unlike the single variant, it changes no document style.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {						
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (mTranzient) {
						return;
					}					
					FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
					builder.setTitle(R.string.warning).
					setMessage(error).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//unused
						}									        	
			        });
					FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);					
				}				
				@Override
				public void onDocumentUpdated() {
					// unused
				}				
				@Override
				public void onDocumentDeleted() {
					// unused										
				}
				@Override
				public void onGetListIds(Set<Integer> ids) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = ids;
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();					
					showBookmarkDialog(mylists, mDocumentInListIds);
				}										        	
			});
			// Collects the ids of the target documents for the request.
			List<Integer> dids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				dids.add(document.getId());
			}
			worker.getListIds(dids);			
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds(documents, mylists);
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Shows bookmark dialog with mark for each list that contains target document
	 * 
	 * @param list user's document lists
	 * @param myListIds identifiers for document lists target document contains
	 */
	private void showBookmarkDialog(final List<MyList> list, final Set<Integer> myListIds) {
		// Turns list ids into positions within the list passed to the dialog. For example, lists
		// with ids 7, 3, 9 and member ids {9} give marked positions {2}. An id with no matching
		// list is ignored.
		Set<Integer> marked = new HashSet<Integer>();
		for (Integer id : myListIds) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId().equals(id)) {
					marked.add(i);
					break;
				}
			}
		}	
		String message;
		// The singular title is used when there is one target: the back-view row or a single
		// checked row.
		if (mSelectedPosition != ListView.INVALID_POSITION ||
				getCheckedItemCount(mSwipeListView) == 1) {
			message = getString(R.string.move_document_title);
		} else {
			message = getString(R.string.move_documents_title);
		}			
		BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance(
				message, list, marked);  
		// Setting this fragment as the target lets the dialog call back onItemCheck,
		// onNewListClicked and the other listener methods. The dialog is built even while stopped,
		// but shown only when not stopped.
		dialog.setTargetFragment(this, 0);
		if (!mTranzient) {
			dialog.show(getSherlockActivity().getSupportFragmentManager(), "BookmarkDialogListener");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment fragment, List<MyList> options, 
			int which, boolean isChecked) {
		// Checking a list adds the target documents to it. Unchecking a list that holds them
		// re-checks the item first and then sends a removal, so the mark stays until the refreshed
		// dialog reopens. In every case the dialog is dismissed; a successful request reopens it
		// through addToListAction.
		Integer listId = options.get(which).getId();
		if (isChecked) {
			List<Integer> listIds = new ArrayList<Integer>();
			listIds.add(listId);
			// false is only passed on again if the request is repeated; addToList does not
			// otherwise read it.
			addToList(listIds, false);			
		} else {
			MyList checkedlist = options.get(which);
			if (mDocumentInListIds.contains(checkedlist.getId())) {
				((BookmarkDocumentDialogFragment) fragment).setItemChecked(which, true);
				if (mSelectedPosition != ListView.INVALID_POSITION) {
					removeDocument(mResult.getDocs().get(mSelectedPosition).getId(), checkedlist.getId());
				} else if (getCheckedItemCount(mSwipeListView) == 1) {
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
		fragment.dismiss();
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options, 
			Integer[] checked) {
		// unused
	}
	
	@Override
	public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
		// Opens the new-list name dialog.
		addListAction();
	}

	@Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
		// unused
	};
		
	/**
	 * Shows dialog box for entering new list data
	 */
	private void addListAction() {
		// Asks for a new list name. A name longer than MAX_TITLE_LENGTH or shorter than
		// MIN_TITLE_LENGTH, or one that matches a cached list title ignoring case, only shows a
		// toast and leaves the dialog open. A valid name creates the list and closes the dialog.
		Bundle bundle = new Bundle();
		bundle.putString("title",
				getResources().getString(R.string.enter_list_name,
						MyListActivity.MAX_TITLE_LENGTH));
		bundle.putString("confirm",
				getResources().getString(R.string.add_list));
		// show dialog
		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
			@Override
			public void onEdit(SherlockDialogFragment fragment, String text) {
				if (text.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText(getSherlockActivity().getApplicationContext(),
							getString(R.string.info_title_length_over,
									MyListActivity.MAX_TITLE_LENGTH), Toast.LENGTH_LONG)
							.show();
				} else if (text.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText(getSherlockActivity().getApplicationContext(),
							getString(R.string.info_title_length_under,
									MyListActivity.MIN_TITLE_LENGTH), Toast.LENGTH_LONG).show();
				} else {
					for (MyList list : MyListHandler.getCached()) {
						if (list.getTitle().equalsIgnoreCase(text)) {
							Toast.makeText(getSherlockActivity().getApplicationContext(),
									getString(R.string.info_same_list_title, text), Toast.LENGTH_LONG).show();
							return;
						}
					}
					addList(text);
					fragment.dismiss();
				}
			}
		});
		dialog.show(getSherlockActivity().getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}
	
	/**
	 * Creates new apointment list
	 * 
	 * @param title new list title
	 */
	private void addList(final String title) {
		// Creates a list with the given title. When it is created, the target documents are added
		// to it, and that success reopens the bookmark dialog.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListHandler.MyListListener() {
				@Override
				public void onMyListReceived(List<MyList> list) { 
					// unused
				}
				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}				
				@Override
				public void onMyListUpdated(MyList list) {
					// unused
				}				
				@Override
				public void onMyListCreated(MyList list) {
					List<Integer> lids = new ArrayList<Integer>();
					lids.add(list.getId());
					addToList(lids, true);
				}
				@Override
				public void onMyListDeleted() {	
					// unused
				}
			});
			worker.create(title);			
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addList(title);
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}		
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		// Shared by the read and create callbacks of the list worker.
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		if (mTranzient) {
			return;
		}					
		FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
		builder.setTitle(R.string.warning).
		setMessage(error).
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//unused
			}									        	
        });
		FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);					
	}
	
	
	/**
	 * Sends document id and document list id values for request on adding document to list
	 * 
	 * @param lids apointment list ids
	 * @param isShowBookmark passed on again when the request is repeated
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		// Adds the target documents to the given lists. No progress dialog is shown for this
		// request. On success, each target gets the in-list style bit through OR and saved, the
		// list redraws, and the flow restarts to reopen the dialog. An error resets the target to
		// the checked rows.
		if (NetworkService.isOnline()) {
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {						
				@Override
				public void onDocumentError(String error) {
					mSelectedPosition = ListView.INVALID_POSITION;
					if (mTranzient) {
						return;
					}					
					FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
					builder.setTitle(R.string.warning).
					setMessage(error).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//unused
						}									        	
			        });
					FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);					
				}				
				@Override
				public void onDocumentUpdated() {
					// The targets are rebuilt from the current selection when the answer arrives.
					// A selection changed during the request changes which rows get styled.
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						documents.add(mResult.getDocs().get(mSelectedPosition));
					} else {
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							documents.add(mResult.getDocs().get((int) itemIds[i]));
						}
					}					
					// set for in list style
					for (DocumentBean document : documents) { 
						document.setStyle(document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle());
						// update document preference
						DocumentDao model = new DocumentDao(getActivity());
						model.open();
						model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
						model.close();
					}
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					addToListAction(); 
				}				
				@Override
				public void onDocumentDeleted() {
					// unused										
				}
				@Override
				public void onGetListIds(Set<Integer> ids) {
					// unused
				}										        	
			});
			// The request targets the back-view row if one is set, else every checked row.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			if (mSelectedPosition != ListView.INVALID_POSITION) {
				ids.add(mResult.getDocs().get(mSelectedPosition).getId());

			} else {
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i = 0; i < itemIds.length; i++) {
					ids.add(mResult.getDocs().get((int) itemIds[i]).getId());
				}
			}
			worker.update(ids, lids);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToList(lids, isShowBookmark);
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Removes document from target apointment list
	 * 
	 * @param documentId document's id
	 * @param listId document list's id
	 */
	private void removeDocument(final int documentId, final int listId) {
		// Removes one document from one list. On success the flow restarts, and the
		// single-document lookup clears the in-list style if no list holds the document any more.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {	
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (mTranzient) {
						return;
					}					
					FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
					builder.setTitle(R.string.warning).
						setMessage(R.string.error_server_unreachable).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//unused
							}									        	
				        });
					FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);											
				}				
				@Override
				public void onDocumentUpdated() {
					// unused					
				}				
				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
				@Override
				public void onGetListIds(Set<Integer> ids) {
					// unused
				}										        	
			});
			worker.delete(documentId, listId);			
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocument(documentId, listId);
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);						
		}
	}
	
	/**
	 * Sends document ids and document list id values for document deletion
	 * 
	 * @param documents list of documents
	 * @param listId document list's id
	 */
	private void removeDocuments(final List<DocumentBean> documents, final int listId) {
		// Removes several documents from one list in one request. On success the flow restarts and
		// the bookmark dialog reopens.
		if (NetworkService.isOnline()) {
			FragmentDialogManager.ProgressDialogBuilder builder = new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), 
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {	
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (mTranzient) {
						return;
					}					
					FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
					builder.setTitle(R.string.warning).
						setMessage(R.string.error_server_unreachable).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//unused
							}									        	
				        });
					FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);											
				}				
				@Override
				public void onDocumentUpdated() {
					// unused					
				}				
				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
				@Override
				public void onGetListIds(Set<Integer> ids) {
					// unused
				}										        	
			});
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				ids.add(document.getId());
			}
			worker.delete(ids, listId);			
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).
				setMessage(R.string.error_no_internet).
				setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocuments(documents, listId);
					}										        	
		        }).
		        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		// unused
					}									        	
		        });
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);						
		}
	}
	
	/**
	 * Shows document's full title as a result of title click event
	 * 
	 * @param title document title
	 */
	private void showTitleAction(String title) {
		// Shows the document's full title in an alert.
		FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
		builder.setTitle(R.string.full_title).
			setMessage(title).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//unused
				}									        	
	        });
		FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);						
	}
	
	/**
	 * Selects all documents in result list
	 * 
	 * @param value     true for all items selected or false if none
	 */
	private void selectAllAction(final boolean value) {
		// Checks or unchecks every row. Unchecking all also finishes the action mode, whose
		// destroy callback clears the choices and mActionMode. This relies on mActionMode being
		// set, as it is when called from the action mode menu.
		for (int i = 0; i < mSwipeListView.getCount(); i++) {
			mSwipeListView.setItemChecked(i, value);
		}
		if (value == false) { // hide action mode
			mActionMode.finish();
		}
	}
	
	/**
	 * Provides backward compatibility for action mode
	 * 
	 * @param list list view  
	 * @return number of selected items in list
	 */
	private int getCheckedItemCount(final ListView list) {
		// getCheckedItemCount exists only from HONEYCOMB on. Older versions count the checked item
		// ids instead.
		int itemCount = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			itemCount = list.getCheckedItemCount();
		} else {
			itemCount = list.getCheckedItemIds().length;
		}
		return itemCount;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Action mode
	////////////////////////////////////////////////////////////////////////////////
	

	/**
	 * Manages action mode for multiple choice listener on list view
	 *
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		/**
		 * A new callback is made for each action mode, so this starts false. The first "all" click
		 * checks every row, and the second unchecks them and ends the mode.
		 */
		private boolean mToggle;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			mode.getMenuInflater().inflate(R.menu.document_list_ctx, menu);
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
			
	        // Respond to clicks on the actions in the ctx bar
	        switch (item.getItemId()) {
		        case R.id.i_menu_add:
		        	// Clearing the back-view row makes the add flow target the checked rows.
		        	mSelectedPosition = ListView.INVALID_POSITION;
		        	addToListAction();
		            break;
		        case R.id.i_menu_all:
		        	mToggle = !mToggle; // reverse on each click
		        	selectAllAction(mToggle);
		        	break;
		        default:
		            break;
	        }
			// Returns false for every item, including the two it handles.
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field lets the next long-click start a new mode; clearing the choices
			// unchecks every row before the redraw.
			mActionMode = null;
			mSwipeListView.clearChoices();
			((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();			
		}
	}
	
}
