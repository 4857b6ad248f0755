/*
 * Shows the documents related to one document, a page at a time, in a swipeable multi-select list,
 * and lets the user file them into their saved lists. A HierarchySubRelationsHandler fetches each
 * page using the document id argument, mLimitFrom and mRange. Its callbacks hop to the UI thread,
 * then either commit or roll back the offset and redraw the list and the paging bar. Adding to
 * lists chains several network round trips: read the user's lists, read which of them hold the
 * chosen documents, show the bookmark dialog, then add, remove or create a list and restart the
 * chain so the dialog shows fresh state. The documents each step acts on come from
 * mSelectedPosition when one row's back view was used, otherwise from the list's checked items.
 * Dialogs raised by asynchronous replies are skipped while mTranzient marks the fragment as
 * stopped.
 */
package rs.paragraf.android.paragraflex.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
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
import rs.paragraf.android.paragraflex.persistence.DocumentDao.Key;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.BookmarkDocumentDialogFragment.BookmarkDialogListener;
import rs.paragraf.android.paragraflex.ui.EditBoxDialogFragment.OnEditListener;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter.OnBackViewClickListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.HierarchySubRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.HierarchySubRelationsHandler.OnDocsReceivedListener;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Takes page results through OnDocsReceivedListener, re-reads the page size through
 * OnSharedPreferenceChangeListener and receives the user's choices from the bookmark dialog
 * through BookmarkDialogListener.
 */
public class HierarchySubRelationDocumentsFragment extends DocumentRelationsFragment 
implements OnDocsReceivedListener, OnSharedPreferenceChangeListener, BookmarkDialogListener {

	/**
	 * Argument key holding the id of the document whose related documents are listed; loadContent
	 * reads it with getInt, which yields 0 if the argument was never put.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
		
	/**
	 * Page loader for the current request; loadContent replaces it on every load, and onResume and
	 * onPause attach and detach this fragment as its listener.
	 */
	protected HierarchySubRelationsHandler mWorker;
	
	/**
	 * Inflated once and handed back on every onCreateView, so the list and its adapter survive
	 * view recreation; onDestroyView detaches it from its old parent for that reason.
	 */
	private View mView;
	private SwipeListView mSwipeListView;
	private ActionMode mActionMode;
	
	/**
	 * List ids returned by the last getListIds reply; onItemCheck uses it to decide whether an
	 * unchecked list really holds the document and needs a server-side removal.
	 */
	private Set<Integer> mDocumentInListIds;
	/**
	 * Last page the server answered without error; every row position and checked item id used in
	 * this class is an index into its docs.
	 */
	private SearchResultBean mResult;
	
	/**
	 * True between onStop and onStart; asynchronous replies that land in that window skip their
	 * dialogs instead of showing them on a stopped screen.
	 */
	private boolean mTranzient;
	/**
	 * Set after the first successful page so that recreating the view in onActivityCreated redraws
	 * from mResult rather than reloading.
	 */
	private boolean loaded;
	
	/**
	 * Offset of the last page that loaded successfully; every failed or offline load copies it
	 * back into mLimitFrom so the paging text and buttons match what is shown.
	 */
	private int mPrevLimitFrom;
	/**
	 * Zero-based offset of the page being requested; paging buttons change it before loadContent
	 * runs.
	 */
	private int mLimitFrom;
	/**
	 * Page size; 25 until initUI reads the p_page_range preference.
	 */
	private int mRange = 25;
	
	/**
	 * Position of the single row whose back view "add" was tapped, or INVALID_POSITION when the
	 * checked items of the action mode are the target.
	 */
	private int mSelectedPosition = ListView.INVALID_POSITION;

	public HierarchySubRelationDocumentsFragment() {
		super();
	}
	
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
		
		// Restored without a container the fragment has nowhere to show, so it returns no view and
		// onActivityCreated then skips its setup because mView is still null.
		if (container == null && savedInstanceState != null) {
			return null;
		}
		
		// Inflating only once keeps the existing list when the view is recreated, e.g. after
		// returning from the back stack.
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
		// initUI must come first: it wires the paging buttons and sets mRange, which loadContent
		// passes to the worker.
		initUI();
		// On view recreation after a successful load the adapter is already set on the retained
		// list, so no request is sent.
		if (!loaded) {
			loadContent();
		}
		
        // Both listeners are removed again only in onDestroy, so page size and letter changes
        // reach the fragment while it sits on the back stack.
        PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).
        		registerOnSharedPreferenceChangeListener(this);
        
    	Preferences.registerListener(this);
    	
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
    public void onStart() {
		super.onStart();
		
		// Back on screen, so replies may show their dialogs again.
		mTranzient = false;
	}

	@Override
    public void onResume() {
		super.onResume();		
		// Reattaches this fragment to a worker that may still be running, so a reply that arrives
		// after resuming is delivered here.
		if (mWorker != null) {
			mWorker.addListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWorker != null) {
			// Passes null to the worker's addListener while paused; replies are then handled by
			// whatever the worker does with no listener.
			mWorker.addListener(null);
		}
	}
	
	@Override
    public void onStop() {
		super.onStop();
		
		// Marks the window in which reply dialogs are suppressed.
		mTranzient = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The retained view would otherwise still belong to the old container, and Android refuses
		// to add a view that already has a parent when onCreateView returns it again.
		if (mView != null && mView.getParent() != null) {
			((ViewGroup)mView.getParent()).removeView(mView);
		}
	}
	
	@Override
    public void onDestroy() {   
		PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).
				unregisterOnSharedPreferenceChangeListener(this);
		
		Preferences.unregisterListener(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private void initUI() {
		
		// Multiple choice mode backs the action mode selection; items cannot take focus so taps
		// reach the swipe list's front and back views.
		mSwipeListView = (SwipeListView) mView.findViewById(R.id.lv_act_search_results_docs);
		mSwipeListView.setItemsCanFocus(false);
		mSwipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onClickFrontView(int position) {
				
				// notify observers
				DocumentBean document = (DocumentBean)mSwipeListView.getAdapter().getItem(position); 
				// Records the document as recently used before the event leaves the fragment.
				LastUsedBean.used(document); 
				onItemClickAction(document); 
			}
		});
		
		mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only a long press on a row's front view toggles selection; returning true in
				// every case keeps the long press from also counting as a click.
				if (view.getId() == R.id.incl_doc_item_front) { 					
					documentLongClickAction(position); 
				}
				
				return true;
			}
		});
		
		// The paging buttons live in the activity's layout, not in mView, so they are looked up
		// through the activity.
		ImageButton pagingPrev = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_prev);
		pagingPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps back one page; updatePaging disables this button at offset 0, so search
				// itself does no bounds check.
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
				// Jumps to offset 0.
				searchLimitCase(false);
			}
		});
		
		ImageButton pagingLast = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_last);
		pagingLast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Jumps to the start of the last page, computed in searchLimitCase from the last
				// result's count.
				searchLimitCase(true);
			}
		});
		
		// Read here rather than in onCreate because getRange needs the activity for the
		// preferences.
		mRange = getRange();
	}
	
	private void loadContent() {
		
		// Online, it shows a progress dialog and starts a new worker; offline, it rolls the offset
		// back and offers a retry.
		if (NetworkService.isOnline()) {
			
			ProgressDialogBuilder builder = new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			// Arguments must be set before the fragment is added; getArguments would be null
			// otherwise.
			int documentId = getArguments().getInt(BUNDLE_DATA_DOCUMENT_ID);
			// The worker gets the offset and range as they are now, so later changes to mRange
			// only affect the next load.
			mWorker = new HierarchySubRelationsHandler(documentId, mLimitFrom, mRange);
			mWorker.addListener(this);
			mWorker.start();
		}
		else {
            
            // unwind
            mLimitFrom = mPrevLimitFrom;
           
            // no internet
            AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
            ab.setTitle(R.string.info)
            .setMessage(R.string.error_no_internet)
            .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// The offset was already rolled back, so a retry reloads the last good page,
					// not the requested one: at offset 25, "next" sets 50, offline restores 25,
					// and "repeat" loads 25 again.
					loadContent();
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			});
            
            FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
        }
	}
	
	private void search(int direction) {
		// Moves by whole pages: offset 25 with range 25 and direction 1 gives 50; direction -1
		// gives 0.
		mLimitFrom += mRange * direction;
        
        loadContent();
	}
	
	private void searchLimitCase(boolean isLast) {
		// First page is always offset 0; the last page needs the total count from mResult.
		mLimitFrom = 0;
        if (isLast) {
            // Count 60, range 25: remainder 10, so the offset is 60 - 10 = 50 and the last page
            // shows 10 rows. Count 50: remainder 0, so the offset is 50 - 25 = 25 and the last
            // page is full.
            int reminder = mResult.getCount() % mRange;
            mLimitFrom = reminder == 0 ? mResult.getCount() - mRange : mResult.getCount() - reminder;
        }
        
        loadContent();
	}

	private void updateUI() {
		
		// A page with documents redraws the list and the paging bar; an empty or missing result
		// shows a notice whose OK tells the host there are no related documents.
		if (mResult != null && mResult.getDocs().size() > 0) {
			updateListView();
    		updatePaging();
		}
		else {
			
			// possibly tranzient
			if (!mTranzient) {
				
				// show remark dialog
				AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
	    		ab.setTitle(R.string.info)
		    		.setMessage(R.string.error_no_related_documents)
		    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// notify observers
			        		mCallback.onEventAction(
			        				new RelationEvent(HierarchySubRelationDocumentsFragment.this, RelationEventType.TYPE_NO_DOCS_IN_RELATION));
						}
					});
				
				FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}
	
	private void updateListView() {
		
		// A new adapter is built over the current docs each time, which also picks up display
		// changes such as the letter preference.
		ArrayList<DocumentBean> documents = mResult.getDocs();
		DocumentsAdapter adapter = new DocumentsAdapter(
				getSherlockActivity(), 
				documents, 
				new OnBackViewClickListener() {
					
				@Override
				public void onAddClick(int position) {
					// Makes the add flow act on this one row instead of any checked rows, then
					// closes the swiped-open row.
					mSelectedPosition = position;
					addToListAction();
					mSwipeListView.closeOpenedItems();
				}
				
				@Override
				public void onBackTitleClick(int position) {
					// The position indexes the page in mResult, the same list the adapter was
					// built from.
					String title = mResult.getDocs().get(position).getTitle();
					showTitleAction(title);
					mSwipeListView.closeOpenedItems();
				}
			}
		);
		
		mSwipeListView.setAdapter(adapter);
	}
	
	private void onItemClickAction(DocumentBean document) {		
		Bundle bundle = new Bundle();
		// The host receives the tapped document under this key inside a TYPE_DOCUMENT event.
		bundle.putSerializable("rs.paragraf.android.paragraflex.bdoc", document);
		
		// notify observers
		RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_DOCUMENT);
		event.setBundle(bundle);
		
		mCallback.onEventAction(event);
	}
	
	private void updatePaging() {
		// Builds "first-last/total" with one-based positions: offset 25, 25 docs and count 60 give
		// "26-50/60".
		StringBuffer pagingText = new StringBuffer();
		
		pagingText.append(mLimitFrom + 1);
        pagingText.append("-");
        pagingText.append(mLimitFrom + mResult.getDocs().size());
        pagingText.append("/");
        pagingText.append(mResult.getCount());
        
        TextView pagingInfo = (TextView)getSherlockActivity().findViewById(R.id.tv_paging);
        pagingInfo.setText(pagingText.toString());
        
        // With everything on one page (count <= range) the whole paging bar is hidden.
        if (mResult.getCount() > mRange) {
            
        	ImageButton navigationPrev = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_prev);
        	ImageButton navigationFirst = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_first);
        	// Previous and first are disabled on the first page and enabled otherwise; the
        	// isEnabled checks only avoid redundant setEnabled calls.
        	if (mLimitFrom <= 0) {
        		if (navigationPrev.isEnabled())
        			navigationPrev.setEnabled(false);;
        		if (navigationFirst.isEnabled())
        			navigationFirst.setEnabled(false);;
        	}
        	else {
        		if (!navigationPrev.isEnabled())
        			navigationPrev.setEnabled(true);;
        		if (!navigationFirst.isEnabled())
        			navigationFirst.setEnabled(true);;
        	}
        	
        	ImageButton navigationNext = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_next);
        	ImageButton navigationLast = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_last);
        	// Next and last are disabled once this page reaches the end: offset 50 with range 25
        	// covers up to 75, which is at least a count of 60.
        	if ((mLimitFrom + mRange) >= mResult.getCount()) {
        		if (navigationNext.isEnabled())
        			navigationNext.setEnabled(false);;
        		if (navigationLast.isEnabled())
        			navigationLast.setEnabled(false);;
        	}
        	else {
        		if (!navigationNext.isEnabled())
        			navigationNext.setEnabled(true);;
        		if (!navigationLast.isEnabled())
        			navigationLast.setEnabled(true);;
        	}
        	
        	getSherlockActivity().findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
        }
        else {
        	getSherlockActivity().findViewById(R.id.ll_paging).setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onDocsReceived(final SearchResultBean result) {
        
		// The worker calls back on its own thread; the result is posted to the UI thread, and the
		// activity is checked again there because the fragment may detach before the runnable
		// runs.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	if (getActivity() != null) HierarchySubRelationDocumentsFragment.this.onDocsReceivedAction(result);
	            }
	        });
		}
	}
	
	@Override
	public void onDocsException(RelationException e) {
		
		if (getActivity() != null) {
			// Same thread hop and double detach check as onDocsReceived.
			getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	if (getActivity() != null) HierarchySubRelationDocumentsFragment.this.onDocsExceptionAction();
	            }
	        });
		}
	}
	
	public void onDocsReceivedAction(SearchResultBean result) {
		// Closes the progress dialog that loadContent opened.
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
				DialogTag.TAG_DIALOG_PROGRESS);
		
		// Only a result with NO_ERROR replaces mResult; a null or errored result keeps the
		// previous page on screen.
		if (result != null && result.getError() == ErrorType.NO_ERROR) {
			// Commits the offset so that later failures roll back to this page.
			mPrevLimitFrom = mLimitFrom;
			mResult = result;
    		loaded = true;
    		
    		updateUI();
		}
		else {
			
			// uwind
			mLimitFrom = mPrevLimitFrom;
			
			// possibly tranzient
			if (!mTranzient) {
				
				// The OK button sends the no-documents event to the host, the same as an empty
				// result does.
				AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
	    		ab.setTitle(R.string.warning)
		    		.setMessage(R.string.error_server_unreachable)
		    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// notify observers
			        		mCallback.onEventAction(
			        				new RelationEvent(HierarchySubRelationDocumentsFragment.this, RelationEventType.TYPE_NO_DOCS_IN_RELATION));
						}
					});
				
				FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}
	
	public void onDocsExceptionAction() {
		// Handles a failed request as an errored result does, but its OK button only closes the
		// dialog and sends no event to the host.
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
				DialogTag.TAG_DIALOG_PROGRESS);
		
		// unwind
		mLimitFrom = mPrevLimitFrom;
		
		// possibly tranzient
		if (!mTranzient) {
			
			// server down
			AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
    		ab.setTitle(R.string.warning)
	    		.setMessage(R.string.error_server_unreachable)
	    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	private int getRange() {
		
		try {
			// A page size that is not a number falls back to 25; the value is stored in mRange as
			// well as returned.
			mRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("p_page_range", "25"));
		}
		catch (NumberFormatException e) {
			mRange = 25;
		}
		
		return mRange;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		
		// "letter" only changes how rows look, so the list is rebuilt. "p_page_range" re-reads
		// the page size, which applies from the next load; the current offset is kept.
		if ("letter".equals(key) && mResult != null) {
			updateListView();
		}
		else if ("p_page_range".equals(key)) {
			try { 
				// Same fallback to 25 as getRange; mLimitFrom is not realigned to the new size.
				mRange = Integer.parseInt(preferences.getString("p_page_range", "25"));
			}
			catch (NumberFormatException e) {
				mRange = 25;
			}
		}
	}
	
	private void documentLongClickAction(int position) {
		// Toggles the row, then keeps the action mode in step with the selection: the first
		// checked row starts it, and unchecking the last row finishes it.
		boolean isChecked = mSwipeListView.isItemChecked(position);
		mSwipeListView.setItemChecked(position, !isChecked);
		
		int checkedCount = getCheckedItemCount(mSwipeListView);
		if (checkedCount > 0) {
			if (mActionMode == null) {
				// Each new action mode gets a new callback, so its select-all toggle starts in the
				// "select" state.
				mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
			}
		}
		else {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	
	private void addToListAction() {
		
		// First link of the list-edit chain: it fetches the user's lists and then, from the reply,
		// the list membership of the target documents.
		if (NetworkService.isOnline()) {
    		
    		// show progress dialog
    		ProgressDialogBuilder builder = 
    				new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    		
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {
				
				@Override
				public void onMyListUpdated(MyList list) {
					// not used
				}
				
				@Override
				public void onMyListReceived(List<MyList> list) {
					// The reply can arrive after the fragment detached; without an activity there
					// is no fragment manager to close the dialog with.
					if (getSherlockActivity() == null) return;
					
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					
					// A swiped row wins; otherwise one checked row takes the single-document path
					// and several checked rows the multi-document path.
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						loadMyListIds(mResult.getDocs().get(mSelectedPosition), list);
					}
					else {
						if (getCheckedItemCount(mSwipeListView) == 1) {
							// The checked item id is cast to int and used as a position in
							// mResult's docs.
							loadMyListIds(mResult.getDocs().get((int)mSwipeListView.getCheckedItemIds()[0]), list);
						}
						else {
							ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
							long[] itemIds = mSwipeListView.getCheckedItemIds();
							for (int i = 0; i < itemIds.length; ++i) {
								documents.add(mResult.getDocs().get((int)itemIds[i]));
							}
							loadMyListIds(documents, list);
						}
					}
				}
				
				@Override
				public void onMyListError(String error) {
					if (getSherlockActivity() == null) return;
					onMyListErrorAction(error);
				}
				
				@Override
				public void onMyListDeleted() {
					// not used
				}
				
				@Override
				public void onMyListCreated(MyList list) {
					// not used
				}
				
			});
			
			// Starts the request; the listener above receives the lists or an error.
			worker.readMy(true);
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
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
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}
	
	/**
	 * Asks the server which lists hold one document, then shows the bookmark dialog with those
	 * lists ticked.
	 */
	private void loadMyListIds(final DocumentBean document, final List<MyList> mylists) {
		
		if (NetworkService.isOnline()) {
    		
    		// show progress dialog
    		ProgressDialogBuilder builder = 
    				new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    		
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				
				@Override
				public void onDocumentUpdated() {
					// n/a
				}
				
				@Override
				public void onDocumentError(String error) {
					// Shows the server's own error text, unless the fragment is stopped.
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					
					// possibly tranzient
					if (!mTranzient) {
					
						// inform of error
				
						AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
						ab.setTitle(R.string.warning)
				    		.setMessage(error)
				    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
						
						FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// n/a
				}
				
				@Override
				public void onGetListIds(Set<Integer> ids) {
					
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					// Kept for onItemCheck, which only removes a document from a list found in
					// this set.
					mDocumentInListIds = ids;
					
					// The document claims to be in a list but the server reports none, so the
					// local flag is cleared; XOR clears the bit here because the test just proved
					// it set.
					if (mDocumentInListIds.isEmpty() && (document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
			        	
						// remove style
			    		document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
			        	
			    		// persist style
			        	DocumentDao model = new DocumentDao(getActivity());
			     		// The style is written to the local database so the row keeps its look
			     		// after the list is rebuilt.
			     		model.open();
			     		model.updateDocument(document.getId(), Key.STYLE, document.getStyle());
			     		model.close();
			     		
			     		((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
			        }
		    		
					// Shown after the local style fix so the adapter reflects it behind the
					// dialog.
					showBookmarkDialog(mylists, mDocumentInListIds);
				}
			});
			
			worker.getListIds(document.getId());
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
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
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}
	
	/**
	 * Multi-document version: it asks for the lists holding any of the given documents and only
	 * refreshes the rows, without touching their styles.
	 */
	private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> mylists) {
		
		if (NetworkService.isOnline()) {
    		
    		// show progress dialog
    		ProgressDialogBuilder builder = 
    				new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    		
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				
				@Override
				public void onDocumentUpdated() {
					// n/a
				}
				
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					
					// possibly tranzient
					if (!mTranzient) {
					
						// inform of error
				
						AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
						ab.setTitle(R.string.warning)
				    		.setMessage(error)
				    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
						
						FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// n/a
				}
				
				@Override
				public void onGetListIds(Set<Integer> ids) {
					
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					// Stored for onItemCheck, which checks membership against it before removing.
					mDocumentInListIds = ids;
					
					((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
					
					showBookmarkDialog(mylists, mDocumentInListIds);
				}
			});
			
			// The request takes document ids, so they are collected from the beans.
			List<Integer> dids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				dids.add(document.getId());
			}
			worker.getListIds(dids);
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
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
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}
	
	/**
	 * Turns list ids into indexes of the dialog's options: options with ids 7, 9 and 12 and a
	 * document in 9 and 12 give preselected indexes 1 and 2; ids with no matching option are
	 * skipped.
	 */
	private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {
		
		// preselections
		Set<Integer> marked = new HashSet<Integer>();
		for (Integer id : myListIds) {
			for (int i = 0; i < list.size(); ++i) {
				if (list.get(i).getId().equals(id)) {
					marked.add(i);
					break;
				}
			}
		}
				
		String message;
		// Picks the singular title for a swiped row or a single checked row, and the plural title
		// otherwise.
		if (mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount(mSwipeListView) == 1) {
			message = getString(R.string.move_document_title);
		}
		else {
			message = getString(R.string.move_documents_title);
		}
		
		BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance(message, list, marked);
		// The target fragment lets the dialog report back through this class's
		// BookmarkDialogListener methods.
		dialog.setTargetFragment(this, 0);
		// Not shown while stopped; the dialog then simply never appears for this request.
		if (!mTranzient) {
			dialog.show(getSherlockActivity().getSupportFragmentManager(), "BookmarkDialogListener");
		}
	}
	
	/**
	 * Each tap in the bookmark dialog does one add or one removal, then closes the dialog; the
	 * success callbacks of those requests restart addToListAction so the dialog reopens with fresh
	 * ticks.
	 */
	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment fragment,
			List<MyList> options, int which, boolean isChecked) {
		
		Integer listId = options.get(which).getId();
		// A newly ticked list is added to the target documents without reopening the dialog
		// through addList.
		if (isChecked) {
			List<Integer> listIds = new ArrayList<Integer>(); 
			listIds.add(listId);
			addToList(listIds, false);
		}
		else {
			MyList checkedlist = options.get(which);
			// An unticked list is removed only if the last membership reply holds it; otherwise
			// the dialog just closes.
			if (mDocumentInListIds.contains(checkedlist.getId())) {
				// The tick is put back until the server confirms the removal.
				fragment.setItemChecked(which, true);
				
				if (mSelectedPosition != ListView.INVALID_POSITION) {
					removeDocument(mResult.getDocs().get(mSelectedPosition).getId(), checkedlist.getId());
				}
				else {
					if (getCheckedItemCount(mSwipeListView) == 1) {
						long[] itemId = mSwipeListView.getCheckedItemIds();
						// One checked row: the id is cast to int and used as a position in
						// mResult's docs, as in addToListAction.
						removeDocument(mResult.getDocs().get((int)itemId[0]).getId(), checkedlist.getId());
					}
					else {
						ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; ++i) {
							documents.add(mResult.getDocs().get((int)itemIds[i]));
						}
						removeDocuments(documents, checkedlist.getId());
					}
				}
			}
		}
		
		// Dismissed for every tap, including an untick that sent no request.
		fragment.dismiss();
	}
	
	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog,
			List<MyList> options, Integer[] checked) {
		// n/a 
	}

	@Override
	public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
		// Opens the editor for a new list name; creating the list also adds the target documents
		// to it.
		addListAction();
	}
	
	@Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
		// nothing
	}
	
	/**
	 * Asks for a new list name; the title text includes the maximum length.
	 */
	private void addListAction() {
		
		Bundle bundle = new Bundle();
        bundle.putString("title", 
        		getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
        bundle.putString("confirm", getResources().getString(R.string.add_list));
        
        EditBoxDialogFragment dialog = new EditBoxDialogFragment();
        dialog.setArguments(bundle);
        dialog.setListener(new OnEditListener() {
			
			@Override
			public void onEdit(SherlockDialogFragment fragment, String text) {
				// Length must lie between MIN_TITLE_LENGTH and MAX_TITLE_LENGTH; a name outside
				// that range gets a toast and the editor stays open.
				if (text.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText(getSherlockActivity().getApplicationContext(), 
							getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH), 
							Toast.LENGTH_LONG).show();
				}
				else if (text.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText(getSherlockActivity().getApplicationContext(), 
							getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH), 
							Toast.LENGTH_LONG).show();
				}
				else {
					
					String title = text;
					
					// current lists
					for (MyList mylist : MyListHandler.getCached()) {
						if (mylist.getTitle().equalsIgnoreCase(title)) {
							Toast.makeText(getSherlockActivity().getApplicationContext(), 
									getString(R.string.info_same_list_title, title), 
									Toast.LENGTH_LONG).show();
							
							// Returning before the dismiss below keeps the editor open so the name
							// can be changed.
							return;
						}
					}
					
					// add
					addList(title);
					
					// dismiss edit dialog
					fragment.dismiss();
				}
			}
		});
        
        dialog.show(getSherlockActivity().getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}
	
	/**
	 * Creates a list on the server; on success the target documents are added to the new list, and
	 * the add's success reopens the bookmark dialog.
	 */
	private void addList(final String title) {
		
		if (NetworkService.isOnline()) {
    		
    		// show progress dialog
    		ProgressDialogBuilder builder = 
    				new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    		
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {
				
				@Override
				public void onMyListUpdated(MyList list) {
					// not used
				}
				
				@Override
				public void onMyListReceived(List<MyList> list) {
					// not used
				} 
				
				@Override
				public void onMyListError(String error) {
					// onMyListErrorAction closes the progress dialog that was opened above.
					onMyListErrorAction(error);
				}
				
				@Override
				public void onMyListDeleted() {
					// not used
				}
				
				@Override
				public void onMyListCreated(MyList list) {
					
					List<Integer> lids = new ArrayList<Integer>(); 
					lids.add(list.getId());
					
					// The new list's id goes through the same add path as ticking an existing
					// list.
					addToList(lids, true);
				}
				
			});
			
			worker.create(title);
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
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
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
				DialogTag.TAG_DIALOG_PROGRESS);
		
		// possibly tranzient
		if (!mTranzient) {
		
			// inform of error
				
			AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.warning)
	    		.setMessage(error)
	    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Adds the target documents to the given lists. No progress dialog is shown here; the success
	 * path restarts addToListAction, which shows one.
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		
		if (NetworkService.isOnline()) {
    		
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					
					// The documents are collected again from the current selection when the reply
					// comes, so they match the ids sent below only while the selection is
					// unchanged.
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
					
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						documents.add(mResult.getDocs().get(mSelectedPosition));
					}
					else {
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; ++i) {
							documents.add(mResult.getDocs().get((int)itemIds[i]));
						}
					}
					
					// OR sets the in-list flag whether or not it was already set, and each
					// document's new style is saved to the local database.
					for (DocumentBean document : documents) {
						 
						// add style
				    	document.setStyle(document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle());
				        
				    	// persist style
				     	DocumentDao model = new DocumentDao(getActivity());
				     	model.open();
				     	model.updateDocument(document.getId(), Key.STYLE, document.getStyle());
				     	model.close();
					}

					((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
					
					// Restarts the chain so the bookmark dialog reopens with the new membership.
					addToListAction();
				}
				
				@Override
				public void onDocumentError(String error) {
					
					// Drops the single-row target after a failed add, so a later action mode add
					// uses the checked rows.
					mSelectedPosition = ListView.INVALID_POSITION;
					
					// possibly tranzient
					if (!mTranzient) {
				
						// inform of error
				
						AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
						ab.setTitle(R.string.warning)
							.setMessage(error)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			
						FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// n/a
				}

				@Override
				public void onGetListIds(Set<Integer> ids) {
					// n/a
				}
			});
			
			// Ids come from the swiped row when there is one, otherwise from every checked item id
			// used as a position in mResult's docs.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			if (mSelectedPosition != ListView.INVALID_POSITION) {
				ids.add(mResult.getDocs().get(mSelectedPosition).getId());
			}
			else {
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i = 0; i < itemIds.length; ++i) {
					ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
				}
			}
			
			worker.update(ids, lids);
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
			.setMessage(R.string.error_no_internet)
			.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// isShowBookmark is passed through unchanged on retry.
					addToList(lids, isShowBookmark);
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}
	
	/**
	 * Removes one document from one list; a success restarts addToListAction to refresh the
	 * bookmark dialog.
	 */
	private void removeDocument(final int documentId, final int listId) {
		
		if (NetworkService.isOnline()) {
			
			// show progress dialog
			ProgressDialogBuilder builder = 
    				new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			
			
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				
				@Override
				public void onGetListIds(Set<Integer> ids) {
					// n/a
				}
				
				@Override
				public void onDocumentUpdated() {
					// n/a
				}
				
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					
					// possibly tranzient
					if (!mTranzient) {
				
						// inform of error
				
						AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
						// Shows a generic server-unreachable message rather than the error text
						// from the reply.
						ab.setTitle(R.string.warning)
							.setMessage(R.string.error_server_unreachable)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			
						FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					// The reopened chain closes the progress dialog opened above when its list
					// reply arrives.
					addToListAction();
				}
			});
			
			worker.delete(documentId, listId);
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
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
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}
	
	/**
	 * Removes several documents from one list in a single request; success and failure are handled
	 * as in removeDocument.
	 */
	private void removeDocuments(final List<DocumentBean> documents, final int listId) {
		
		if (NetworkService.isOnline()) {
    		
    		// show progress dialog
    		ProgressDialogBuilder builder = 
    				new ProgressDialogBuilder(R.string.info, R.string.loading);
			builder.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    		
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentListener() {
				
				@Override
				public void onGetListIds(Set<Integer> ids) {
					// n/a
				}
				
				@Override
				public void onDocumentUpdated() {
					// n/a
				}
				
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
							DialogTag.TAG_DIALOG_PROGRESS);
					
					// possibly tranzient
					if (!mTranzient) {
				
						// inform of error
				
						AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
						ab.setTitle(R.string.warning)
							.setMessage(R.string.error_server_unreachable)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			
						FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
					}
				}
				
				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
			});
			
			// The request takes document ids, so they are collected from the beans.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				ids.add(document.getId());
			}
			
			worker.delete(ids, listId);
    	}
    	else {
    		
    		// no internet
    		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
			ab.setTitle(R.string.info)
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
					// nothing
				}
			});
			
			FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
    	}
	}

	/**
	 * Shows a document's full title, for titles the row cannot show whole.
	 */
	private void showTitleAction(String title) {
		
		AlertDialogBuilder ab = new AlertDialogBuilder(getSherlockActivity());
		ab.setTitle(R.string.full_title)
    		.setMessage(title)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			});
	
		FragmentDialogManager.showAlertDialog(ab, DialogTag.TAG_DIALOG_ALERT);
	}
	
	/**
	 * Checks or unchecks every row. Unchecking also ends the action mode, whose
	 * onDestroyActionMode clears the choices; this is only reached from the action mode, so
	 * mActionMode is set there.
	 */
	private void selectAllAction(boolean value) {
		
		for (int i = 0; i < mSwipeListView.getCount(); ++i) {
			mSwipeListView.setItemChecked(i, value);
		}

		if (value == false) {
			mActionMode.finish();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getCheckedItemCount(ListView list) {
		// getCheckedItemCount exists from Honeycomb on; older systems count the checked item ids
		// instead.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				list.getCheckedItemCount() : list.getCheckedItemIds().length;
	}
	
	/**
	 * Contextual bar shown while rows are checked; it offers adding the checked documents to lists
	 * and toggling select-all.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		
		/**
		 * Alternates between select-all and deselect-all on each press, starting from select-all
		 * for each new action mode.
		 */
		private boolean mToggle;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.document_list_ctx, menu);
			
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.i_menu_add:
					// Clears any swiped-row target so the add flow acts on the checked rows.
					mSelectedPosition = ListView.INVALID_POSITION;
					addToListAction();
					break;
				
				case R.id.i_menu_all:
					mToggle = !mToggle;
					// The second press unchecks everything and so finishes the action mode.
					selectAllAction(mToggle);
					break;
				
				default:
       				break;
			}
			
			// Returns false in every case, including the two handled items.
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared so the next long press starts a new action mode; clearing the choices and
			// notifying the adapter removes the checked look from every row.
			mActionMode = null;
			mSwipeListView.clearChoices();
			((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
		}
	};
}
