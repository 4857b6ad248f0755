/*
 * Shows the documents of one My List, received as a parcelable extra, a page at a time, and lets
 * the user open, delete, copy or move them between lists. Each start asks DocumentListHandler for
 * the page at mLimitFrom of size mRange, and onDocumentListReceived stores the reply in mResult
 * before the list rows and paging bar are rebuilt from it. Row back-view buttons, multi-select
 * action mode and the bookmark dialog all go through DocumentHandler and MyListHandler with
 * asynchronous listeners. Three shared fields steer those replies: mSelectedPosition chooses
 * between one row and the checked rows, mRmFromListId decides whether a deletion reloads the page
 * or reopens the list dialog, and mRmCount decides whether the page became empty. mTranzient stops
 * replies that arrive after onStop from opening dialogs.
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
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.rest.DocumentHandler;
import rs.paragraf.android.paragraflex.rest.DocumentHandler.DocumentListener;
import rs.paragraf.android.paragraflex.rest.DocumentListHandler;
import rs.paragraf.android.paragraflex.rest.DocumentListHandler.DocumentListListener;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.rest.MyListHandler.MyListListener;
import rs.paragraf.android.paragraflex.ui.BookmarkDocumentDialogFragment.BookmarkDialogListener;
import rs.paragraf.android.paragraflex.ui.EditBoxDialogFragment.OnEditListener;
import rs.paragraf.android.paragraflex.ui.MultiChoiceDialogFragment.NoticeDialogListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.ProgressDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.MyListDocumentsAdapter;

/**
 * Receives page results through DocumentListListener and the list picker's per-item changes
 * through BookmarkDialogListener, and is registered in onCreate as a shared preference listener so
 * that onSharedPreferenceChanged sees page-size and "letter" changes.
 */
public class MyListDocumentsActivity extends BaseActivity implements
		DocumentListListener, NoticeDialogListener<MyList>, BookmarkDialogListener {

	/** Promenljive za prebacivanje sadrzaja izmedju aktivnosti.	 */
	public static final String EXTRA_MY_LIST = "emylist";

	/** My List. */
	private MyList mList;
	/**
	 * Rows of the current page, in the same order as mResult.getDocs(); the front view opens a
	 * document and the back view holds the move and delete buttons. Its checked rows are what
	 * action mode commands act on.
	 */
	private SwipeListView mSwipeListView;

	/**
	 * Handler of the most recent page request; loadContent creates a new one each time, and
	 * onDestroy passes null to its addListener.
	 */
	private DocumentListHandler mWorker;
	/**
	 * Last page received, null until the first onDocumentListReceived; getDocs() holds this page's
	 * documents and getCount() the total in the list, and every row position or checked id is used
	 * as an index into getDocs().
	 */
	private SearchResultBean mResult;
	/**
	 * Non-null only while the multi-select action mode is on screen; set by
	 * documentLongClickAction and reset to null in onDestroyActionMode.
	 */
	private ActionMode mActionMode;
	/**
	 * Zero-based index of the first document of the page being requested, a multiple of mRange
	 * when reached through the paging buttons.
	 */
	private int mLimitFrom;
	/**
	 * Offset of the last page that loaded successfully, copied back into mLimitFrom when a request
	 * cannot be sent or fails, so the paging text keeps matching the rows on screen.
	 */
	private int mPrevLimitFrom;
	/**
	 * Page size, 25 until init replaces it with the "p_page_range" preference.
	 */
	private int mRange = 25;
	/** Indicator if activity is stopped. */
	private boolean mTranzient;
	/** Position of document that is being moved to My List. */
	private int mSelectedPosition;
	/** Id of My List from which document is being deleted. */
	private int mRmFromListId;
	/** Number of documents being deleted by the last delete request. */
	private int mRmCount;
	/** List IDs of those My Lists to which selected document belongs to. */
	private Set<Integer> mDocumentInListIds;

	/**
	 * Creates the screen and registers for preference changes; the matching unregister is in
	 * onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up the list view and paging
		// buttons by id.
		setContentView(R.layout.act_mylist_documents);
		// kreiranje sadrzaja
		init();

		PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Restarting after onStop allows dialogs again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		mTranzient = false;
	}

	/**
	 * Every start, including a return from an opened document, reloads the page at the current
	 * offset, so deletions made elsewhere show up.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Google Analytics
		EasyTracker.getInstance(this).activityStart(this);

		loadContent();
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

	/**
	 * From here on asynchronous replies skip their dialogs, and an open action mode is finished,
	 * which also clears the checked rows.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		mTranzient = true;

		if (mActionMode != null) mActionMode.finish();

		// Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Tears down listeners registered by this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches this activity from the last page request by giving the handler a null listener.
		if (mWorker != null) mWorker.addListener(null);

		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Reads the list to show and wires the list view, long-press selection and the four paging
	 * buttons; must run after setContentView.
	 */
	@Override
	protected void init() {
		super.init();

		getSupportActionBar().setHomeButtonEnabled(true);

		// inicijalizacija parametara
		Bundle extras = getIntent().getExtras();
		// mList is only assigned when the extra is present; the title bar takes the list's title.
		if ((extras != null) && (!extras.isEmpty())) {
			if (extras.containsKey(EXTRA_MY_LIST)) {
				mList = extras.getParcelable(EXTRA_MY_LIST);
				setTitle(mList.getTitle());
			}
		}

		// List View
		mSwipeListView = (SwipeListView) findViewById(R.id.lv_act_mylist_documents);
		// Multiple choice mode lets several rows be checked at once; getCheckedItemCount and
		// getCheckedItemIds read that state for the action mode commands.
		mSwipeListView.setItemsCanFocus(false);
		mSwipeListView.setChoiceMode(SwipeListView.CHOICE_MODE_MULTIPLE);
		mSwipeListView.setSwipeListViewListener(mSwipeListener);
		// A long press toggles selection only when the pressed view is a row's front view;
		// returning true consumes the long press in every case.
		mSwipeListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.getId() == R.id.incl_mylist_docs_item_front) {
					documentLongClickAction(position);
				}
				return true;
			}
		});

		// Paging
		ImageButton paging = (ImageButton) findViewById(R.id.ib_paging_prev);
		// Previous and next move the offset by one page through search; the first and last
		// shortcuts jump through searchLimitCase.
		paging.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search(-1);
			}
		});
		paging = (ImageButton) findViewById(R.id.ib_paging_next);
		paging.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search(1);
			}
		});

		// Paging shortcuts
		paging = (ImageButton) findViewById(R.id.ib_paging_first);
		paging.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLimitCase(false);
			}
		});
		paging = (ImageButton) findViewById(R.id.ib_paging_last);
		paging.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLimitCase(true);
			}
		});

		// default parameters
		mRange = getRange();
	}

	/**
	 * Toggles the row's checked state, then starts action mode when the first row becomes checked
	 * and finishes it when none remain. Example: long-press row 3 gives one checked row and starts
	 * the mode; a second long-press on row 3 gives zero and finishes it, which clears the choices.
	 */
	private void documentLongClickAction(int position) {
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
	 * Handles the back-view buttons of each row; passed to every adapter that updateListView
	 * creates.
	 */
	MyListDocumentsAdapter.OnBackViewClickListener mBackViewListener
		= new MyListDocumentsAdapter.OnBackViewClickListener() {

		@Override
		public void onMoveClick(int position) {
			// Storing the row position makes copyDocumentAction, addToList and onDialogChoices act
			// on this single document rather than on the checked rows.
			mSelectedPosition = position;
			copyDocumentAction();

			mSwipeListView.closeOpenedItems();
		}

		@Override
		public void onDeleteClick(int position) {
			// A list whose user is null is treated as the favorites list, from which documents may
			// not be removed.
			if (mList.getUser() == null) {
				// One from 'My favorite' list can not be deleted
				Toast.makeText(getApplicationContext(), R.string.delete_document_forbidden,
					Toast.LENGTH_LONG).show();
			}
			else {
				// Marking the shown list as the deletion target makes onDocumentDeleted reload or
				// step back the page rather than reopen the list dialog.
				mRmFromListId = mList.getId();
				DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem(position);
				removeDocumentAction(document.getId());

				mSwipeListView.closeOpenedItems();
			}
		}
	};

	/**
	 * Tapping a row's front view records the document as last used and then opens it.
	 */
	BaseSwipeListViewListener mSwipeListener = new BaseSwipeListViewListener() {

		@Override
		public void onClickFrontView(int position) {
			DocumentBean document = (DocumentBean) mSwipeListView.getAdapter().getItem(position);
			LastUsedBean.used(document);
			forward(document);
		}
	};

	/** Asynchronous listener for status change of document. */
	DocumentListener mDocumentListener = new DocumentListener() {

		@Override
		public void onDocumentDeleted() {
			// A deletion from the shown list refreshes this page; a deletion from another list
			// came from unchecking it in the bookmark dialog, so the copy flow runs again to
			// reopen that dialog with fresh memberships. Example for the page step: offset 25 with
			// 3 documents on the page and mRmCount 3 gives 3 > 3 false, so search(-1) loads offset
			// 0.
			if (mList.getId() == mRmFromListId) {
				if (mActionMode != null) {
					mActionMode.finish();
				}
				// If the deleted documents were all those on the page, that page is now empty.
				// The activity steps back one page, or closes if this was already the first page.
				if (mResult.getDocs().size() > mRmCount) {
					loadContent();
				}
				else {
					if (mLimitFrom > 0) {
						search(-1);
					} else {
						finish();
					}
				}
			}
			else {
				copyDocumentAction();
			}
		}

		@Override
		public void onGetListIds(Set<Integer> ids) {
			FragmentDialogManager.closeDialog(getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			mDocumentInListIds = ids;
			showBookmarkDialog(MyListHandler.getCached(), ids);
		}

		// Shows the generic server-unreachable message; the error text itself is not displayed.
		@Override
		public void onDocumentError(String error) {
			FragmentDialogManager.closeDialog(getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			if (!mTranzient) {
				AlertDialogBuilder builder = new AlertDialogBuilder(MyListDocumentsActivity.this);
				builder.setTitle(R.string.warning)
					.setMessage(R.string.error_server_unreachable)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK
						}
					});
				FragmentDialogManager.showAlertDialog(builder,
					FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		}

		// Reached after moveDocument finishes; only the progress dialog needs closing.
		@Override
		public void onDocumentUpdated() {
			FragmentDialogManager.closeDialog(getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		}
	};

	/**
	 * Opens the document screen, passing the bean under the "document" extra key. Offline, a
	 * dialog offers to try again with the same document.
	 */
	private void forward(final DocumentBean document) {
		if (NetworkService.isOnline()) {
			Intent intent = new Intent(this, DocumentActivity.class);
			intent.putExtra("document", document);
			startActivity(intent);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(MyListDocumentsActivity.this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// repeat action
						forward(document);
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Requests the page at mLimitFrom of mRange documents; the reply arrives in
	 * onDocumentListReceived or onDocumentListError, both of which close the progress dialog shown
	 * here.
	 */
	private void loadContent() {
		if (NetworkService.isOnline()) {
			ProgressDialogBuilder pdialog = new ProgressDialogBuilder(
				R.string.info, R.string.loading);
			pdialog.showDialog(getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			// Each load uses a fresh handler, and mWorker keeps the latest one so onDestroy can
			// detach it.
			mWorker = new DocumentListHandler();
			mWorker.addListener(this);
			mWorker.read(mList.getId(), mLimitFrom, mRange);
		} else {
			// search or searchLimitCase has already moved mLimitFrom, so it is put back to the
			// last loaded page. Example: on offset 25, pressing next sets 50, and offline this
			// restores 25.
			mLimitFrom = mPrevLimitFrom;
			AlertDialogBuilder builder = new AlertDialogBuilder(
				MyListDocumentsActivity.this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadContent();
						}
					}).setNegativeButton(R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// close
						}
					});
			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Moves the offset by one page in the given direction, -1 or 1, and reloads. Example: range
	 * 25, offset 25 and direction -1 give offset 0. No bound is checked here; updatePaging
	 * disables previous at offset 0 and next on the last page.
	 */
	private void search(int direction) {
		mLimitFrom += mRange * direction;
		loadContent();
	}

	/**
	 * Jumps to the first page, offset 0, or to the start of the last page; needs mResult, which
	 * holds once the paging bar is visible. Example: 60 documents and range 25 give remainder 10,
	 * so offset 50 shows 51-60; 50 documents give remainder 0, so offset 25 shows 26-50.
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

	/**
	 * Builds a new adapter over the current page's documents, so rows and back-view buttons always
	 * reflect mResult.
	 */
	private void updateListView() {
		 ArrayList<DocumentBean> documents = mResult.getDocs();

		// adapter
		MyListDocumentsAdapter adapter = new MyListDocumentsAdapter(this,
				documents, mBackViewListener);
		mSwipeListView.setAdapter(adapter);
	}

	/**
	 * Shows "first-last/total" for the page and enables the navigation buttons that lead
	 * somewhere. Example: offset 25, 10 documents and a total of 35 give "26-35/35"; 25 + 25 >= 35
	 * disables next and last, and offset 25 > 0 enables previous and first.
	 */
	private void updatePaging() {
		StringBuffer pagingText = new StringBuffer();
		pagingText.append(mLimitFrom + 1);
		pagingText.append("-");
		pagingText.append(mLimitFrom + mResult.getDocs().size());
		pagingText.append("/");
		pagingText.append(mResult.getCount());

		TextView pagingInfo = (TextView) findViewById(R.id.tv_paging);
		pagingInfo.setText(pagingText.toString());

		// With no more documents than one page holds, the whole paging bar is hidden.
		if (mResult.getCount() > mRange) {
			// Show navigation
			ImageButton navigationPrev = (ImageButton) findViewById(R.id.ib_paging_prev);
			ImageButton navigationFirst = (ImageButton) findViewById(R.id.ib_paging_first);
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

			ImageButton navigationNext = (ImageButton) findViewById(R.id.ib_paging_next);
			ImageButton navigationLast = (ImageButton) findViewById(R.id.ib_paging_last);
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

			findViewById(R.id.ll_paging).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_paging).setVisibility(View.GONE);
		}
	}

	/**
	 * A non-empty page is drawn; an empty one gets a warning whose OK closes the activity, shown
	 * only while the activity is not stopped.
	 */
	private void updateUI() {
		if (mResult.getDocs().size() > 0) {
			updateListView();
			updatePaging();
		} else {
			if (!mTranzient) {
				AlertDialogBuilder builder = new AlertDialogBuilder(
					MyListDocumentsActivity.this);
				builder.setTitle(R.string.warning)
					.setMessage(R.string.error_empty_list)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK
							finish();
						}
					});
				FragmentDialogManager.showAlertDialog(builder,
					FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
			}
		}
	}

	/**
	 * Asks which lists hold one document; the answer goes to mDocumentListener.onGetListIds, which
	 * opens the bookmark dialog.
	 */
	private void loadMyListIds(final int documentId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			DocumentHandler worker = new DocumentHandler();
			worker.addListener(mDocumentListener);
			worker.getListIds(documentId);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds(documentId);
					}
				}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
					});
			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Asks which lists hold any of several documents and opens the bookmark dialog over the lists
	 * passed in, using a listener of its own that shows the server's error text on failure.
	 */
	private void loadMyListIds(final List<DocumentBean> documents,
			final List<MyList> mylists) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					// NOT Used
				}

				@Override
				public void onGetListIds(Set<Integer> ids) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(),
						FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					mDocumentInListIds = ids;
					showBookmarkDialog(mylists, mDocumentInListIds);
				}

				@Override
				public void onDocumentError(String error) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(),
						FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(MyListDocumentsActivity.this);
						builder.setTitle(R.string.warning)
							.setMessage(error)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK
								}
							});
						FragmentDialogManager.showAlertDialog(builder,
							FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
					}
				}

				@Override
				public void onDocumentDeleted() {
					// NOT Used
				}
			});

			// Document ids are collected in the order of the given list before the single request
			// is sent.
			List<Integer> dids = new ArrayList<Integer>();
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
					public void onClick(DialogInterface dialog, int which) {
						loadMyListIds(documents, mylists);
					}
				}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
				});

			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Adds the current selection to the given lists; on success copyDocumentAction runs again so
	 * the bookmark dialog reopens with updated check marks. Unlike the other requests, no progress
	 * dialog is shown here.
	 */
	private void addToList(final List<Integer> lids, final boolean isShowBookmark) {
		if (NetworkService.isOnline()) {
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(new DocumentHandler.DocumentListener() {

				@Override
				public void onDocumentUpdated() {
					copyDocumentAction();
				}

				@Override
				public void onGetListIds(Set<Integer> ids) {
					// NOT Used
				}

				@Override
				public void onDocumentError(String error) {
					if (!mTranzient) {
						AlertDialogBuilder builder = new AlertDialogBuilder(MyListDocumentsActivity.this);
						builder.setTitle(R.string.warning)
							.setMessage(error)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK
								}
							});
						FragmentDialogManager.showAlertDialog(builder,
							FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
						}
				}

				@Override
				public void onDocumentDeleted() {
					// Not Used here
				}
			});

			// IDs of the documents to be added
			ArrayList<Integer> ids = new ArrayList<Integer>();
			// mSelectedPosition of INVALID_POSITION means the action applies to the items checked in
			// the action mode. Any other value is the single row whose back-view "move" button was
			// pressed.
			if (mSelectedPosition != ListView.INVALID_POSITION) {
				// Only the document of the back-view row is added.
				ids.add(mResult.getDocs().get(mSelectedPosition).getId());
			}
			else {
				// Each checked item id is used directly as an index into the page's documents.
				long[] itemIds = mSwipeListView.getCheckedItemIds();
				for (int i = 0; i < itemIds.length; i++) {
					ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
				}
			}
			worker.update(ids, lids);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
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
						// close
					}
				});

			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Creates a list with the given title and, once the server returns it, adds the current
	 * selection to it through addToList; errors go to onMyListErrorAction.
	 */
	private void addList(final String title) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {

				@Override
				public void onMyListDeleted() {
					// Not Used here
				}

				@Override
				public void onMyListCreated(MyList list) {
					List<Integer> lids = new ArrayList<Integer>();
					lids.add(list.getId());
					addToList(lids, true);
				}

				@Override
				public void onMyListUpdated(MyList list) {
					// Not Used
				}

				@Override
				public void onMyListError(String error) {
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListReceived(List<MyList> list) {
					// NOT Used here
				}
			});
			worker.create(title);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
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
						// close
						}
					});

			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/** Closes the progress dialog and, unless stopped, shows the error of a list request. */
	private void onMyListErrorAction(String error) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(),
			FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(MyListDocumentsActivity.this);
			builder.setTitle(R.string.warning)
				.setMessage(error)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
						// OK
						}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Asks for a new list name and creates the list only when its length lies between
	 * MyListActivity.MIN_TITLE_LENGTH and MAX_TITLE_LENGTH and no cached list has the same title
	 * ignoring case. A rejected name shows a toast and leaves the edit dialog open; an accepted
	 * one starts addList and dismisses it.
	 */
	private void addListAction() {
		Bundle bundle = new Bundle();
		bundle.putString("title", getResources().getString(R.string.enter_list_name,
			MyListActivity.MAX_TITLE_LENGTH));
		bundle.putString("confirm", getResources().getString(R.string.add_list));
		final EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new OnEditListener() {

			@Override
			public void onEdit(SherlockDialogFragment fragment, String listName) {
				if (listName.length() > MyListActivity.MAX_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.info_title_length_over, MyListActivity.MAX_TITLE_LENGTH),
						Toast.LENGTH_LONG).show();
				} else
				if (listName.length() < MyListActivity.MIN_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.info_title_length_under, MyListActivity.MIN_TITLE_LENGTH),
						Toast.LENGTH_LONG).show();
				} else {
					// Example: with a cached list titled "Zakoni", the name "zakoni" is rejected
					// by this equalsIgnoreCase check.
					for (MyList mylist : MyListHandler.getCached()) {
						if (mylist.getTitle().equalsIgnoreCase(listName)) {
							Toast.makeText(getApplicationContext(),
								getString(R.string.info_same_list_title, listName),
								Toast.LENGTH_LONG).show();
							return;
						}
					}
					addList(listName);
					fragment.dismiss();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}

	/** Loads My Lists and shows the lists to which selected document(s)
	 *  can be copied.
	 */
	private void copyDocumentAction() {
		// Reads the user's lists from the server first; only after they arrive are the selected
		// documents' memberships requested.
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			MyListHandler worker = new MyListHandler();
			worker.addListener(new MyListListener() {

				@Override
				public void onMyListReceived(List<MyList> list) {
					FragmentDialogManager.closeDialog(getSupportFragmentManager(),
						FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

					// Calculate selected document IDs
					if (mSelectedPosition != ListView.INVALID_POSITION) {
						loadMyListIds(mResult.getDocs().get(mSelectedPosition).getId());
					} else {
						if (getCheckedItemCount(mSwipeListView) == 1) {
							long[] itemId = mSwipeListView.getCheckedItemIds();
							loadMyListIds(mResult.getDocs().get((int)itemId[0]).getId());
						}
						else {
							ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
							long[] itemIds = mSwipeListView.getCheckedItemIds();
							for (int i = 0; i < itemIds.length; i++) {
								documents.add(mResult.getDocs().get((int)itemIds[i]));
							}
							loadMyListIds(documents, list);
						}
					}
				}

				@Override
				public void onMyListError(String error) {
					// Resetting the position makes the next command default to the checked rows
					// instead of an old back-view row.
					mSelectedPosition = ListView.INVALID_POSITION;
					onMyListErrorAction(error);
				}

				@Override
				public void onMyListDeleted() {
					// Not Used
				}

				@Override
				public void onMyListCreated(MyList list) {
					// Not Used
				}

				@Override
				public void onMyListUpdated(MyList list) {
					// Not Used
				}
			});
			worker.readMy(true);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							copyDocumentAction();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// close
							mSelectedPosition = ListView.INVALID_POSITION;
						}
					});

			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Sets the lists holding one document to the given ids; the reply reaches mDocumentListener,
	 * whose onDocumentUpdated closes the progress dialog.
	 */
	private void moveDocument(final int id, final List<Integer> ids) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			DocumentHandler worker = new DocumentHandler();
			worker.addListener(mDocumentListener);
			worker.update(id, ids);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						moveDocument(id, ids);
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
				});

			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Asks for confirmation, naming the shown list, before removing one document from it; no
	 * dialog, and so no removal, happens while the activity is stopped.
	 */
	private void removeDocumentAction(final int documentId) {
		// Fire confirm dialog.
		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.warning)
				.setMessage(getString(R.string.dialog_confirm_remove_document,
					mList.getTitle()))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDocument(documentId, mList.getId());
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
				});

			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Asks for confirmation before removing the checked documents from the list, with a plural
	 * message when more than one row is checked. The checked rows are read only when OK is
	 * pressed.
	 */
	private void removeDocumentsAction(final int listId) {
		// Fire confirm dialog.
		if (!mTranzient) {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			String message;
			if (getCheckedItemCount(mSwipeListView) > 1) {
				message = getString(R.string.dialog_confirm_remove_documents, mList.getTitle());
			}
			else {
				message = getString(R.string.dialog_confirm_remove_document, mList.getTitle());
			}
			builder.setTitle(R.string.warning)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Integer> ids = new ArrayList<Integer>();
						long[] itemIds = mSwipeListView.getCheckedItemIds();
						for (int i = 0; i < itemIds.length; i++) {
							ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
						}
						removeDocuments(ids, listId);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
				});

			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Removes one document from one list; mRmCount is set first because onDocumentDeleted compares
	 * it with the page size.
	 */
	private void removeDocument(final int documentId, final int listId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			mRmCount = 1;
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(mDocumentListener);
			worker.delete(documentId, listId);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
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
						// close
					}
				});

			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Removes several documents from one list, recording their count for onDocumentDeleted's
	 * empty-page check.
	 */
	private void removeDocuments(final List<Integer> ids, final int listId) {
		if (NetworkService.isOnline()) {
			new ProgressDialogBuilder(R.string.info, R.string.loading)
				.showDialog(getSupportFragmentManager(),
					FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

			mRmCount = ids.size();
			DocumentHandler worker = new DocumentHandler();
			worker.addListener(mDocumentListener);
			worker.delete(ids, listId);
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.info)
			.setMessage(R.string.error_no_internet)
			.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDocuments(ids, listId);
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// close
				}
			});

			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides every menu item while the navigation drawer is open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isDrawer = isDrawerOpen();
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			MenuItem item = menu.getItem(i);
			item.setVisible(!isDrawer);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Parses the "p_page_range" preference, stored as a string; a value that is not a number falls
	 * back to 25.
	 */
	private int getRange() {
		try {
			mRange = Integer.parseInt(PreferenceManager.
				getDefaultSharedPreferences(this).getString("p_page_range", "25"));
		} catch (NumberFormatException exc) {
			mRange = 25;
		}
		return mRange;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		// A change to "letter" only rebuilds the rows, once a page has loaded. A change to
		// "p_page_range" re-reads the page size, which takes effect on the next load and does not
		// reload the current page.
		if ("letter".equals(key) && mResult != null) {
			updateListView();
		} else if ("p_page_range".equals(key)) {
			// Same parsing and fallback as getRange.
			try {
				mRange = Integer.parseInt(prefs.getString("p_page_range", "25"));
			} catch (NumberFormatException exc) {
				mRange = 25;
			}
		}
	}

	/**
	 * The requested offset becomes the confirmed one, so a later failed request can return to it.
	 */
	@Override
	public void onDocumentListReceived(SearchResultBean result) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(),
			FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

		mPrevLimitFrom = mLimitFrom;
		mResult = result;
		updateUI();
		invalidateOptionsMenu();
	}

	/**
	 * The offset goes back to the last page that loaded, undoing the paging step of the failed
	 * request.
	 */
	@Override
	public void onDocumentListError(String error) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(),
			FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

		mLimitFrom = mPrevLimitFrom;
		if (!mTranzient) {
			// Show dialog (execute func)
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.warning)
				.setMessage(R.string.error_server_unreachable)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// OK
						}
					});
			FragmentDialogManager.showAlertDialog(builder,
				FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/**
	 * Converts list ids into row positions of the given list for the dialog's check marks; ids
	 * with no matching list are skipped. Example: lists with ids 4, 7 and 9 and a document in {9,
	 * 4} give marked positions {2, 0}.
	 */
	private void showBookmarkDialog(List<MyList> list, Set<Integer> myListIds) {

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
		// The plural title is used unless the action concerns exactly one document, either a
		// back-view row or a single checked row.
		if (mSelectedPosition == ListView.INVALID_POSITION && getCheckedItemCount(mSwipeListView) != 1) {
			message = getString(R.string.move_documents_title);
		}
		else {
			message = getString(R.string.move_document_title);
		}
		BookmarkDocumentDialogFragment dialog = BookmarkDocumentDialogFragment.newInstance(
			message, list, marked);

		// The fragment transaction is only attempted while the activity is not stopped.
		if (!mTranzient) {
			dialog.show(getSupportFragmentManager(), "BookmarkDialogListener");
		}
	}

	/** Method for NoticeDialogListener.*/
	@Override
	public void onDialogChoices(SherlockDialogFragment dialog, List<MyList> options,
			Integer[] checked) {

		// Turns the chosen row positions into list ids and replaces the memberships of the
		// back-view row's document with them.
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < checked.length; i++) {
			ids.add(options.get(checked[i]).getId());
		}
		moveDocument(mResult.getDocs().get(mSelectedPosition).getId(), ids);
	}

	/**
	 * Applies one check change at once: checking a list adds the selection to it, and unchecking a
	 * list the documents were in removes them from it. The dialog is dismissed either way and
	 * reopened by the follow-up copy flow.
	 */
	@Override
	public void onItemCheck(BookmarkDocumentDialogFragment dialog, List<MyList> options,
			int which, boolean isChecked) {
		Integer listId = options.get(which).getId();
		if (isChecked) {
			List<Integer> listIds = new ArrayList<Integer>();
			listIds.add(listId);
			addToList(listIds, false);
		}
		else {
			MyList checkedlist = options.get(which);
			// Unchecking a list that held none of the documents changes nothing on the server.
			if (mDocumentInListIds.contains(checkedlist.getId())) {
				//ponistiti uklanjanje sa liste
				dialog.setItemChecked(which, true);
				// The row is re-checked until the server confirms. Pointing mRmFromListId at this
				// list makes onDocumentDeleted reopen the dialog, unless it is the shown list, in
				// which case the page reloads.
				mRmFromListId = checkedlist.getId();
				if (mSelectedPosition != ListView.INVALID_POSITION) {
					removeDocument(mResult.getDocs().get(mSelectedPosition).getId(),
						checkedlist.getId());
				}
				else if (getCheckedItemCount(mSwipeListView) == 1){
					long[] itemId = mSwipeListView.getCheckedItemIds();
					removeDocument(mResult.getDocs().get((int)itemId[0]).getId(),
						checkedlist.getId());
				}
				else {
					long[] itemIds = mSwipeListView.getCheckedItemIds();
					ArrayList<Integer> ids = new ArrayList<Integer>();
					for (int i = 0; i < itemIds.length; i++) {
						ids.add(mResult.getDocs().get((int)itemIds[i]).getId());
					}
					removeDocuments(ids, checkedlist.getId());
				}
			}
		}

		dialog.dismiss();
	}

	@Override
	public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options,
			Integer[] checked) {
	}

	/**
	 * Starts the new-list name dialog.
	 */
	@Override
	public void onNewListClicked(BookmarkDocumentDialogFragment dialog) {
		addListAction();
	}

	@Override
	public void onCancel(BookmarkDocumentDialogFragment dialog) {
	}

	/**
	 * Checks or unchecks every row; unchecking all also ends action mode, which is on screen
	 * whenever this runs from its menu.
	 */
	private void selectAllAction(boolean value) {
		for (int i = 0; i < mSwipeListView.getCount(); ++i) {
            mSwipeListView.setItemChecked(i, value);
        }
		if (!value) {
			mActionMode.finish();
		}
	}

	/**
	 * ListView.getCheckedItemCount exists only from Honeycomb on; older versions count the checked
	 * item ids instead.
	 */
	private int getCheckedItemCount(ListView list) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
			? list.getCheckedItemCount() : list.getCheckedItemIds().length;
	}

	/**
	 * Drives the multi-select menu: copy the checked documents to lists, remove them from the
	 * shown list, or toggle selection of all rows.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		/**
		 * Starts false for each new action mode, so the first "all" press checks every row and the
		 * next one unchecks them and ends the mode.
		 */
		private boolean mToggle;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.mylist_document_list_ctx, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was left unchanged.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.i_menu_add:
					// Clearing the single-row position makes the copy flow act on the checked
					// rows.
					mSelectedPosition = ListView.INVALID_POSITION;
					copyDocumentAction();
					break;
				case R.id.i_menu_remove:
					mSelectedPosition = ListView.INVALID_POSITION;
					// Targets the shown list so that onDocumentDeleted reloads or steps back the
					// page.
					mRmFromListId = mList.getId();
					removeDocumentsAction(mList.getId());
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

		/**
		 * Clearing mActionMode lets the next long press start a new mode; the choices are cleared
		 * and the adapter notified so that checked highlighting disappears from the rows.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mSwipeListView.clearChoices();
			((MyListDocumentsAdapter) mSwipeListView.getAdapter()).notifyDataSetChanged();
		}
	}
}
