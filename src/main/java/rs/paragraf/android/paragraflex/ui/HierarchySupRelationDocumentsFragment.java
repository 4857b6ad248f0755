/*
 * Shows one page at a time of the documents related to a document whose id comes from the fragment
 * arguments, fetched by a HierarchySupRelationsHandler worker, and lets the user file those
 * documents into server-side lists. Paging keeps a requested offset and the last offset that
 * loaded; a successful reply commits the new offset, while a failed reply or a missing network
 * restores the old one. Taps raise RelationEvents through mCallback, and long presses check rows
 * and open a contextual action bar. A row's back view or that bar starts the list flow: fetch the
 * user's lists, then the lists that already hold the selection, then show a bookmark dialog whose
 * checks add or remove documents. Each successful add or remove reruns that flow, so the dialog
 * reopens with fresh checks.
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
import android.widget.AbsListView;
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
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter;
import rs.paragraf.android.paragraflex.ui.utils.DocumentsAdapter.OnBackViewClickListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.HierarchySupRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Listens to three sources: the relations worker's replies, preference changes, and the bookmark
 * dialog's choices.
 */
public class HierarchySupRelationDocumentsFragment extends DocumentRelationsFragment
		implements
			HierarchySupRelationsHandler.OnDocsReceivedListener,
			SharedPreferences.OnSharedPreferenceChangeListener,
			BookmarkDocumentDialogFragment.BookmarkDialogListener {

	/**
	 * Key under which the caller stores the document id that loadContent reads from the fragment
	 * arguments.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
	/**
	 * Offset of the last page that loaded without error. It is copied back into mLimitFrom when a
	 * load fails or the device is offline, so the offset stays in step with the shown page and the
	 * paging text.
	 */
	private int mPrevLimitFrom;
	/**
	 * Zero-based offset of the page being requested. search and searchLimitCase change it before
	 * calling loadContent.
	 */
	private int mLimitFrom;
	/**
	 * Page size. initUI and preference changes replace it from the p_page_range preference, and it
	 * falls back to 25 when that value is not a number.
	 */
	private int mRange = 25;
	/**
	 * Set by the first successful reply. onActivityCreated skips loadContent while it is true, so
	 * a recreated view does not fetch the page again.
	 */
	private boolean loaded;
	/**
	 * Last successful reply. Its docs list is indexed by list positions and by checked item ids
	 * throughout the list flow.
	 */
	private SearchResultBean mResult;
	/**
	 * True from onStop until onStart. Result and error alerts and the bookmark dialog are not
	 * shown while it is true.
	 */
	private boolean mTranzient;

	/**
	 * Worker for the current page. Each loadContent call that finds the network replaces it with a
	 * new one.
	 */
	protected HierarchySupRelationsHandler mWorker;

	/**
	 * Inflated once and reused across view recreations. onDestroyView detaches it from its parent
	 * so that onCreateView can return the same view again.
	 */
	private View mView;
	private SwipeListView mSwipeListView;

	
	/**
	 * Non-null while the contextual action bar is shown. documentLongClickAction starts a bar only
	 * when this is null, and onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	/**
	 * Holds the row whose back view "add" was pressed, or INVALID_POSITION when the checked rows
	 * are the selection. Every list action branches on this value.
	 */
	private int mSelectedPosition = ListView.INVALID_POSITION;

	/**
	 * Ids of the lists that hold the current selection, taken from the last getListIds reply.
	 * onItemCheck consults it to decide whether an unchecked list needs a removal.
	 */
	private Set<Integer> mDocumentInListIds;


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
		// With no container, a restored fragment gets no view. onActivityCreated checks mView
		// before any setup.
		if (container == null && savedInstanceState != null) {
			return null;
		}

		// Inflating only when mView is null keeps the same list view, and the adapter set on it,
		// when the fragment view is recreated.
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
		// Runs on every activity creation. It rewires listeners on the reused list and on the
		// paging buttons of the new activity.
		initUI();

		// A page that has already loaded is not fetched again. loadContent is also the only place
		// where mWorker is created.
		if (!loaded) {
			loadContent();
		}

		// Registers with both the default preferences and Preferences. onDestroy removes both
		// registrations.
		PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).registerOnSharedPreferenceChangeListener(this);
		Preferences.registerListener(this);
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		mTranzient = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWorker != null)
			mWorker.addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes null to the worker's addListener while paused. onResume registers this fragment
		// again.
		if (mWorker != null)
			mWorker.addListener(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Replies that arrive after this point still update state, but they skip their dialogs.
		mTranzient = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Removing the view from its old parent lets onCreateView hand the same mView to a new
		// container. Adding a view that still has a parent throws.
		if (mView != null && mView.getParent() != null) {
			((ViewGroup)mView.getParent()).removeView(mView);
		}
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(Lex.getContext()).unregisterOnSharedPreferenceChangeListener(this);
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
		// Multiple choice mode makes the checked rows the multi-document selection, which
		// getCheckedItemCount and getCheckedItemIds read.
		mSwipeListView = (SwipeListView) mView.findViewById(R.id.lv_act_search_results_docs);
		mSwipeListView.setItemsCanFocus(false);
        mSwipeListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
        	
        	@Override
            public void onClickFrontView(int position) {
        		// A tap on the front view first passes the document to LastUsedBean.used and then
        		// raises the open event.
        		DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem(position);
        		
    			LastUsedBean.used(document);
    			
    			onItemClickAction(document);
            }
    	});
        
        mSwipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// Only a long press on the front view toggles the row's check. Returning true
				// consumes every long press, so no click follows it.
				if (view.getId()==R.id.incl_doc_item_front) // on front view long press
					documentLongClickAction(position);
				
				return true;
			}
		});
        
        ((ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_prev)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The paging buttons are looked up in the activity layout, not in mView. Prev
				// steps back by one page of mRange.
				search(-1);
			}
		});
        ((ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_next)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(1);
			}
		});
        ((ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_first)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// First jumps to offset 0, and last jumps to the start of the final page.
				searchLimitCase(false);
			}
		});
        ((ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_last)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchLimitCase(true);
			}
		});
        
        
        // Read again on each initUI, so a changed preference also applies after the view is
        // recreated.
        mRange = getRange();

	}

	/**
	 * Requests mRange rows starting at mLimitFrom and shows a progress dialog, which
	 * onDocsReceivedAction or onDocsExceptionAction closes. When offline, it restores the offset
	 * of the last loaded page and offers a retry that calls it again at that offset.
	 */
	private void loadContent() {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			int documentId = getArguments().getInt(BUNDLE_DATA_DOCUMENT_ID);
			mWorker = new HierarchySupRelationsHandler(documentId, mLimitFrom, mRange);
			// The listener is registered before start, so the worker already has it when its reply
			// comes. onPause and onResume later swap it.
			mWorker.addListener(this);
			mWorker.start();
		}
		else {
			mLimitFrom = mPrevLimitFrom;
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadContent();
						}
					}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * For example, with a range of 25 and an offset of 25, direction -1 gives offset 0 and
	 * direction 1 gives 50. updatePaging disables the buttons that would step past either end.
	 */
	private void search(int direction) {
		mLimitFrom += mRange * direction;
		loadContent();
	}

	/**
	 * First page: offset 0. Last page: with a count of 60 and a range of 25, the remainder is 10,
	 * so the offset is 50 and rows 51-60 show. With a count of 75, the remainder is 0, so the
	 * offset is 75 - 25 = 50 and rows 51-75 show.
	 */
	private void searchLimitCase(boolean isLast) {
		mLimitFrom = 0;
		if (isLast) {
			int reminder = mResult.getCount() % mRange;
			mLimitFrom = (reminder == 0) ? (mResult.getCount() - mRange) : (mResult.getCount() - reminder);
		}
		loadContent();
	}

	/**
	 * When the reply holds rows, it fills the list and the paging bar. When there is no result or
	 * the page is empty, and the fragment is not stopped, an alert appears whose OK raises
	 * TYPE_NO_DOCS_IN_RELATION through mCallback.
	 */
	private void updateUI() {
		if (mResult != null && mResult.getDocs().size() > 0) {
			updateListView();
			updatePaging();
		}
		else if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_related_documents)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mCallback.onEventAction(new RelationEvent(
									HierarchySupRelationDocumentsFragment.this,
									RelationEventType.TYPE_NO_DOCS_IN_RELATION));
						}
					});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	private void updateListView() {
		// count is the total across all pages, while docs holds only this page. A total of zero
		// only shows a toast and keeps the previous adapter.
		if (mResult.getCount() == 0) {
			Toast.makeText(getSherlockActivity(),"Nema dokumenata u relaciji",Toast.LENGTH_LONG).show();
		} else {
			ArrayList<DocumentBean> documents = mResult.getDocs();
			// A new adapter is built for each reply. The back view's add button stores its row in
			// mSelectedPosition, so the list flow acts on that single row rather than on the
			// checked rows. closeOpenedItems swipes the open row shut after either action.
			DocumentsAdapter adapter = new DocumentsAdapter(
				    getSherlockActivity(),
				    documents,
				    new OnBackViewClickListener() {
						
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
	}

	/**
	 * Wraps the document under the bdoc key in a TYPE_DOCUMENT event. The inherited mCallback
	 * decides how to open it.
	 */
	private void onItemClickAction(DocumentBean document) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("rs.paragraf.android.paragraflex.bdoc", document);
		
		RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_DOCUMENT);
		event.setBundle(bundle);
		
		mCallback.onEventAction(event);
	}

	/**
	 * Builds the range text. For example, offset 50 with 10 rows on the page and a count of 60
	 * gives "51-60/60". The bar shows only when count exceeds mRange; a count of 20 with a range
	 * of 25 hides it.
	 */
	private void updatePaging() {
		StringBuffer pagingText = new StringBuffer();
		pagingText.append(mLimitFrom + 1).append("-").append(mLimitFrom + mResult.getDocs().size())
				.append("/").append(mResult.getCount());
		TextView pagingInfo = (TextView) getSherlockActivity().findViewById(R.id.tv_paging);
		pagingInfo.setText(pagingText.toString());

		if (mResult.getCount() > mRange) {
			ImageButton navigationPrev = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_prev);
			ImageButton navigationFirst = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_first);
			// Prev and first are disabled at offset 0. Next and last are disabled once offset +
			// range reaches count, for example 50 + 25 >= 60. The isEnabled checks only skip
			// setEnabled calls that would change nothing.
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

			ImageButton navigationNext = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_next);
			ImageButton navigationLast = (ImageButton) getSherlockActivity().findViewById(R.id.ib_paging_last);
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

			getSherlockActivity().findViewById(R.id.ll_paging)
					.setVisibility(View.VISIBLE);
		} else {
			getSherlockActivity().findViewById(R.id.ll_paging)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * May be called off the UI thread, so it posts the work to the UI thread. getActivity is
	 * checked before posting and again inside run, because the fragment can detach in between; a
	 * reply for a detached fragment is dropped.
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
	 * Success requires a non-null reply whose error is NO_ERROR. It then commits the offset as the
	 * last good one, keeps the reply, marks the page loaded and redraws. Any other reply restores
	 * the previous offset and, unless the fragment is stopped, shows a warning whose OK raises
	 * TYPE_NO_DOCS_IN_RELATION.
	 */
	public void onDocsReceivedAction(final SearchResultBean result) {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
		
		if (result != null && result.getError() == ErrorType.NO_ERROR) {
			mPrevLimitFrom = mLimitFrom;
			mResult = result;
			loaded = true;
			updateUI();
		}
		else {
			mLimitFrom = mPrevLimitFrom;
			if (!mTranzient) {
				AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
				builder
						.setTitle(R.string.warning)
						.setMessage(R.string.error_server_unreachable)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mCallback.onEventAction(new RelationEvent(
										HierarchySupRelationDocumentsFragment.this,
										RelationEventType.TYPE_NO_DOCS_IN_RELATION));
							}
						});
				FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}

	/**
	 * Closes the progress dialog and restores the previous offset. Its warning's OK does nothing,
	 * unlike the bad-reply path, which raises an event.
	 */
	public void onDocsExceptionAction() {
		FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
		mLimitFrom = mPrevLimitFrom;
		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder
					.setTitle(R.string.warning)
					.setMessage(R.string.error_server_unreachable)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * The preference is stored as a string, so it is parsed here, and a non-numeric value gives
	 * 25. The method also assigns mRange itself and returns it.
	 */
	private int getRange() {
		try {
			mRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("p_page_range", "25"));
		} catch (NumberFormatException nfe) {
			mRange = 25;
		}
		return mRange;
	}

	/**
	 * A change to the letter preference rebuilds the adapter from the kept mResult, but only when
	 * a page has loaded.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The "p_page_range" key re-reads the page size. The new size applies from the next
		// load; the current offset is not realigned to it.
		if ("letter".equals(key) && mResult != null)
			updateListView();
		else if ("p_page_range".equals(key))
			try {
				mRange = Integer.parseInt(sharedPreferences.getString("p_page_range", "25"));
			} catch (NumberFormatException nfe) {
				mRange = 25;
			}
	}
	


	/* CONTEXT ACTION MENU PRODUCTION */

	private void documentLongClickAction(int position) {
		// Toggles the pressed row's check, then opens or closes the bar according to how many rows
		// remain checked.
		boolean isChecked = mSwipeListView.isItemChecked(position);
		mSwipeListView.setItemChecked(position, !isChecked);
		int checkedCount = getCheckedItemCount(mSwipeListView);
		
        // The first checked row starts the bar and the last unchecked row finishes it. Finishing
        // the bar clears all choices in onDestroyActionMode.
        if (checkedCount > 0){
            // enable cab
            if (mActionMode == null)
            	mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
        }
        else{
            // disable cab
        	if (mActionMode != null)
        		mActionMode.finish();
        }
	}

	/**
	 * Document Add to List
	 */
	private void addToListAction() {
		// First step of the list flow: readMy(true) fetches the user's lists. The reply chooses
		// the selection: the back-view row, a single checked row, or several checked rows. Each is
		// passed to the matching loadMyListIds overload, and checked item ids are used as
		// positions in mResult's docs.
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {

				@Override
				public void onMyListUpdated(MyList list) {
					// not used
				}

				@Override
				public void onMyListReceived(List<MyList> list) {
					// A reply that arrives after the fragment has left its activity is ignored.
					if (getSherlockActivity() == null) return;
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
					
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						loadMyListIds(mResult.getDocs().get(mSelectedPosition), list);
					} else if (getCheckedItemCount(mSwipeListView) == 1){
						long[] itemId = mSwipeListView.getCheckedItemIds();
						loadMyListIds(mResult.getDocs().get((int)itemId[0]), list);
					} else {
						ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i=0; i<itemIds.length; i++){
							documents.add(mResult.getDocs().get((int)itemIds[i]));
						}
						loadMyListIds(documents, list);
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
			worker.readMy(true);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(
					getSherlockActivity());
			builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									addToListAction();
								}
							}).setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager
					.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Second step for one document: it fetches the ids of the lists holding the document and then
	 * shows the bookmark dialog. If no list holds it but its style still has the STYLE_IN_MYLIST
	 * bit, the bit is cleared, saved through DocumentDao, and the rows are refreshed so the marker
	 * matches the server.
	 */
	private void loadMyListIds(final DocumentBean document,
			final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity()
							.getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					// not used here
				}

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(
								getSherlockActivity());
						builder
								.setTitle(R.string.warning)
								.setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder,
								DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					// not used here
				}

				@Override
				public void onGetListIds(Set<Integer> ids) { // Mean onDocumentListReceived
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = ids;
					
					if (mDocumentInListIds.isEmpty()) { // check control and correct the style
						if ( (document.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
							// XOR clears the bit here only because the guard above proved that it
							// is set. For example, if the bit were 0b100, a style of 0b101 would
							// become 0b001, and the other bits would stay.
							document.setStyle(document.getStyle() ^ DocumentStyle.STYLE_IN_MYLIST.getStyle()); // XOR: leave others
							DocumentDao model = new DocumentDao(getActivity());
							// Each style write opens and closes its own DocumentDao.
							model.open();
							model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
							model.close();
							
							((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
						}
					}
					
					showBookmarkDialog(mylists, mDocumentInListIds);
				}

			});
			// The reply comes back in onGetListIds, or in onDocumentError, which shows the
			// server's message.
			worker.getListIds(document.getId());
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(
					getSherlockActivity());
			builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									loadMyListIds(document, mylists);
								}
							}).setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager.showAlertDialog(builder,
					DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Second step for several documents: it sends all their ids in one request, and the reply set
	 * covers the whole selection. It refreshes the rows and shows the dialog without touching
	 * stored styles.
	 */
	private void loadMyListIds(final List<DocumentBean> documents,
			final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity()
							.getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					// not used here
				}

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(
								getSherlockActivity());
						builder
								.setTitle(R.string.warning)
								.setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder,
								DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					// not used here
				}

				@Override
				public void onGetListIds(Set<Integer> ids) { // Mean onDocumentListReceived
					FragmentDialogManager.closeDialog(
							getSherlockActivity().getSupportFragmentManager(),
							DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = ids;
					
					((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
					
					showBookmarkDialog(mylists, mDocumentInListIds);
				}

			});
			// The ids are gathered in the same order as the documents list.
			List<Integer> dids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				dids.add(document.getId());
			}
			
			worker.getListIds(dids);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(
					getSherlockActivity());
			builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									loadMyListIds(documents, mylists);
								}
							}).setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager.showAlertDialog(builder,
					DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * The dialog marks lists by position, so list ids are mapped to indices. For example, lists
	 * with ids [7, 9, 12] and myListIds {12, 7} give marked {2, 0}, and an id with no matching
	 * list is dropped. The message is singular when the selection is one document.
	 */
	private void showBookmarkDialog(List<MyList>list, Set<Integer> myListIds) {
		Set<Integer> marked = new HashSet<Integer>();
		for (Integer id : myListIds) {
			for(int i=0; i < list.size(); i++) {
				if (list.get(i).getId().equals(id)) {
					marked.add(i);
					break;
				}
			}
		}
		
		String message;
		if (mSelectedPosition != ListView.INVALID_POSITION || getCheckedItemCount(mSwipeListView) == 1)
			message = getString(R.string.move_document_title);
		else
			message = getString(R.string.move_documents_title);
		
		BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance(message, list, marked);
		// The target fragment lets the dialog report choices back through the
		// BookmarkDialogListener methods below.
		dialog.setTargetFragment(this, 0);
		if (!mTranzient)
			dialog.show(getSherlockActivity().getSupportFragmentManager(), "BookmarkDialogListener");
	}

	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment fragment, List<MyList> options, int which, boolean isChecked) {
		Integer listId = options.get(which).getId();
		if (isChecked) { // select
			List<Integer> listIds = new ArrayList<Integer>();
			listIds.add(listId);
			addToList(listIds, false);
		}
		else { // remove
			MyList checkedlist = options.get(which);
			if (mDocumentInListIds.contains(checkedlist.getId())) {
				fragment.setItemChecked(which, true);
				if (mSelectedPosition != ListView.INVALID_POSITION) {
					removeDocument(mResult.getDocs().get(mSelectedPosition).getId(), checkedlist.getId());
				} else if (getCheckedItemCount(mSwipeListView) == 1) {
					long[] itemId = mSwipeListView.getCheckedItemIds();
					removeDocument(mResult.getDocs().get((int)itemId[0]).getId(), checkedlist.getId());
				} else {
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
					long[] itemIds = mSwipeListView.getCheckedItemIds();
					for (int i=0; i<itemIds.length; i++){
						documents.add(mResult.getDocs().get((int)itemIds[i]));
					}
					removeDocuments(documents, checkedlist.getId());
				}
			}
		}
		fragment.dismiss();
	}
	
	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options, Integer[] checked) {
		// not used
	}

	/**
	 * The dialog's new-list button opens the name prompt.
	 */
	@Override
	public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
		addListAction();
	}

	@Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
		// nothing special
	}

	/**
	 * Prompts for a list name. A name that is too long, too short or already used shows a toast
	 * and keeps the prompt open. Only a valid name goes to addList, after which the prompt is
	 * dismissed.
	 */
	private void addListAction() {
		Bundle bundle = new Bundle();
		// The prompt title is formatted with MAX_TITLE_LENGTH, so it states the limit that onEdit
		// enforces.
		bundle.putString("title", getResources().getString(R.string.enter_list_name, MyListActivity.MAX_TITLE_LENGTH));
		bundle.putString("confirm", getResources().getString(R.string.add_list));
		
		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
			
			@Override
			public void onEdit(SherlockDialogFragment fragment, String text) {
				if (text.length() > MyListActivity.MAX_TITLE_LENGTH) { // vodi racuna o duzini
					Toast.makeText(getSherlockActivity().getApplicationContext(), getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH), Toast.LENGTH_LONG).show();	
				} else if (text.length() >= MyListActivity.MIN_TITLE_LENGTH) { // kontrolise da li je uopste nesto uneto
					// Names are compared case-insensitively against the cached lists, so "Laws"
					// clashes with "laws".
					for (MyList mylist : MyListHandler.getCached())
						if (mylist.getTitle().equalsIgnoreCase(text)) {
							Toast.makeText(getSherlockActivity().getApplicationContext(), getString(R.string.info_same_list_title, text), Toast.LENGTH_LONG).show();
							return;
						}
	
					addList(text);
					
					fragment.dismiss();
	
				} else {
					Toast.makeText(getSherlockActivity().getApplicationContext(), getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		dialog.show(getSherlockActivity().getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}

	/**
	 * MyList Add to List
	 */
	private void addList(final String title) {
		// Creates the list on the server. onMyListCreated passes the new id to addToList, so the
		// current selection is filed into the new list and the flow reruns. Errors go to
		// onMyListErrorAction.
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {

				@Override
				public void onMyListReceived(List<MyList> list) {
					// not used here
				}

				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListUpdated(MyList mylist) {
					// not used here
				}

				@Override
				public void onMyListCreated(MyList mylist) {
					List<Integer> lids = new ArrayList<Integer>();
					lids.add(mylist.getId());
					addToList(lids, true);
				}

				@Override
				public void onMyListDeleted() {
					// not used here
				}
				
			});
			worker.create(title);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder.setTitle(R.string.info).setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						addList(title);
					}}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		FragmentDialogManager.closeDialog(
				getSherlockActivity().getSupportFragmentManager(),
				DialogTag.TAG_DIALOG_PROGRESS);
		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(
					getSherlockActivity());
			builder
					.setTitle(R.string.warning)
					.setMessage(error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager.showAlertDialog(builder,
					DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Sends the selection's document ids and the list ids in one update. On success, each document
	 * gets the STYLE_IN_MYLIST bit, is saved and redrawn, and addToListAction runs again so the
	 * lists and checks are fetched afresh. On error, mSelectedPosition is reset, so later actions
	 * use the checked rows.
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		if (NetworkService.isOnline()) {
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {
				@Override
				public void onDocumentUpdated() {
					// The selection is rebuilt by the same rule that built the request ids below,
					// so both cover the same documents while the selection stays unchanged.
					ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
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
						// OR sets the bit and leaves the other bits alone, so applying it to a
						// document already marked changes nothing.
						document.setStyle(document.getStyle() | DocumentStyle.STYLE_IN_MYLIST.getStyle());
						DocumentDao model = new DocumentDao(getActivity());
						model.open();
						model.updateDocument(document.getId(), DocumentDao.Key.STYLE, document.getStyle());
						model.close();
					}
					
					((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();

					addToListAction(); //recursive call to assign addList info checked
				}

				@Override
				public void onDocumentError(String error) {
					mSelectedPosition = ListView.INVALID_POSITION;
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
						builder
								.setTitle(R.string.warning)
								.setMessage(error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder,
								DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					// not used here
				}

				@Override
				public void onGetListIds(Set<Integer> ids) {
					// not used here
				}
				
			});
			ArrayList<Integer> ids = new ArrayList<Integer>();
			// A back-view row takes priority over any checked rows.
			if (mSelectedPosition != ListView.INVALID_POSITION) {
				ids.add(mResult.getDocs().get(mSelectedPosition).getId());
			}
			else {
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i=0; i<itemIds.length; i++) {
					ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
				}				
			}
			
			worker.update(ids, lids); // okida se onDocumentUpdated()
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									addToList(lids, isShowBookmark);
								}
							}).setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager.showAlertDialog(builder,
					DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Deletes one document from one list. Success reruns the flow. Because the rerun goes through
	 * the single-document loadMyListIds, it clears the document's in-list style once no list holds
	 * it. Errors show the generic server message rather than the text that was returned.
	 */
	private void removeDocument(final int documentId, final int listId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					// don't use this template here
				}

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
						builder
								.setTitle(R.string.warning)
								.setMessage(R.string.error_server_unreachable)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					addToListAction(); //recursive call to assign removeDocument info checked
				}

				@Override
				public void onGetListIds(Set<Integer> ids) { // Mean onDocumentListReceived
					// don't do this here
				}

			});
			
			worker.delete(documentId, listId);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDocument(documentId, listId);
								}
							}).setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager.showAlertDialog(builder,
					DialogTag.TAG_DIALOG_ALERT);
		}
	}
	
	/**
	 * Batch version of removeDocument: one delete request carries every id in the selection for
	 * the given list, and success reruns the flow.
	 */
	private void removeDocuments(final List<DocumentBean> documents, final int listId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
					.showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					// don't use this template here
				}

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
						builder
								.setTitle(R.string.warning)
								.setMessage(R.string.error_server_unreachable)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
						FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					addToListAction(); //recursive call to assign removeDocument info checked
				}

				@Override
				public void onGetListIds(Set<Integer> ids) { // Mean onDocumentListReceived
					// don't do this here
				}

			});
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (DocumentBean document : documents) {
				ids.add(document.getId());
			}
			worker.delete(ids, listId);
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
			builder
					.setTitle(R.string.info)
					.setMessage(R.string.error_no_internet)
					.setPositiveButton(R.string.repeat,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDocuments(documents, listId);
								}
							}).setNegativeButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			FragmentDialogManager.showAlertDialog(builder,
					DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Shows a row's full title in an alert and changes no state.
	 */
	private void showTitleAction(String title) {
		AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
		
		builder.setTitle(R.string.full_title)
				.setMessage(title)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

		FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);

	}
	
	/**
	 * Checks or unchecks every row. Unchecking also finishes the bar, which clears all choices in
	 * onDestroyActionMode. Checking does not start a bar, because this is only reached from inside
	 * one.
	 */
	private void selectAllAction(boolean value) {
		for (int i=0; i<mSwipeListView.getCount(); i++) {
			mSwipeListView.setItemChecked(i, value);
		}
		if (!value)
			mActionMode.finish();
	}
	

	/**
	 * ListView.getCheckedItemCount exists from Honeycomb onward. Earlier versions count the
	 * checked item ids, which ListView reports only when the adapter has stable ids.
	 */
	private int getCheckedItemCount(ListView list) {
		int count = 0;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	count = list.getCheckedItemCount();
        else
         	count = list.getCheckedItemIds().length;
        
        return count;
	}

	/**
	 * Drives the contextual bar: it inflates document_list_ctx, and add clears mSelectedPosition
	 * so the flow acts on the checked rows.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		/**
		 * Alternates between select all and select none. The first press checks every row, and the
		 * second unchecks them and closes the bar.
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
			case R.id.i_menu_add:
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
		public void onDestroyActionMode(ActionMode mode) {
			// Reached both through finish and through the back key. Clearing the reference lets
			// the next long press start a new bar. The choices are cleared and the rows redrawn so
			// no stale checks remain.
			mActionMode = null;
			mSwipeListView.clearChoices();
			((DocumentsAdapter)mSwipeListView.getAdapter()).notifyDataSetChanged();
		}
	}
}
