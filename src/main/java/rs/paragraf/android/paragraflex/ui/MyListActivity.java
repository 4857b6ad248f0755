/*
 * Shows the user's lists in a swipe list view and lets the user open, add, rename and delete them,
 * sending each change to the server through a MyListHandler and reacting when the handler calls
 * back. Each network action (load, add, update, delete) first checks NetworkService.isOnline. When
 * online it shows the progress dialog and starts the handler call; otherwise it shows an alert
 * whose repeat button retries the same action. The listener callbacks close that progress dialog
 * and refresh the adapter, either by editing its model in place or by reading all lists again.
 * mTranzient is set in onStop and cleared in onRestart, and it keeps the delete confirmation and
 * the error alert from being shown while the activity is stopped.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Log;

import java.util.Collections;
import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.rest.MyListHandler;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.MyListAdapter;

public class MyListActivity
	extends BaseActivity
	implements MyListHandler.MyListListener {

	/**
	 * Inclusive bounds on a title's length: a new or edited title must have from 1 to 100
	 * characters. MAX_TITLE_LENGTH is also formatted into the prompt text.
	 */
	public static final int MAX_TITLE_LENGTH = 100;
	public static final int MIN_TITLE_LENGTH = 1;

	private SwipeListView mSwipeListView;
	private MyListHandler mWorker;

	/**
	 * True from onStop until the next onRestart. While it is set, deleteListAction and
	 * onMyListError show no dialog.
	 */
	private boolean mTranzient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must be set before init, because init looks up the swipe list view inside it.
		setContentView(R.layout.act_mylist);

		init();

		// Only on first creation: after a recreation the fragment manager restores the banner
		// fragment itself, so adding it again would put a second one into fl_banner.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BannerFragment bannerFragment = BannerFragment.newInstance("mylist", true);
			ft.add(R.id.fl_banner, bannerFragment);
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
		mTranzient = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// Lists are read again every time the activity starts, including when the user comes back
		// from a list's documents screen.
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

	@Override
	protected void onStop() {
		super.onStop();
		mTranzient = true;
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Replaces the listener registered in init with null.
		if (mWorker != null) {
			mWorker.addListener(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_mylist, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.i_menu_add_list:
				addListAction();
				break;
			default:
				break;
		}
		// The menu event is still passed to super after the add action has started.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called; back only calls showExitDialog.
		showExitDialog();
	}

	@Override
	protected void init() {
		mSwipeListView = (SwipeListView) findViewById(R.id.lv_act_mylist);
		mWorker = new MyListHandler();
		mWorker.addListener(this);
		// super.init runs after the view and handler fields are assigned.
		super.init();
	}

	/**
	 * A tap on a row's front view opens MyListDocumentsActivity and passes the tapped MyList under
	 * the extra "emylist". This listener is attached to the view only when a list load succeeds.
	 */
	BaseSwipeListViewListener mSwipeListener = new BaseSwipeListViewListener() {
		@Override
		public void onClickFrontView(int position) {
			MyList list = ((MyList) mSwipeListView.getAdapter().getItem(position));
			Intent intent = new Intent(MyListActivity.this, MyListDocumentsActivity.class);
			intent.putExtra("emylist", list);
			MyListActivity.this.startActivity(intent);
		}
	};

	/**
	 * Handles the edit and delete buttons on a row's back view. Both refuse an immutable list with
	 * a toast; otherwise they start the action and close the opened rows.
	 */
	MyListAdapter.OnBackViewClickListener mBackViewListener = new MyListAdapter.OnBackViewClickListener() {
		@Override
		public void onEditClick(int position) {

			final MyList list = ((MyList) mSwipeListView.getAdapter().getItem(position));

			if (!list.isMutable()) {
				String message = String.format(getString(R.string.edit_forbidden), list.getTitle());
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			} else {

				Bundle bundle = new Bundle();
				// The maximum length is formatted into the prompt text, and the current title is
				// passed in as the starting text.
				bundle.putString("title", getString(R.string.enter_list_name, MAX_TITLE_LENGTH));
				bundle.putString("text", list.getTitle());
				bundle.putString("confirm", getResources().getString(R.string.edit_list));

				EditBoxDialogFragment dialog = new EditBoxDialogFragment();
				dialog.setArguments(bundle);
				dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
					@Override
					public void onEdit(SherlockDialogFragment fragment, String result) {
						// An unchanged title does nothing. For a changed title, 101 characters
						// gives the "over" toast and an empty string gives the "under" toast. The
						// dialog is dismissed here only on the success path.
						if (!result.equals(list.getTitle())) {
							if (result.length() > MAX_TITLE_LENGTH) {
								Toast.makeText(getApplicationContext(), getString(R.string.info_title_length_over, MAX_TITLE_LENGTH), Toast.LENGTH_LONG).show();
							}
							else if (result.length() < MIN_TITLE_LENGTH) {
								Toast.makeText(getApplicationContext(), getString(R.string.info_title_length_under, MIN_TITLE_LENGTH), Toast.LENGTH_LONG).show();
							}
							else {
								// Duplicates are checked against MyListHandler's cache, ignoring
								// case, so "Work" is refused when "work" exists.
								for (MyList mylist : MyListHandler.getCached()) {
									if (mylist.getTitle().equalsIgnoreCase(result)) {
										Toast.makeText(getApplicationContext(), getString(R.string.info_same_list_title, result), Toast.LENGTH_LONG).show();
										return;
									}
								}

								fragment.dismiss();
								// The new title is set on the MyList taken from the adapter before
								// the request is sent. onMyListUpdated does not read its argument;
								// it only sorts the model again.
								list.setTitle(result);
								updateList(list);
							}
						}
					}
				});
				dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);

				// The opened rows are closed as soon as the dialog is shown, without waiting for
				// its result.
				mSwipeListView.closeOpenedItems();
			}
		}

		@Override
		public void onDeleteClick(int position) {
			final MyList list = ((MyList) mSwipeListView.getAdapter().getItem(position));

			if (!list.isMutable()) {
				String message = String.format(getString(R.string.delete_forbidden), list.getTitle());
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			} else {

				// Deletion starts only after the confirmation dialog in deleteListAction.
				deleteListAction(list);

				mSwipeListView.closeOpenedItems();
			}
		}
	};

	/**
	 * Same prompt as editing, but with no starting text and an add button.
	 */
	private void addListAction() {
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.enter_list_name, MAX_TITLE_LENGTH));
		bundle.putString("confirm", getResources().getString(R.string.add_list));

		EditBoxDialogFragment dialog = new EditBoxDialogFragment();
		dialog.setArguments(bundle);
		dialog.setListener(new EditBoxDialogFragment.OnEditListener() {
			@Override
			public void onEdit(SherlockDialogFragment fragment, String result) {
				// The adapter stays null until the first onMyListReceived.
				MyListAdapter adapter = (MyListAdapter) mSwipeListView.getAdapter();
				if (result.length() > MAX_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(), getString(R.string.info_title_length_over, MAX_TITLE_LENGTH), Toast.LENGTH_LONG).show();
				}
				else if (result.length() < MIN_TITLE_LENGTH) {
					Toast.makeText(getApplicationContext(), getString(R.string.info_title_length_under, MIN_TITLE_LENGTH), Toast.LENGTH_LONG).show();
				}
				else {
					// Here duplicates are checked against the adapter's model, or MyListHandler's
					// cache while no list load has succeeded yet, and case is ignored.
					for (MyList list : adapter == null ? MyListHandler.getCached() : adapter.getModel()) {
						if (list.getTitle().equalsIgnoreCase(result)) {
							Toast.makeText(getApplicationContext(), getString(R.string.info_same_list_title, result), Toast.LENGTH_LONG).show();
							return;
						}
					}
					// The dialog is dismissed after addList returns, even when addList found no
					// connection and only showed its retry alert.
					addList(result);
					fragment.dismiss();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), EditBoxDialogFragment.TAG);
	}

	/*
	 * METHODS - CONTENT
	 * **********************************************************************************************
	 * **********************************************************************************************
	 */
	private void loadContent() {
		if (NetworkService.isOnline()) {
			// This progress dialog stays open until one of the MyListListener callbacks closes it
			// by the same tag.
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			mWorker.readMy(true);
		} else {
			// alert dialog
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			// Repeat calls loadContent again, which checks connectivity again; close does nothing
			// beyond closing the alert.
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadContent();
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/*
	 * ACTIVITY MY LIST ACTIONS
	 * **********************************************************************************************
	 * **********************************************************************************************
	 */
	private void addList(final String title) {
		// Same online check and retry pattern as loadContent; the retry reuses the captured title.
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			mWorker.create(title);
		} else {
			// alert dialog
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			builder
				.setTitle(R.string.info)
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
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/*
	 * MY LIST ACTIONS
	 * **********************************************************************************************
	 * **********************************************************************************************
	 */
	private void updateList(final MyList list) {
		// Same online check and retry pattern; the retry sends the same MyList object, which
		// already carries the new title.
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			mWorker.update(list);
		} else {
			// alert dialog
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateList(list);
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	public void deleteListAction(final MyList list) {
		// While the activity is stopped, no confirmation is shown, so the delete request is
		// dropped.
		if (!mTranzient) {
			// show dialog
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			builder
				.setTitle(R.string.warning)
				.setMessage(getString(R.string.dialog_confirm_delete_list, list.getTitle()))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the list's id is sent for deletion.
						deleteList(list.getId());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);

		}
	}

	public void deleteList(final int id) {
		// Same online check and retry pattern; the retry reuses the captured id.
		if (NetworkService.isOnline()) {
			new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).showDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
			mWorker.delete(id);
		} else {
			// alert dialog
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			builder
				.setTitle(R.string.info)
				.setMessage(R.string.error_no_internet)
				.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteList(id);
					}
				})
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}

	/*
	 * MY LIST LISTENER
	 * **********************************************************************************************
	 * **********************************************************************************************
	 */
	@Override
	public void onMyListReceived(List<MyList> lists) {
		// Each successful read builds a new adapter, which replaces the previous adapter and its
		// model.
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		MyListAdapter adapter = new MyListAdapter(getApplicationContext(), lists, mBackViewListener);
		mSwipeListView.setAdapter(adapter);
		// The front-view click listener is attached only here, so rows cannot be opened before the
		// first successful load.
		mSwipeListView.setSwipeListViewListener(mSwipeListener);
	}

	@Override
	public void onMyListCreated(MyList list) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		MyListAdapter adapter = ((MyListAdapter) mSwipeListView.getAdapter());
		// With no list loaded yet, all lists, the new one included, are read from the server.
		if (adapter == null) {
			loadContent();
			return;
		}
		List<MyList> model = adapter.getModel();
		
		// The new list is appended and then sorted by title, so it lands in title order rather
		// than at the end.
		model.add(list);
		Collections.sort(model, MyList.COMPARATOR_TITLE);
		
		// Writes each title to the analytics library's log.
		for(MyList l : model) {
			Log.i(l.getTitle());
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMyListUpdated(MyList list) {
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);
		// The adapter is not null-checked, because an update can only start from a row, and rows
		// exist only once an adapter is set.
		MyListAdapter adapter = ((MyListAdapter) mSwipeListView.getAdapter());
		List<MyList> model = adapter.getModel();

		// A renamed title can change the row's position, so the model is sorted again before the
		// view is notified.
		Collections.sort(model, MyList.COMPARATOR_TITLE);
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMyListDeleted() {
		// Instead of removing the row locally, all lists are read again; the read's own callback
		// then closes the progress dialog.
		loadContent();
	}

	@Override
	public void onMyListError(String message) {
		// The progress dialog is closed even while the activity is stopped; only the alert depends
		// on mTranzient.
		FragmentDialogManager.closeDialog(getSupportFragmentManager(), FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS);

		if (!mTranzient) {
			FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(this);
			builder
				.setTitle(R.string.warning)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

			FragmentDialogManager.showAlertDialog(builder, FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
		}
	}
}
