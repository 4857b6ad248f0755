/*
 * Loads, one page at a time, the documents related to the document whose id and type arrive in the
 * fragment arguments, shows them in a swipe list with paging buttons, and lets the user put the
 * shown documents into personal lists or take them out. loadContent starts an
 * ActNodeDocsRelationsHandler worker, whose callbacks move to the UI thread; onDocsReceivedAction
 * then either keeps the requested offset and result or rolls the offset back to the last page that
 * loaded. The list flow runs addToListAction (read the user's lists), then loadMyListIds (which
 * lists hold the targets), then showBookmarkDialog, then onItemCheck, then addToList or
 * removeDocument(s). Each success in that flow calls addToListAction again, so the dialog reopens
 * with fresh membership. Which documents are targeted depends on shared state: the swiped row in
 * mSelectedPosition wins over the rows checked in the list. mTranzient suppresses alert dialogs
 * between onStop and onStart.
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
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.ui.utils.ActNodeDocsRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Shows the paged list of documents related to a document and lets the user
 * add them to or remove them from personal lists.
 */
public class ActNodeDocsRelationsFragment
	extends DocumentRelationsFragment
	implements 
		ActNodeDocsRelationsHandler.OnDocsReceivedListener,
		SharedPreferences.OnSharedPreferenceChangeListener, BookmarkDocumentDialogFragment.BookmarkDialogListener {
	
	/**
	 * Argument keys that loadContent reads with Bundle.getInt, which gives 0 when a key is absent.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
	public static final String BUNDLE_DATA_DOCUMENT_TYPE = "rs.paragraf.android.paragraflex.bdoctype";

	/**
	 * Inflated once and reused across onCreateView calls, so the list and its adapter survive a
	 * view rebuild.
	 */
	private View mView;
	/**
	 * Last page the server returned without error; null until the first successful load.
	 */
	private SearchResultBean mResult;
	
	/**
	 * Zero-based offset of the first document of the page being requested. It is changed before
	 * each load and reset to mPrevLimitFrom when the load fails or the device is offline.
	 */
	private int mLimitFrom;
	/**
	 * Offset of the last page that loaded successfully; the rollback target for mLimitFrom.
	 */
	private int mPrevLimitFrom;
	/**
	 * Page size. It defaults to 25 and is replaced by the "p_page_range" preference in initUI and
	 * onSharedPreferenceChanged.
	 */
	private int mRange = 25;
	/**
	 * INVALID_POSITION means no row was chosen through its swipe "add" button. Otherwise it is
	 * that row's position in the current page.
	 */
	private int mSelectedPosition = ListView.INVALID_POSITION;

	// Indicates not to show any dialog 
	private boolean mTranzient;	
	/**
	 * Non-null while the contextual action mode started by a long click is open.
	 * ActionModeCallback.onDestroyActionMode sets it back to null.
	 */
	private ActionMode mActionMode;

	/**
	 * Ids of the lists that hold the targeted document(s), as last returned by getListIds.
	 * onItemCheck removes documents only from a list found in this set.
	 */
	private Set<Integer> mDocumentInListIds;
	private SwipeListView mSwipeListView;
	/**
	 * Replaced by a new worker on every loadContent call, so only the latest page request is
	 * attached and detached in onResume and onPause.
	 */
	protected ActNodeDocsRelationsHandler mWorker;
	/**
	 * Set only after a page arrives without error. It keeps onActivityCreated from fetching again
	 * when the retained view is rebuilt.
	 */
	private boolean loaded;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) {

        // When restored with nowhere to attach, no view is made; onActivityCreated then sees mView
        // as null and does nothing more.
        if (container == null && savedInstanceState != null) {
            return null;
        }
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
    	// Listeners are wired on every call, but content is fetched only until the first
    	// successful page.
    	initUI();
		if(!loaded) {
			loadContent();
		}
		// Both preference registrations are undone in onDestroy, not in onDestroyView, so they
		// outlive a destroyed view.
		PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).
    		registerOnSharedPreferenceChangeListener(this);
		Preferences.registerListener(this);
		super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Alert dialogs are allowed only while the fragment is started.
		mTranzient = false;
	}

    @Override
    public void onResume() {
    	super.onResume();
    	if(mWorker != null) {
            mWorker.addListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Stops this fragment being the worker's listener on pause. onResume makes it the
    	// listener again.
    	if(mWorker != null) {
            mWorker.addListener(null);
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		// Async callbacks that arrive after this point skip their alert dialogs.
		mTranzient = true;
	}
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view can have only one parent, so the retained view is detached here to let the next
        // onCreateView hand it to a new container.
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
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
    public void onDetach() {
        super.onDetach();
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
	
	/**
     * Init UI components
     */
	private void initUI() {
		// Multiple choice lets long clicks check several rows. The checked item ids are later used
		// directly as indices into mResult's document list.
		mSwipeListView = (SwipeListView) mView.findViewById(R.id.lv_act_search_results_docs);
		mSwipeListView.setItemsCanFocus(false);
		mSwipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
            	// A tapped row is recorded as last used before the host is told to open it.
            	DocumentBean document = (DocumentBean)mSwipeListView.getAdapter().getItem(position);
            	
            	// Store as Last Used
            	LastUsedBean.used(document);
            	
            	onItemClickAction(document);
            }
        });
        // Only long clicks on the front view toggle a check. Returning true consumes every long
        // click, so no normal click follows.
        mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, 
            		int position, long id) {
                if (v.getId() == R.id.incl_doc_item_front) {
                	documentLongClickAction(position);
                }
                return true;
            }
        });

		// Setup Paging
		ImageButton ibButton = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_prev);
		// The paging buttons belong to the activity layout, not mView, so they are looked up
		// through the activity. Prev and next move the offset by one page.
		ibButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// previous
            	search(-1);
            }});
		
		ibButton = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_next);
		ibButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// next
            	search(1);
            }});

		// First and last jump to offset 0 or to the start of the final page; see searchLimitCase.
		ibButton = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_first);
		ibButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	// go to First
            	searchLimitCase(false);
			}		
		});

		ibButton = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_last);
		ibButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	// go to Last
            	searchLimitCase(true);
			}		
		});
		
		// The page size is read again each time the UI is set up.
		mRange = getRange();
	}

	/**
     * Loads the current page of related documents
     */
	private void loadContent() {
		// Online, it shows a progress dialog and starts a worker for the current offset and range.
		// Offline, it rolls the offset back and offers a retry.
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, 
				R.string.loading).showDialog(getSherlockActivity().getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			// A missing argument reads as 0 here.
			int documentId = this.getArguments().getInt(ActNodeDocsRelationsFragment.BUNDLE_DATA_DOCUMENT_ID);
			int documenType = this.getArguments().getInt(ActNodeDocsRelationsFragment.BUNDLE_DATA_DOCUMENT_TYPE);
			mWorker = new ActNodeDocsRelationsHandler(documentId, documenType, mLimitFrom, mRange);
			mWorker.addListener(this);
			mWorker.start();
		} else {
			// The page move is undone. For example, with the last good offset 25, pressing next
			// sets 50; going offline puts it back to 25.
			mLimitFrom = mPrevLimitFrom;
			
			FragmentDialogManager.AlertDialogBuilder builder = 
				new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The retry runs with the restored offset, so it reloads the last good
						// page, not the page that was asked for.
						loadContent();
					}
					})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	private void search(int direction) {
		// direction is -1 or 1. For example, offset 50 with range 25 and -1 gives 25. Staying in
		// range depends on updatePaging disabling the buttons at either end.
		mLimitFrom += (mRange * direction);
		loadContent();
	}
	
	private void searchLimitCase(boolean isLast) {
		mLimitFrom = 0;
		if(isLast) {
			// Start of the last page. With count 60 and range 25 the remainder is 10, so the
			// offset is 50 and rows 51-60 show. With count 75 the remainder is 0, so the offset is
			// 75 - 25 = 50.
			int reminder = mResult.getCount() % mRange;
			mLimitFrom = (reminder == 0)?(mResult.getCount() - mRange):(mResult.getCount() - reminder);
		}
		loadContent();
	}
	
	/**
     * Shows the received documents and paging, or a warning when there are none
     */
	private void updateUI() {
		// An empty or missing result leaves the list and paging as they were and only warns,
		// unless the fragment is stopped.
		if(mResult != null && mResult.getDocs().size() > 0) {
			updateListView();
			updatePaging();
		} else {
			if(!mTranzient) {
				FragmentDialogManager.AlertDialogBuilder builder 
					= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
				builder.setTitle(R.string.warning)
					.setMessage(R.string.error_no_related_documents)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
				FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}

	private void updateListView() {
		ArrayList<DocumentBean> documents = mResult.getDocs();
		// A new adapter is built for each page. Its back-view buttons act on the row at the given
		// position in the current page.
		DocumentsAdapter adapter = new DocumentsAdapter(getSherlockActivity(), 
				documents, new DocumentsAdapter.OnBackViewClickListener() {
			@Override
			public void onAddClick(int position) {
				
				// The swiped row becomes the only target of the list flow, taking priority over
				// any checked rows.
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
	
	private void onItemClickAction(DocumentBean document) {
		// The chosen document goes to the host through mCallback as a TYPE_DOCUMENT event, with
		// the bean serialized in the bundle.
		Bundle bundle = new Bundle();
		bundle.putSerializable("rs.paragraf.android.paragraflex.bdoc", document);
		RelationEvent relationEvent = new RelationEvent(this, RelationEventType.TYPE_DOCUMENT);
		relationEvent.setBundle(bundle);
		mCallback.onEventAction(relationEvent);
	}
	
	private void updatePaging() {
		// Builds a 1-based range over the total. For example, offset 25 with 25 documents and
		// count 60 gives "26-50/60".
		StringBuffer pagingText = new StringBuffer();
		pagingText.append(mLimitFrom + 1);
		pagingText.append("-");
		pagingText.append(mLimitFrom + mResult.getDocs().size());
		pagingText.append("/");
		pagingText.append(mResult.getCount());

		TextView tvText = (TextView)getSherlockActivity().findViewById(R.id.tv_paging);
		tvText.setText(pagingText.toString());
		
		// Paging controls appear only when the total is larger than one page. isEnabled is checked
		// first so setEnabled runs only when the state actually changes.
		if (mResult.getCount() > mRange) {
			ImageButton navigationPrev = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_prev);
			ImageButton navigationFirst = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_first);
			
			// At the first page, Prev and First are disabled.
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
			
			ImageButton navigationNext = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_next);
			ImageButton navigationLast = (ImageButton)getSherlockActivity().findViewById(R.id.ib_paging_last);
			
			// Next and Last are disabled once this page reaches the end. For example, 50 + 25 >=
			// 60 on the last page of 60.
			if (mLimitFrom + mRange >= mResult.getCount()) {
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
	
/*
 * ------------------------------------------------------------------------
 *   Override Handler Methods
 * ------------------------------------------------------------------------
 */  

	@Override
	public void onDocsReceived(final SearchResultBean result) {
		// The worker may call back off the UI thread, so the work is posted there. The activity is
		// checked again inside run because the fragment can detach before the runnable executes.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {	
				public void run() {
					if (getActivity() != null) onDocsReceivedAction(result);
				}
			});
		} 
	}
	
	@Override
	public void onDocsException(RelationException e) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {	
				public void run() {
					if (getActivity() != null) onDocsExceptionAction();
				}
			});
		}
	}

	/**
	 * Closes the progress dialog. On success it commits the offset and result. On a null or failed
	 * result it restores the last good offset and warns.
	 */
	public void onDocsReceivedAction(SearchResultBean result) {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
			FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		
		if (result != null && result.getError() == ErrorType.NO_ERROR) {
			// The offset is accepted as the new rollback point only after the server answers
			// without error.
			mPrevLimitFrom = mLimitFrom;
			mResult = result;
			loaded = true;
			updateUI();
		} else {
			mLimitFrom = mPrevLimitFrom;
			if (!mTranzient) {
				FragmentDialogManager.AlertDialogBuilder builder 
					= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
				builder.setTitle(R.string.warning)
					.setMessage(R.string.error_no_results)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
				FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}
	
	/**
	 * Same rollback as a failed result, with a server-unreachable message instead.
	 */
	public void onDocsExceptionAction() {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), 
			FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		
		mLimitFrom = mPrevLimitFrom;
		
		if(!mTranzient) {
			FragmentDialogManager.AlertDialogBuilder builder 
				= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.warning)
				.setMessage(R.string.error_server_unreachable)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * The preference holds a string. A non-numeric value falls back to 25. The method also stores
	 * the value in mRange as well as returning it.
	 */
	private int getRange() {
		try {
			mRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getString("p_page_range", "25"));
		}
		catch (NumberFormatException nfe) {
			mRange = 25;
		}
		return mRange;			
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// A change to "letter" rebuilds the adapter so rows are redrawn. "p_page_range" re-reads
    	// the page size, which takes effect on the next load without moving the current offset.
    	if ("letter".equals(key) && mResult != null) {
        	// Size changed
        	updateListView();
    	} else if ("p_page_range".equals(key)) {
			// Parsed the same way as in getRange.
			try {
				mRange = Integer.parseInt(sharedPreferences.getString("p_page_range", "25"));
			}
			catch (NumberFormatException nfe) {
				mRange = 25;
			}
    	}
	}

	/*
	 * ------------------------------------------------------------------------
	 *         Long Click on Document information box
	 * ------------------------------------------------------------------------
	 */
	private void documentLongClickAction(int position) {
		// Toggles the row's check. The first checked row opens the action mode, and unchecking the
		// last one finishes it; onDestroyActionMode then clears the reference.
		boolean isChecked = mSwipeListView.isItemChecked(position);
		mSwipeListView.setItemChecked(position, !isChecked);
		int checkedCount = getCheckedItemCount(mSwipeListView);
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
	
	/*
	 * ------------------------------------------------------------------------
	 *         Add document to List
	 * ------------------------------------------------------------------------
	 */
	private void addToListAction() {
		// Step one of the list flow reads the user's lists. Once they arrive, the targets are
		// chosen and the lists holding them are fetched. The progress dialog opened here is closed
		// on receipt, and loadMyListIds opens another.
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading).showDialog(
					getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListHandler.MyListListener() {

				@Override
				public void onMyListUpdated(MyList mylist) { /* Empty */ }

				@Override
				public void onMyListError(String error) {
					// Stops here if the fragment has detached while the request ran.
					if (getSherlockActivity() == null) return;
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListReceived(List<MyList> result) {
					if (getSherlockActivity() == null) return;
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					// The swiped row wins. A single checked row uses the one-document path, which
					// can also correct its list flag. Two or more checked rows use the
					// multi-document path.
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						loadMyListIds(mResult.getDocs().get(mSelectedPosition), result);
					} else if (getCheckedItemCount(mSwipeListView) == 1) {
						loadMyListIds(mResult.getDocs()
								.get((int)mSwipeListView.getCheckedItemIds()[0]), result);
					} else {
						ArrayList<DocumentBean> documents 
							= new ArrayList<DocumentBean>();
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							documents.add(mResult.getDocs().get((int)itemIds[i]));
						}
						loadMyListIds(documents, result);
					}
				}

				@Override
				public void onMyListCreated(MyList mylist) { /* Empty */ }

				@Override
				public void onMyListDeleted() { /* Empty */ }
			});
			worker.readMy(true);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addToListAction();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Fetches the ids of the lists that contain one document, stores them, and shows the bookmark
	 * dialog. If no list holds the document but its style still carries the in-list flag, the flag
	 * is cleared locally and in the database first.
	 */
	private void loadMyListIds(final DocumentBean document,
			final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading).showDialog(
					getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() { /* Empty */ }

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
								getSherlockActivity());
						builder.setTitle(R.string.warning)
								.setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// do nothing
											}
										});
						FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() { /* Empty */ }
				
				@Override
				public void onGetListIds(Set<Integer> ListIds) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = ListIds;
					if (mDocumentInListIds.isEmpty() 
							&& (document.getStyle() & DocumentStyle.STYLE_IN_MYLIST
									.getStyle()) > 0) {
						// XOR clears the flag only because the check above proves the bit is set.
						// For example, with flag 4, style 6 becomes 2.
						document.setStyle(document.getStyle()
								^ DocumentStyle.STYLE_IN_MYLIST.getStyle());
						// The DAO is opened and closed around this single update.
						DocumentDao model = new DocumentDao(getActivity());
						model.open();
						model.updateDocument(document.getId(),
								DocumentDao.Key.STYLE, document.getStyle());
						model.close();
						((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					}
					showBookmarkDialog(mylists, mDocumentInListIds);
				}
			});
			// The callbacks above run only after this request answers; until then only the
			// progress dialog shows.
			worker.getListIds(document.getId());
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadMyListIds(document, mylists);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Multi-document version. It sends every target id in one request and stores whatever set the
	 * handler returns. It does not correct any document's list flag.
	 */
	private void loadMyListIds(final List<DocumentBean> documents,
			final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading).showDialog(
					getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() { /* Empty */ }

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
								getSherlockActivity());
						builder.setTitle(R.string.warning)
								.setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// do nothing
											}
										});
						FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() { /* Empty */ }
				
				@Override
				public void onGetListIds(Set<Integer> ListIds) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = ListIds;
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					showBookmarkDialog(mylists, mDocumentInListIds);
				}
			});
			List<Integer> dids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				dids.add(document.getId());
			}
			// Ids are collected in the order the documents were given.
			worker.getListIds(dids);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadMyListIds(documents, mylists);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * The dialog marks lists by position, so list ids are turned into indices of the list. For
	 * example, lists with ids [7, 9, 12] and myListIds {9, 12} give marked {1, 2}. Ids with no
	 * matching list are skipped.
	 */
	private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {
		Set<Integer> marked = new HashSet<Integer>(); 
		for(Integer id : myListIds) {
			for(int i = 0; i < list.size(); i++) {
				if(list.get(i).getId().equals(id)) {
					marked.add(i);
					break;
				}
			}
		}
		String message;
		// The singular title is used when exactly one document is targeted, whether by swipe or by
		// a single check.
		if(mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount(mSwipeListView) == 1) {
			message = getString(R.string.move_document_title);
		} else {
			message = getString(R.string.move_documents_title);
		}
		BookmarkDocumentDialogFragment dialog = 
			BookmarkDocumentDialogFragment.newInstance(message, list, marked);
        // Setting the target fragment routes the dialog's callbacks back to this fragment's
        // listener methods.
        dialog.setTargetFragment(this, 0);
        if (!mTranzient) {
        	dialog.show(getSherlockActivity().getSupportFragmentManager(), "BookmarkDialogListener");
        }
	}

	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment fragment, List<MyList> options, 
			int which, boolean isChecked) {
		// Checking a list adds the targets to it. Unchecking removes them only if the list is in
		// mDocumentInListIds; otherwise nothing is sent. The dialog is dismissed in every case,
		// and a successful add or remove reopens it through addToListAction.
		Integer listId = options.get(which).getId();
		if(isChecked) {
			List<Integer> listIds = new ArrayList<Integer>();
			listIds.add(listId);
			addToList(listIds, false);
		} else {
			MyList checkedlist = options.get(which);
			if(mDocumentInListIds.contains(checkedlist.getId())) {
				// The item is checked again in the dialog before removal is requested.
				fragment.setItemChecked(which, true);
				if (mSelectedPosition != ListView.INVALID_POSITION) {
					// The targets are chosen with the same priority as in addToListAction: the
					// swiped row, then a single checked row, then all checked rows.
					removeDocument(mResult.getDocs().get(mSelectedPosition).getId(), checkedlist.getId());
				} else if (getCheckedItemCount(mSwipeListView) == 1) {
					long[] itemId = mSwipeListView.getCheckedItemIds();
					removeDocument(mResult.getDocs().get((int)itemId[0]).getId(), checkedlist.getId());
				} else {
					ArrayList<DocumentBean> documents 
						= new ArrayList<DocumentBean>();
					long[] itemIds = mSwipeListView.getCheckedItemIds();
					for (int i = 0; i < itemIds.length; i++) {
						documents.add(mResult.getDocs().get((int)itemIds[i]));
					}
					removeDocuments(documents, checkedlist.getId());
				}
			}
		}
		fragment.dismiss();
	}
	
	@Override
    public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options, 
    		Integer[] checked) {
		// do nothing
    }

    @Override
    public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
    	// The new-list button asks for a title; a created list then gets the current targets
    	// added.
    	addListAction();
    }
    
    @Override
    public void onCancel(BookmarkDocumentDialogFragment dialog) {
    	// do nothing
    }
    
    /**
     * Opens a title editor that checks the length range and rejects a title already used. On any
     * rejection a toast shows and the editor stays open, because it returns before dismiss.
     */
    private void addListAction() {
		Bundle bundle = new Bundle();
		bundle.putString("title",
				getResources().getString(R.string.enter_list_name,
						MyListActivity.MAX_TITLE_LENGTH));
		bundle.putString("confirm",
				getResources().getString(R.string.add_list));
		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
			public void onEdit(SherlockDialogFragment dialog, String result) {
				if (result.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText(
							getSherlockActivity().getApplicationContext(),
							getString(R.string.info_title_length_over,
									MyListActivity.MAX_TITLE_LENGTH),
							Toast.LENGTH_LONG).show();
					return;
				} else if (result.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText(
							getSherlockActivity().getApplicationContext(),
							getString(R.string.info_title_length_under,
									MyListActivity.MIN_TITLE_LENGTH),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Duplicate titles are compared case-insensitively against the cached lists, so
				// "Taxes" is refused when "taxes" exists.
				for (MyList list : MyListHandler.getCached()) {
					if (list.getTitle().equalsIgnoreCase(result)) {
						Toast.makeText(
								getSherlockActivity().getApplicationContext(),
								getString(R.string.info_same_list_title, result),
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				addList(result);
				dialog.dismiss();
			}
		});
		dialog.show(getSherlockActivity().getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}

	/**
	 * Creates the list on the server and, once it exists, adds the current targets to it through
	 * addToList.
	 */
	private void addList(final String title) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading).showDialog(
					getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListHandler.MyListListener() {

				@Override
				public void onMyListUpdated(MyList mylist) { /* Empty */ }

				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListReceived(List<MyList> result) {}

				@Override
				public void onMyListCreated(MyList list) {
					List<Integer> lids = new ArrayList<Integer>();
					lids.add(list.getId());
					addToList(lids, true);
				}

				@Override
				public void onMyListDeleted() { /* Empty */ }
			});
			worker.create(title);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addList(title);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		FragmentDialogManager.closeDialog(
				getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		if (!mTranzient) {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.warning)
					.setMessage(error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// do nothing
								}
							});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Adds the targets (the swiped row, or every checked row) to the given lists. On success each
	 * target's in-list flag is set locally and in the database, the rows are redrawn, and
	 * addToListAction reopens the dialog. No progress dialog is shown here.
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		if (NetworkService.isOnline()) {
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						documents.add(mResult.getDocs().get(mSelectedPosition));
					} else {
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							documents.add(mResult.getDocs().get((int)itemIds[i]));
						}
					}
					for (DocumentBean document : documents) {
						// OR sets the flag whatever its previous state, so repeating it changes
						// nothing.
						document.setStyle(document.getStyle()
								| DocumentStyle.STYLE_IN_MYLIST.getStyle());
						DocumentDao model = new DocumentDao(getActivity());
						model.open();
						model.updateDocument(document.getId(),
								DocumentDao.Key.STYLE, document.getStyle());
						model.close();
					}
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					addToListAction();
				}

				@Override
				public void onDocumentError(String error) {
					// After an error the swiped row is forgotten, so later actions fall back to
					// the checked rows.
					mSelectedPosition = ListView.INVALID_POSITION;
					if (!mTranzient) {
						FragmentDialogManager.AlertDialogBuilder builder 
							= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
						builder.setTitle(R.string.warning)
								.setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// do nothing
											}
										});
						FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() { /* Empty */ }
				
				@Override
				public void onGetListIds(Set<Integer> ListId) {}
			});

			// The ids sent are taken now. onDocumentUpdated reads mSelectedPosition and the
			// checked rows again when it runs, to choose which beans get flagged.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			if (mSelectedPosition != ListView.INVALID_POSITION) {
				ids.add(mResult.getDocs().get(mSelectedPosition).getId());
			} else {
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i = 0; i < itemIds.length; i++) {
					ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
				}
			}
			worker.update(ids, lids);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addToList(lids, isShowBookmark);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Removes one document from one list. On success addToListAction fetches the lists again, and
	 * the one-document path then clears the in-list flag if no list holds the document any more.
	 * Errors show a fixed server message rather than the error text.
	 */
	private void removeDocument(final int documentId, final int listId) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading).showDialog(
					getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() { /* Empty */ }

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						FragmentDialogManager.AlertDialogBuilder builder 
							= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
						builder.setTitle(R.string.warning)
								.setMessage(R.string.error_server_unreachable)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// do nothing
											}
										});
						FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
				
				@Override
				public void onGetListIds(Set<Integer> ListId) {}
			});
			worker.delete(documentId, listId);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDocument(documentId, listId);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Multi-document removal from one list, sending all ids in one request. It behaves like
	 * removeDocument otherwise, but no flag is corrected afterwards.
	 */
	private void removeDocuments(final List<DocumentBean> documents, final int listId) {
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(
					R.string.info, R.string.loading).showDialog(
					getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() { /* Empty */ }

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						FragmentDialogManager.AlertDialogBuilder builder 
							= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
						builder.setTitle(R.string.warning)
								.setMessage(R.string.error_server_unreachable)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// do nothing
											}
										});
						FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
				
				@Override
				public void onGetListIds(Set<Integer> ListId) {}
			});
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				ids.add(document.getId());
			}
			worker.delete(ids, listId);
		} else {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDocuments(documents, listId);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/*
	 * ------------------------------------------------------------------------
	 *         Show Full title
	 * ------------------------------------------------------------------------
	 */
	private void showTitleAction(String title) {
		FragmentDialogManager.AlertDialogBuilder builder 
			= new FragmentDialogManager.AlertDialogBuilder(getSherlockActivity());
		builder.setTitle(R.string.full_title)
			.setMessage(title)
			.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismiss
						}
					});
		FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
	}
	
	/*
	 * ------------------------------------------------------------------------
	 *         Select All
	 * ------------------------------------------------------------------------
	 */
	private void selectAllAction(boolean value) {
		for (int i = 0; i < mSwipeListView.getCount(); i++) {
			mSwipeListView.setItemChecked(i, value);
		}
		if (!value) {
			mActionMode.finish();
		}
	}
	
	/*
	 * ------------------------------------------------------------------------
	 *         Get Checked Items Number
	 * ------------------------------------------------------------------------
	 */
	private int getCheckedItemCount(ListView list) {
		// getCheckedItemCount exists from Honeycomb on. Older versions count the checked item ids
		// instead.
		int checkedItemCount;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checkedItemCount = list.getCheckedItemCount();
		} else {
			checkedItemCount = list.getCheckedItemIds().length;
		}
		return checkedItemCount;
	}

	/**
	 * Contextual menu for checked rows. Each new action mode gets a fresh instance, so mToggle
	 * starts false and the first "all" press checks every row, the next one unchecks them.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		private boolean mToggle;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// inflate contextual menu
			mode.getMenuInflater().inflate(R.menu.document_list_ctx, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False reports that the menu was not changed.
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.i_menu_add:
				// Clears any swiped row so the add targets the checked rows.
				mSelectedPosition = ListView.INVALID_POSITION;
				addToListAction();
				break;
			case R.id.i_menu_all:
				mToggle = !mToggle;
				selectAllAction(mToggle);
				break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Dropping the reference lets the next long click start a new mode. Clearing the
			// choices and notifying the adapter redraws the rows as unchecked.
			mActionMode = null;
			mSwipeListView.clearChoices();
			((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
		}
	}

}
