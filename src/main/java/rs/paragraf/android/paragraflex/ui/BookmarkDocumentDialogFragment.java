/*
 * Shows a multi-choice dialog of MyList items, each labelled by its toString, with a set of
 * checked indices passed in through the arguments. Every check or uncheck updates that set and is
 * reported to the host, which is the target fragment if one is set and otherwise the activity. The
 * neutral button asks the host to create a new list. Create the dialog through newInstance so that
 * onCreateDialog finds the title, list and checked set in the arguments, and make sure the host
 * implements BookmarkDialogListener.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.MyList;

public class BookmarkDocumentDialogFragment extends MultiChoiceDialogFragment {

	public static final String TAG = "BookmarkDialogListener";
	private static final String KEY_BUNDLE_TITLE = "title";
	private static final String KEY_BUNDLE_MYLIST = "list";
	private static final String KEY_BUNDLE_CHECKED = "checked";

	public interface BookmarkDialogListener {
		public void onDialogChoices(BookmarkDocumentDialogFragment dialog, List<MyList> options, Integer[] choices);
		public void onItemCheck(BookmarkDocumentDialogFragment dialog, List<MyList> options, int item, boolean isChecked);
		public void onNewListClicked(BookmarkDocumentDialogFragment dialog);
		public void onCancel(BookmarkDocumentDialogFragment dialog);
	}

	// Listener that I call to talk back to Activity
	protected BookmarkDialogListener mListener;
	protected String mTitle;
	protected List<MyList> mOptions;
	/**
	 * Indices of checked rows in mOptions. Filled from the arguments in onCreateDialog, then kept
	 * in step by item clicks and by setItemChecked.
	 */
	protected HashSet<Integer> mChecked;

    /**
     * Because of the casts, options must be an ArrayList and checked must be a HashSet or null, or
     * a ClassCastException is thrown. A null set becomes an empty one, so onCreateDialog always
     * finds a set.
     */
    public static BookmarkDocumentDialogFragment newInstance(String title, List<MyList> options, Set<Integer> checked) {
    	BookmarkDocumentDialogFragment bookmarkDocumentDialogFragment = new BookmarkDocumentDialogFragment();
        Bundle bundle = new Bundle(3);
        bundle.putString(KEY_BUNDLE_TITLE, title);
        bundle.putParcelableArrayList(KEY_BUNDLE_MYLIST, (ArrayList<? extends Parcelable>) options);
        bundle.putSerializable(KEY_BUNDLE_CHECKED, checked == null ? new HashSet<Integer>() : (HashSet<Integer>)checked);
        bookmarkDocumentDialogFragment.setArguments(bundle);
        return bookmarkDocumentDialogFragment;
    }

	// Override the Fragment.onAttach() method to instantiate the BookmarkDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host implements the callback interface
		try {
			// A target fragment takes precedence over the activity as the receiver of callbacks.
			if(getTargetFragment() != null) {
				// Instantiate the BookmarkDialogListener so we can send events to the host
				mListener = (BookmarkDialogListener) getTargetFragment();
			} else
				// Instantiate the BookmarkDialogListener so we can send events to the host
				mListener = (BookmarkDialogListener) activity;
		} catch (ClassCastException e) {
			// The host doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mTitle = getArguments().getString(KEY_BUNDLE_TITLE);
		mOptions = getArguments().getParcelableArrayList(KEY_BUNDLE_MYLIST);
		// restore checked state in orintatin change
		mChecked = (HashSet<Integer>)getArguments().getSerializable(KEY_BUNDLE_CHECKED);
		String[] options = listToStringArray(mOptions);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle);
		
		// With nothing to choose from, the dialog shows a message and only the new-list button.
		if(options.length == 0) {
		    builder.setMessage(R.string.info_in_all_lists);
		} else {
    		builder.setMultiChoiceItems(options, getCheked(), new DialogInterface.OnMultiChoiceClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    				if(isChecked) {
    					// which is the row index, and it equals the index in mOptions because the
    					// labels were built in list order.
    					mChecked.add(which);
    				} else {
    					mChecked.remove(which);
    				}
    				mListener.onItemCheck(BookmarkDocumentDialogFragment.this, mOptions, which, isChecked);
    			}
    		});
    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    			    // close dialog
    			}
    		});
		}
		builder.setNeutralButton(R.string.new_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onNewListClicked(BookmarkDocumentDialogFragment.this);
			}
		});
		return builder.create();
	}

    /**
     * Checks or unchecks a row from outside the dialog and records it in mChecked. Requires the
     * dialog to exist and to have been built with list items, since the list view is taken from
     * it.
     */
    public void setItemChecked(int position, boolean value) {
        ((AlertDialog) getDialog()).getListView().setItemChecked(position, value);
        if (value) {
            mChecked.add(position);
        } else {
            mChecked.remove(position);
        }
    }
	
	protected String[] listToStringArray(List<MyList> list) {
		String[] array = new String[list.size()];
		for(int i = 0; i < array.length; i++) {
			array[i] = list.get(i).toString();
		}
		return array;
	}

	/**
	 * Builds the initial check states and ignores indices outside 0..size-1. For example, with 3
	 * options and checked {0, 5} the result is [true, false, false].
	 */
	protected boolean[] getCheked() {
		boolean[] checked = new boolean[mOptions.size()];
		for(Integer choice : mChecked) {
			if(choice >= 0 && choice < checked.length) {
				checked[choice] = true;
			}
		}
		return checked;
	}

}
