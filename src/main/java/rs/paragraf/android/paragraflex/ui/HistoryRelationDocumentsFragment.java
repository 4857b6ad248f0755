/*
 * Shows a paged list of documents related to the document whose id is passed in the arguments, and
 * lets the user add those documents to their own lists or remove them. onActivityCreated calls
 * initUI and then loadContent, which starts a HistoryRelationsHandler for the current offset and
 * range. Results come back through onDocsReceived or onDocsException, which move to the UI thread
 * and then update the list and paging bar through updateUI. The add-to-list flow is a chain of
 * network steps: addToListAction, loadMyListIds, showBookmarkDialog, onItemCheck, then addToList
 * or removeDocument(s), which call addToListAction again to refresh the dialog. mSelectedPosition
 * decides whether that chain acts on one swiped row or on the rows checked in action mode.
 */
package rs.paragraf.android.paragraflex.ui;

import static rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.showAlertDialog;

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
import android.widget.AdapterView.OnItemLongClickListener;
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
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.HistoryRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.HistoryRelationsHandler.OnDocsReceivedListener;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class HistoryRelationDocumentsFragment extends DocumentRelationsFragment implements OnDocsReceivedListener, OnSharedPreferenceChangeListener, BookmarkDocumentDialogFragment.BookmarkDialogListener {
	/**
	 * Argument key for the id of the document whose relations are listed. loadContent reads it
	 * with getInt, which gives 0 when the key is missing.
	 */
	public static final String		BUNDLE_DATA_DOCUMENT_ID		= "rs.paragraf.android.paragraflex.bdocid";

	// update input
	private int						mLimitFrom;
	/**
	 * mLimitFrom is the zero-based offset of the page being requested. mPrevLimitFrom is the
	 * offset of the last page that loaded successfully, and it is copied back into mLimitFrom when
	 * a load fails or the device is offline, so paging keeps matching the list that is shown.
	 */
	private int						mPrevLimitFrom;
	/**
	 * Page size. It starts at 25 and is replaced from the "p_page_range" preference in initUI and
	 * whenever that preference changes.
	 */
	private int						mRange						= 25;

	/**
	 * Last successful result. getDocs holds the rows on screen, and list positions and checked
	 * item ids are used as indices into it; getCount is the total used for paging.
	 */
	private SearchResultBean		mResult;

	private SwipeListView				mSwipeListView;
	/**
	 * The inflated view is kept across view destruction, so onCreateView can hand the same list
	 * back instead of inflating a new one.
	 */
	private View					mView;

	/**
	 * Non-null only while the multi-select action mode is running; onDestroyActionMode sets it
	 * back to null.
	 */
	private ActionMode				mActionMode;
	/**
	 * INVALID_POSITION means no row was chosen through its swipe back view.
	 */
	private int						mSelectedPosition			= ListView.INVALID_POSITION;
	/**
	 * Ids of the lists that already contain the target document or documents, taken from the
	 * latest getListIds response. onItemCheck uses it to decide whether unchecking a list needs a
	 * removal request.
	 */
	private Set<Integer>			mDocumentInListIds;

	/**
	 * True between onStop and the next onStart. While it is set, alert and bookmark dialogs are
	 * not shown.
	 */
	private boolean					mTranzient;
	/**
	 * Set after the first successful load, so a recreated view reuses mResult instead of fetching
	 * again.
	 */
	private boolean					loaded;

	/**
	 * Background loader for the current page. It is replaced on every loadContent call, and its
	 * listener is detached in onPause and attached again in onResume.
	 */
	protected HistoryRelationsHandler	mWorker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach( activity );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the fragment is restored with no container, no view is created. onActivityCreated
		// then sees mView as null and skips all UI setup.
		if (container == null && savedInstanceState != null) {
			return null;
		}

		// The view is inflated only once per instance; later calls return the kept view with its
		// list and adapter.
		if (mView == null) {
			mView = inflater.inflate( R.layout.act_search_results, container, false );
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
		// initUI must run before loadContent, because it reads the page range that loadContent
		// passes to the worker.
		initUI();
		if (!loaded) loadContent();
		// Both preference listeners are removed in onDestroy, not in onDestroyView.
		PreferenceManager.getDefaultSharedPreferences( Lex.getContext() )
							.registerOnSharedPreferenceChangeListener( this );
		Preferences.registerListener( this );
		
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onStart() {
		super.onStart();
		mTranzient = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWorker != null) {
			mWorker.addListener( this );
		}
	}

	@Override
	public void onPause() {
		if (mWorker != null) {
			// The worker is left with a null listener while paused. onResume reattaches this
			// fragment.
			mWorker.addListener( null );
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mTranzient = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view that still has a parent cannot be added to another container. Detaching it here
		// lets onCreateView return the kept view into a new container.
		if (mView != null && mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView( mView );
		}
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences( Lex.getContext() )
							.unregisterOnSharedPreferenceChangeListener( this );
		Preferences.unregisterListener( this );
		super.onDestroy();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu( menu, inflater );
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected( item );
	}

	private void initUI() {
		mSwipeListView = (SwipeListView) mView.findViewById( R.id.lv_act_search_results_docs );

		mSwipeListView.setItemsCanFocus( false );
		// Multiple choice mode stores the check state that long-clicks toggle and that action mode
		// and the add flow read back.
		mSwipeListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
		mSwipeListView.setSwipeListViewListener( new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// A tap on the front of a row records the document as last used and then opens it
				// through the relation callback.
				DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem( position );
				LastUsedBean.used( document );
				onItemClickAction( document );
			}
		});
		mSwipeListView.setOnItemLongClickListener( new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only long-clicks on the row's front view toggle the selection. Returning true
				// consumes the long-click in every case.
				if (view.getId() == R.id.incl_doc_item_front) {
					documentLongClickAction( position );
				}
				return true;
			}
		} );

		((ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_prev ))
			.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search( -1 );
				}
			} );
		((ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_next ))
			.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search( +1 );
				}
			} );
		((ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_first ))
			.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps to offset 0.
					searchLimitCase( false );
				}
			} );
		((ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_last ))
			.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps to the start of the last page; see searchLimitCase.
					searchLimitCase( true );
				}
			} );

		// getRange also assigns the field itself; the value it returns is the same.
		mRange = getRange();
	}

	private void loadContent() {
		// Online, the method shows a progress dialog and starts a new worker; its result comes
		// back through onDocsReceived or onDocsException. Offline, it rolls the offset back and
		// offers a retry.
		if (NetworkService.isOnline()) {
 			new ProgressDialogBuilder( R.string.info, R.string.loading )
 							.showDialog( getSherlockActivity().getSupportFragmentManager(), 
 											DialogTag.TAG_DIALOG_PROGRESS );
			int documentId = getArguments().getInt( BUNDLE_DATA_DOCUMENT_ID );
			// The worker receives the offset and range as values, so changing mLimitFrom later
			// does not affect a request that is already running.
			mWorker = new HistoryRelationsHandler( documentId, mLimitFrom, mRange );
			// The listener is registered before start, so the callback is in place before the work
			// begins.
			mWorker.addListener( this );
			mWorker.start();
		} else {
			// keep values for UI
			mLimitFrom = mPrevLimitFrom;
			// Because mLimitFrom has just been restored, "repeat" reloads the last good page
			// rather than the page the user asked for.
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						loadContent();
					}
				} )
				.setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	private void search(int direction) {
		// Moves one page forward or back. For example, offset 25 with range 25 and direction -1
		// gives 0. There is no bounds check here; updatePaging disables the buttons that would
		// step past either end.
		mLimitFrom += mRange * direction;
		loadContent();
	}

	private void searchLimitCase(boolean isLast) {
		mLimitFrom = 0;
		if (isLast) {
			// Computes the start of the last page. With a count of 60 and a range of 25, the
			// remainder is 10, so the offset is 50 and rows 51-60 are shown. With a count of 75
			// the remainder is 0, so the offset is 75 - 25 = 50. This reads mResult, so it relies
			// on a page having loaded already.
			int reminder = mResult.getCount() % mRange;
			mLimitFrom = (reminder == 0) ? (mResult.getCount() - mRange) : (mResult.getCount() - reminder);
		}
		loadContent();
	}

	private void updateUI() {
		// An empty or missing result leaves the list and paging bar as they were and only shows
		// the "no related documents" alert.
		if (mResult != null && mResult.getDocs().size() > 0) {
			updateListView();
			updatePaging();
		} else {
			if (!mTranzient) {
				AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
				builder.setTitle( R.string.info ).setMessage( R.string.error_no_related_documents )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					} );
				showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
			}
		}
	}

	private void updateListView() {
        // Adapter positions line up with indices into mResult.getDocs(). The back-view callbacks
        // depend on this, and so does every place that casts a checked item id to an index.
        ArrayList<DocumentBean> documents = mResult.getDocs();

        DocumentsAdapter adapter = new DocumentsAdapter(getSherlockActivity(), documents, new DocumentsAdapter.OnBackViewClickListener() {
            @Override
            public void onAddClick(int position) {
                // Recording the position makes the add flow act on this one row instead of the
                // checked rows.
                mSelectedPosition = position;
                addToListAction();
                mSwipeListView.closeOpenedItems();
            }

            @Override
            public void onBackTitleClick(int position) {
                // The position comes from the adapter and is used directly as an index into the
                // current result.
                String title = mResult.getDocs().get(position).getTitle();
                showTitleAction(title);
                mSwipeListView.closeOpenedItems();
            }
        });
        mSwipeListView.setAdapter(adapter);
	}

	private void onItemClickAction(DocumentBean document) {
		Bundle bundle = new Bundle();
		// The document is passed as a Serializable under this key, and the relation callback from
		// the superclass receives it in a TYPE_DOCUMENT event.
		bundle.putSerializable( "rs.paragraf.android.paragraflex.bdoc", document );

		RelationEvent event = new RelationEvent( this, RelationEventType.TYPE_DOCUMENT );
		event.setBundle( bundle );
		mCallback.onEventAction( event );
	}

	private void updatePaging() {
		StringBuffer pagingText = new StringBuffer();
		// The text shows a one-based range and the total. For example, offset 25 with 25 rows and
		// a count of 60 gives "26-50/60".
		pagingText.append( mLimitFrom + 1 );
		pagingText.append( "-" );
		pagingText.append( (mLimitFrom + mResult.getDocs().size()) );
		pagingText.append( "/" );
		pagingText.append( mResult.getCount() );
		TextView pagingInfo = (TextView) getSherlockActivity().findViewById( R.id.tv_paging );
		pagingInfo.setText( pagingText.toString() );

		// The paging bar is shown only when the total is larger than one page. For example, a
		// count of 25 with a range of 25 hides it.
		if (mResult.getCount() > mRange) {
			// start
			ImageButton navigationPrev = (ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_prev );
			ImageButton navigationFirst = (ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_first );
			// First and previous are disabled on the first page, where the offset is 0 or less.
			if (mLimitFrom <= 0) {
				if (navigationPrev.isEnabled()) navigationPrev.setEnabled( false );
				if (navigationFirst.isEnabled()) navigationFirst.setEnabled( false );
			} else {
				if (!navigationPrev.isEnabled()) navigationPrev.setEnabled( true );
				if (!navigationFirst.isEnabled()) navigationFirst.setEnabled( true );
			}
			// end
			ImageButton navigationNext = (ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_next );
			ImageButton navigationLast = (ImageButton) getSherlockActivity().findViewById( R.id.ib_paging_last );
			// Next and last are disabled when this page reaches the end. For example, offset 50
			// plus range 25 is 75, which is at least 60.
			if (mLimitFrom + mRange >= mResult.getCount()) {
				if (navigationNext.isEnabled()) navigationNext.setEnabled( false );
				if (navigationLast.isEnabled()) navigationLast.setEnabled( false );
			} else {
				if (!navigationNext.isEnabled()) navigationNext.setEnabled( true );
				if (!navigationLast.isEnabled()) navigationLast.setEnabled( true );
			}

			getSherlockActivity().findViewById( R.id.ll_paging ).setVisibility( View.VISIBLE );
		} else {
			getSherlockActivity().findViewById( R.id.ll_paging ).setVisibility( View.GONE );
		}
	}

	/* *********************** 
	 *  	LISTENERS	 	   *
	 ********************** */
	@Override
	public void onDocsReceived(final SearchResultBean result) {
		// The worker's callback is moved onto the UI thread, because it goes on to touch views and
		// dialogs. The activity is checked again inside run, because the fragment may detach
		// before the Runnable executes.
		if (getActivity() != null) {
			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) onDocsReceivedAction( result );
				}
			} );
		}
	}

	@Override
	public void onDocsException(final RelationException e) {
		// The exception object is not used; every failure shows the same "server unreachable"
		// message.
		if (getActivity() != null) {
			getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) onDocsExceptionAction();
				}
			} );
		}
	}

	public void onDocsReceivedAction(SearchResultBean result) {
		// The progress dialog opened by loadContent is closed first, on both success and failure.
		FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );

		// A load counts as successful only when the result is non-null and reports NO_ERROR. Only
		// then does the offset become the new rollback point and the load get marked as done.
		if (result != null && result.getError() == ErrorType.NO_ERROR) {
			mPrevLimitFrom = mLimitFrom;
			mResult = result;
			loaded = true;
			updateUI();
		} else {
			// keep values for UI
			mLimitFrom = mPrevLimitFrom;
			// The warning is skipped while the fragment is stopped, but the offset rollback above
			// still happens.
			if (!mTranzient) {
				AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
				builder.setTitle( R.string.warning ).setMessage( R.string.error_no_results )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					} );
				showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
			}
		}
	}

	public void onDocsExceptionAction() {
		// keep values for UI
		FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );
		// Returns to the last page that loaded, as loadContent does when offline.
		mLimitFrom = mPrevLimitFrom;
		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.warning ).setMessage( R.string.error_server_unreachable )
				.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * The preference is stored as a string, and "25" is the default when it is missing. Anything
	 * that does not parse as an integer also falls back to 25. As a side effect, the method sets
	 * mRange.
	 */
	private int getRange() {
		try {
			mRange = Integer.parseInt( PreferenceManager
											.getDefaultSharedPreferences( getActivity() )
											.getString( "p_page_range", "25"  ) );
		} catch (NumberFormatException e) {
			mRange = 25;
		}
		return mRange;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The "letter" preference only changes how rows are drawn, so the list is rebuilt from the
		// current result. A "p_page_range" change re-reads the page range. The new range applies from the
		// next load, and mLimitFrom is not realigned to it.
		if ("letter".equals( key ) && mResult != null) {
			updateListView();
		} else if ("p_page_range".equals( key )) {
			try {
				// Same parsing and fallback as getRange, but read from the preferences object
				// passed to the listener.
				mRange = Integer.parseInt( sharedPreferences.getString( "p_page_range", "25" ) );
			} catch (NumberFormatException e) {
				mRange = 25;
			}
		}
	}

	
	/* *********************** 
	 *  	CONTEXT OPTIONS	 *
	 ********************** */

	private void documentLongClickAction(int position) {
		// Toggles the row. Action mode starts when the first row becomes checked and is finished
		// when the last one is unchecked. Finishing it runs onDestroyActionMode, which sets
		// mActionMode to null and clears all choices.
		boolean isChecked = mSwipeListView.isItemChecked( position );
		mSwipeListView.setItemChecked( position, !isChecked );

		int checkedCount = getCheckedItemCount( mSwipeListView );
		if (checkedCount > 0) {
			if (mActionMode == null) {
				mActionMode = getSherlockActivity().startActionMode( new ActionModeCallback() );
			}
		} else {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	/**
	 * First step of the bookmark flow: it fetches the user's lists, then loadMyListIds asks which
	 * of them already hold the target documents. The success callbacks of addToList,
	 * removeDocument and removeDocuments call this method again, so the dialog reopens with fresh
	 * state.
	 */
	private void addToListAction() {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder( R.string.info, R.string.loading )
						.showDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );

			MyListHandler worker = new MyListHandler();
			worker.addListener( new MyListListener() {

				@Override
				public void onMyListReceived(List<MyList> list) {
					// The response can arrive after the fragment has detached; in that case it is
					// dropped.
					if (getSherlockActivity() == null) return;
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );

					// A valid mSelectedPosition means the add button on one row's swipe back view
					// started this; otherwise the target is the set of checked rows from action
					// mode. The same choice is repeated in addToList, onItemCheck and
					// showBookmarkDialog, so they must agree.
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						loadMyListIds( mResult.getDocs().get( mSelectedPosition ), list );
					} else {
						// One checked row uses the single-document path, which can also correct
						// that document's in-list flag. Any other count, including zero, uses the
						// list path.
						if (getCheckedItemCount( mSwipeListView ) == 1) {
							// The checked item id is cast to an index into the current result.
							loadMyListIds( mResult.getDocs().get( (int) mSwipeListView.getCheckedItemIds()[0] ), list );
						} else {
							ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
							long[] itemIds = mSwipeListView.getCheckedItemIds();
							for (int i = 0; i < itemIds.length; i++) {
								documents.add( mResult.getDocs().get( (int) itemIds[i] ) );
							}
							loadMyListIds( documents, list );
						}
					}
				}

				@Override
				public void onMyListError(String error) {
					if (getSherlockActivity() == null) return;
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListCreated(MyList list) {
				}

				@Override
				public void onMyListUpdated(MyList list) {
				}

				@Override
				public void onMyListDeleted() { 
				}

			} );
			worker.readMy( true );
		} else {
			// The retry button repeats the whole step, including fetching the lists again.
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToListAction();
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Asks the server which lists contain one document, then opens the bookmark dialog with those
	 * lists pre-checked.
	 */
	private void loadMyListIds(final DocumentBean document, final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder( R.string.info, R.string.loading )
				.showDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );

			DocumentHandler worker = new DocumentHandler();
			worker.addListener( new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
				}
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
						builder.setTitle( R.string.warning ).setMessage( error )
							.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							} );
						showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
					}
				}
				@Override
				public void onDocumentDeleted() {
				}
				@Override
				public void onGetListIds(Set<Integer> listIds) {
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );
					mDocumentInListIds = listIds;
					// If no list holds the document but its style still carries the in-my-list
					// flag, the flag is cleared. XOR clears the bit only because the condition has
					// just confirmed that it is set.
					if (mDocumentInListIds.isEmpty() && (document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
						document.setStyle( document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle() );

						// update storage
						DocumentDao model = new DocumentDao( getActivity() );
						// The corrected style is also written to local storage, so the flag stays
						// cleared the next time the document is read from there.
						model.open();
						model.updateDocument( document.getId(), Key.STYLE, document.getStyle() );
						model.close();
						// update ui
						((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					}
					// The dialog is shown in every case, whether or not the flag was corrected.
					showBookmarkDialog( mylists, mDocumentInListIds );
				}
			} );
			worker.getListIds( document.getId() );
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds( document, mylists );
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Multi-document version. It sends every document id in one request and only refreshes the
	 * rows; it does not correct any in-list flags.
	 */
	private void loadMyListIds(final List<DocumentBean> documents, final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder( R.string.info, R.string.loading )
				.showDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );

			DocumentHandler worker = new DocumentHandler();
			worker.addListener( new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
				}
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
						builder.setTitle( R.string.warning ).setMessage( error )
							.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							} );
						showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
					}
				}
				@Override
				public void onDocumentDeleted() {
				}
				@Override
				public void onGetListIds(Set<Integer> listIds) {
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );
					mDocumentInListIds = listIds;
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					showBookmarkDialog( mylists, mDocumentInListIds );
				}
			} );
			// The ids follow the order of the documents that were passed in.
			List<Integer> dids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				dids.add( document.getId() );
			}
			worker.getListIds( dids );
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds( documents, mylists );
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Turns list ids into positions within the list passed in, which is how the dialog marks
	 * checked items. For example, list ids [7, 9, 12] with myListIds {9} give marked {1}. An id
	 * that matches no list is ignored.
	 */
	private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {
		Set<Integer> marked = new HashSet<Integer>();
		for (Integer id : myListIds) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get( i ).getId().equals( id )) {
					marked.add( i );
					break;
				}
			}
		}

		String message;
		// The singular title is used under the same rule as the rest of the flow: one swiped row,
		// or exactly one checked row.
		if (mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount( mSwipeListView )  == 1) {
			message = getString( R.string.move_document_title );
		} else {
			message = getString( R.string.move_documents_title );
		}
		BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance( message, list, marked );
		// Registers this fragment as the dialog's target fragment.
		dialog.setTargetFragment( HistoryRelationDocumentsFragment.this, 0 );
		// The dialog is built in every case but shown only while the fragment is not stopped.
		if (!mTranzient) {
			dialog.show( getSherlockActivity().getSupportFragmentManager(), "BookmarkDialogListener" );
		}
	}

    /**
     * Checking a list adds the targets to it. Unchecking a list that holds them puts the check
     * back on the item and sends a removal. Either way the dialog is dismissed; a successful
     * request then reopens it through addToListAction.
     */
    @Override
    public void onItemCheck(BookmarkDocumentDialogFragment fragment, List<MyList> options, int which, boolean isChecked) {

        final Integer listId = options.get(which).getId();

        if (isChecked) {
            List<Integer> listIds = new ArrayList<Integer>();
            listIds.add(listId);
            // add to a bookmark list
            addToList(listIds, false);
        } else {
            //remove from an unchecked list
            final MyList checkedlist = options.get(which);
            // Unchecking a list that the targets are not in sends nothing; the dialog is just
            // dismissed.
            if (mDocumentInListIds.contains(checkedlist.getId())) {
                fragment.setItemChecked(which, true);
                if (mSelectedPosition != ListView.INVALID_POSITION) {
                    // A single swiped row removes that document by id.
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
                    // Several checked rows are removed from the list in one batch request.
                    removeDocuments(documents, checkedlist.getId());
                }
            }
        }
        fragment.dismiss();
    }

	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options, Integer[] checked) {
	}

    @Override
    public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
        // Opens the name prompt; a list created from it receives the current targets right away.
        addListAction();
    }

    @Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
	}
	

	/**
	 * Prompts for a name for a new list. The name must have a length between MIN_TITLE_LENGTH and
	 * MAX_TITLE_LENGTH and must not match the title of any cached list, ignoring case. On a
	 * rejected name a toast is shown and the prompt stays open, because dismiss is called only
	 * when the name is accepted.
	 */
	private void addListAction() {
		Bundle bundle = new Bundle();
		bundle.putString( "title", getResources().getString( R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH ) );
		bundle.putString( "confirm", getResources().getString( R.string.add_list ) );
		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments( bundle );
		dialog.setListener( new EditBoxDialogFragment.OnEditListener() {
			@Override
			public void onEdit(SherlockDialogFragment fragment, String text) {
				if (text.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText( getSherlockActivity().getApplicationContext(), 
							getString( R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH ), 
							Toast.LENGTH_LONG ).show();
				}  else if (text.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText( getSherlockActivity().getApplicationContext(), 
							getString( R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH ), 
							Toast.LENGTH_LONG ).show();
				} else {
					List<MyList> mylists = MyListHandler.getCached();
					for (MyList mylist : mylists) {
						if (mylist.getTitle().equalsIgnoreCase( text )) {
							// list title already exist
							Toast.makeText( getSherlockActivity().getApplicationContext(), 
											getString( R.string.info_same_list_title, text ), 
											Toast.LENGTH_LONG ).show();
							return;
						}
					}
					// The prompt closes before the network request finishes, so a failure is
					// reported only through onMyListErrorAction.
					addList( text );
					fragment.dismiss();
				}
			}
		} );
		dialog.show( getSherlockActivity().getSupportFragmentManager(), EditBoxDialogFragment.TAG );
	}

	/**
	 * Creates the list on the server, then adds the current targets to the new list by its id.
	 */
	private void addList(final String title) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder( R.string.info, R.string.loading )
				.showDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );
			MyListHandler worker = new MyListHandler();
			worker.addListener( new MyListListener() {
				@Override
				public void onMyListCreated(MyList list) {
					List<Integer> lids = new ArrayList<Integer>();
					lids.add( list.getId() );
					// addToList's success path calls addToListAction, which reopens the bookmark
					// dialog with the new list included.
					addToList( lids, true );
				}
				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}
				@Override
				public void onMyListUpdated(MyList list) {
				}
				@Override
				public void onMyListReceived(List<MyList> list) {
				}
				@Override
				public void onMyListDeleted() {
				}
			} );
			worker.create( title );
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addList( title );
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
											DialogTag.TAG_DIALOG_PROGRESS );

		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.warning ).setMessage( error )
				.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Adds the target documents to the lists in lids in one update request. On success, each
	 * target gets the in-my-list style bit, both in memory and in local storage, and then the
	 * bookmark flow restarts. isShowBookmark is only passed along on retry.
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		if (NetworkService.isOnline()) {
			DocumentHandler worker = new DocumentHandler();
			worker.addListener( new DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// The targets are worked out again at callback time, in the same way as the
					// request below. This relies on the selection not changing while the request
					// is running.
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						documents.add( mResult.getDocs().get( mSelectedPosition ) );
					} else {
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							documents.add( mResult.getDocs().get( (int) itemIds[i] ) );
						}
					}
					for (DocumentBean document : documents) {
						// save modified in storage
						document.setStyle( document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle() );
						DocumentDao model = new DocumentDao( getActivity() );
						model.open();
						model.updateDocument( document.getId(), Key.STYLE, document.getStyle() );
						model.close();
					}
					((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
					
					addToListAction();
				}
				@Override
				public void onDocumentError(String error) {
					// After a failure, later flows act on the checked rows instead of the earlier
					// swiped row.
					mSelectedPosition = ListView.INVALID_POSITION;
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
						builder.setTitle( R.string.warning ).setMessage( error )
							.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							} );
						showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
					}
				}
				@Override
				public void onDocumentDeleted() {
				}
				@Override
				public void onGetListIds(Set<Integer> listIds) {
				}
			} );
			ArrayList<Integer> ids = new ArrayList<Integer>();
			if (mSelectedPosition != ListView.INVALID_POSITION) {
				// A swiped row sends only its own id, even when other rows are checked.
				ids.add( mResult.getDocs().get( mSelectedPosition ).getId() );
			} else {
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i = 0; i < itemIds.length; i++) {
					ids.add( mResult.getDocs().get( (int) itemIds[i] ).getId() );
				}
			}
			worker.update( ids, lids );
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToList( lids, isShowBookmark );
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Removes one document from one list. On success the bookmark flow restarts to show the new
	 * state. On failure a fixed "server unreachable" message is shown instead of the error text.
	 */
	private void removeDocument(final int documentId, final int listId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder( R.string.info, R.string.loading )
				.showDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );
			DocumentHandler worker = new DocumentHandler();
			worker.addListener( new DocumentListener() {
				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
						builder.setTitle( R.string.warning ).setMessage( R.string.error_server_unreachable )
							.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							} );
						showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
					}
				}
				@Override
				public void onGetListIds(Set<Integer> listIds) {
				}
				@Override
				public void onDocumentUpdated() {
				}
			} );
			worker.delete( documentId, listId );
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocument( documentId, listId );
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Batch version of removeDocument: it sends the ids of all the given documents together with
	 * the one list id.
	 */
	private void removeDocuments(final List<DocumentBean> documents, final int listId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder( R.string.info, R.string.loading )
				.showDialog( getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS );
			DocumentHandler worker = new DocumentHandler();
			worker.addListener( new DocumentListener() {
				@Override
				public void onDocumentDeleted() {
					addToListAction();
				}
				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog( getSherlockActivity().getSupportFragmentManager(), 
														DialogTag.TAG_DIALOG_PROGRESS );
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
						builder.setTitle( R.string.warning ).setMessage( R.string.error_server_unreachable )
							.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							} );
						showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
					}
				}
				@Override
				public void onGetListIds(Set<Integer> listIds) {
				}
				@Override
				public void onDocumentUpdated() {
				}
			} );
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				ids.add( document.getId() );
			}
			worker.delete( ids, listId );
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
			builder.setTitle( R.string.info )
				.setMessage( R.string.error_no_internet )
				.setPositiveButton( R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocuments( documents, listId );
					}
				} ).setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				} );
			showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
		}
	}

	/**
	 * Shows a row's full title, which the row itself may show only in part.
	 */
	private void showTitleAction(String title) {
		AlertDialogBuilder builder = new AlertDialogBuilder( getSherlockActivity() );
		builder.setTitle( R.string.full_title ).setMessage( title )
			.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			} );
		showAlertDialog( builder, DialogTag.TAG_DIALOG_ALERT );
	}

	/**
	 * Checks or unchecks every row. Unchecking all of them also finishes the action mode, which
	 * relies on mActionMode being non-null, as it is whenever this is called from the action menu.
	 */
	private void selectAllAction(boolean value) {				
		int count = mSwipeListView.getCount();
		for (int i = 0; i < count; i++) {
			mSwipeListView.setItemChecked( i, value );
		}
		if (!value) mActionMode.finish();
	}

	/**
	 * ListView.getCheckedItemCount needs API level 11. Older devices count the checked item ids
	 * instead.
	 */
	private int getCheckedItemCount(ListView list) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				? list.getCheckedItemCount() 
				: list.getCheckedItemIds().length;
	}

	/**
	 * Menu callbacks for multi-select. A new instance is created each time action mode starts, so
	 * mToggle begins as false and the first "all" tap selects every row; the next tap clears them
	 * all.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		private boolean mToggle;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate( R.menu.document_list_ctx, menu );
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {		 
			switch (item.getItemId()) {
				case R.id.i_menu_add: {
					// Clears any earlier swipe choice, so the add flow acts on the checked rows.
					mSelectedPosition = ListView.INVALID_POSITION;
					addToListAction();					
					break;
				}
				case R.id.i_menu_all: {
					mToggle = !mToggle;
					selectAllAction( mToggle );
					break;
				}
			}
			// The click is not reported as handled.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			// Clears all choices and redraws the rows, so no row keeps its checked look after the
			// mode ends.
			mSwipeListView.clearChoices();
            ((DocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
		}
	}
}
