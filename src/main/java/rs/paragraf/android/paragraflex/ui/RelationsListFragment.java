/*
 * Shows the relation categories of one document as a clickable list; the document's id and type
 * code come from the fragment arguments. The first time the activity is created, the fragment
 * either shows a progress dialog and starts a RelationHandler worker, or, when offline, shows an
 * alert whose repeat button tries again. The worker reports on its own thread, so both callbacks
 * repost to the UI thread, close the progress dialog and then fill the list or show the empty-text
 * view. The fragment leaves the worker's listeners in onPause and joins them again in onResume. A
 * click on a row becomes a RelationEvent sent to mCallback.
 */
package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.RelationBean;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.common.utils.RelationType;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ui.utils.RelationHandler;
import rs.paragraf.android.paragraflex.ui.utils.RelationListAdapter;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * GUI component that provides list view with relations for a given document.
 */
public class RelationsListFragment extends DocumentRelationsFragment
		implements RelationHandler.OnRelationsReceivedListener {
		
	/**
	 * Bundle data: document id.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_ID =
			"rs.paragraf.android.paragraflex.bdocid";
	
	/**
	 * Bundle data: document type code.
	 */
	public static final String BUNDLE_DATA_DOCUMENT_TYPE =
			"rs.paragraf.android.paragraflex.bdoctype";	
	
	/*
	 * Document relations data worker-thread.
	 */
	protected RelationHandler mWorker;
	
	/**
	 * Root UI component. Helps to implement 'onCreateView' pattern.
	 */
	private View mView;
	
	/**
	 * Content load status. Helps to implement 'onCreateView' pattern
	 */
	private boolean loaded;	

    /**
     * Enables the options menu so that onPrepareOptionsMenu runs and restores the action bar title
     * through updateActionBar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {    
		
    	// Stays null when the system restores the fragment without a container, so no view is
    	// inflated in that case.
    	View toReturn = null;

    	// Don't return any views when restoring without a container
		if (container == null && savedInstanceState != null) {
			toReturn = null;	
		} else {		
			// Implementation of 'onCreateView' pattern.
			// Avoids rebuilding view after fragment-transaction operation.		
			if (mView == null) {
				// Inflated once with attachToRoot false; later calls return the same instance,
				// which keeps the list and its adapter across fragment transactions, and is why
				// onDestroyView removes it from its old parent.
				mView = inflater.inflate(R.layout.frag_document_relations,
					container, false);
			}
			toReturn = mView;
		}
    	return toReturn;    	
    };    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// loaded turns true only after relations arrive, so after an error, or before any reply, a
    	// later onActivityCreated starts a new load.
    	if (!loaded) {
    		loadContent();
    	}    	
    	super.onActivityCreated(savedInstanceState);
    }
    
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
    	updateActionBar();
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
	
    @Override
    public void onDestroyView() {   		
		super.onDestroyView();
    	// Avoid dead references		
		if (mView != null && mView.getParent() != null) {
			ViewGroup parentViewGroup = (ViewGroup) mView.getParent();
			parentViewGroup.removeView(mView); // Detach the cached view
		}
    }
    
    @Override
    public void onPause() {
    	if (mWorker != null) {
    		// Passing null clears every listener, so a result arriving while paused is dropped.
    		// onResume attaches this fragment again.
    		mWorker.addListener(null);
    	}
    	super.onPause();
    }    
    
    /**
     * Loads content - initiates worker thread.
     */
	private void loadContent() {
    	if (NetworkService.isOnline()) {
    		FragmentDialogManager.ProgressDialogBuilder builder = 
    				new FragmentDialogManager.ProgressDialogBuilder(R.string.info,
			           	    R.string.loading);
    		builder.showDialog(getSherlockActivity().getSupportFragmentManager(),
    				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_REL);    		
    		
    		// Both values are read with getInt, so a missing key yields 0; the arguments bundle
    		// itself must be set.
    		int id = getArguments().getInt(BUNDLE_DATA_DOCUMENT_ID);
    		int type = getArguments().getInt(BUNDLE_DATA_DOCUMENT_TYPE);
    		
    		mWorker =
    				new RelationHandler(id, type);    		
    		// The listener is added before start so that a fast reply does not run against an
    		// empty listener map.
    		mWorker.addListener(this);
    		mWorker.start();
    	} else {
            // When offline, the repeat button calls loadContent again and rechecks connectivity
            // each time; close does nothing, which leaves the list empty and loaded false.
            FragmentDialogManager.AlertDialogBuilder builder = new FragmentDialogManager.AlertDialogBuilder(
                    getSherlockActivity());
			builder.setTitle(R.string.info)
            .setMessage(R.string.error_no_internet)
            .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	loadContent();
                }
            })            
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int id) {
                          }
                      });
			FragmentDialogManager.showAlertDialog(builder,
					FragmentDialogManager.DialogTag.TAG_DIALOG_ALERT);
    	}    	    	
    }
	
	/**
	 * Updates items in the 'Relations' list view.
	 */
	private void updateListView(List<RelationType> relations) {
		try {
			final RelationListAdapter adapter =
					new RelationListAdapter(getSherlockActivity(),
							relations);
			// The ListView is looked up in the activity rather than in mView; if the view with
			// that id is not a ListView, the cast throws and the method ends without changes.
			ListView lv = (ListView)
					getSherlockActivity().findViewById(R.id.lv_frag_document_relations);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int index, long arg3) {						
					// The adapter holds RelationType items, so the clicked position maps straight
					// to the type that onItemClickAction switches on.
					onItemClickAction(adapter.getItem(index));
				}			
			});
		} catch (ClassCastException exception) {
		
		}
	}	
	
	/**
	 * Updates action bar and related UI elements.
	 */
    private void updateActionBar() {    	
    	ActionBar bar = getSherlockActivity().getSupportActionBar();
    	// Shows the plain title and removes any custom view set on the bar.
    	bar.setDisplayShowTitleEnabled(true);
    	bar.setCustomView(null);    	
    }	
	
	private void onItemClickAction(RelationType type) {
		// Each handled RelationType becomes the matching RelationEventType, for example
		// TYPE_ACT_PARTS becomes TYPE_ACTPARTS; any other type sends no event.
		switch (type) {
		case TYPE_HIERARCHY:
			mCallback.onEventAction(new RelationEvent(this,
					RelationEventType.TYPE_HIERARCHY));
			break;
		case TYPE_HISTORY:
			mCallback.onEventAction(new RelationEvent(this,
					RelationEventType.TYPE_HISTORY));
			break;
		case TYPE_DOCUMENTS:
			mCallback.onEventAction(new RelationEvent(this,
					RelationEventType.TYPE_DOCUMENTS));
			break;
		case TYPE_ACT_PARTS:
			mCallback.onEventAction(new RelationEvent(this,
					RelationEventType.TYPE_ACTPARTS));
			break;
		default:
			break;
		}
	}

	@Override
	public void onRelationsReceived(final RelationBean relation) {
		// Called on the worker thread; with no activity the fragment is detached, and the result
		// is dropped.
		if (getSherlockActivity() == null) { 
			// Context dependent: don't perform an action!
		} else { // Add call to UI thread.
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the fragment may detach between posting and running.
					if (getActivity() != null) onRelationsReceivedAction(relation);
				}
			});		
		}
	}
	
	@Override
	public void onRelationsException(RelationException exception) {
		if (getSherlockActivity() == null) { 
			// Context dependent: don't perform an action!
		} else { // Add call to UI thread.
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) onRelationsExceptionAction();
				}
			});		
		}
	}
	
	private void onRelationsReceivedAction(RelationBean relation) {
		// The progress dialog is closed first, whatever the result holds.
		FragmentDialogManager.closeDialog(
				getSherlockActivity().getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_REL);

		// A null or empty type list shows the empty-message text view in mView instead of the
		// list.
		if (relation.getTypes() != null && !relation.getTypes().isEmpty()) {
			updateListView(relation.getTypes());
		} else {			
			((TextView) mView.findViewById(R.id.tv_frag_document_relations)).
				setVisibility(View.VISIBLE);
		}
		
		loaded = true;
	}
	
	private void onRelationsExceptionAction() {
		// On failure only the dialog closes; loaded stays false, so the next onActivityCreated
		// loads again.
		FragmentDialogManager.closeDialog(
				getSherlockActivity().getSupportFragmentManager(),
				FragmentDialogManager.DialogTag.TAG_DIALOG_PROGRESS_REL);
	}	
    
	@Override
    public void onStart() {
        super.onStart();
    }    
	
	@Override
    public void onResume() {
    	super.onResume();
    	if (mWorker != null) {
    		// Listeners are keyed by class name, so adding this fragment again replaces its entry
    		// rather than duplicating it.
    		mWorker.addListener(this);
    	}
    }	      
}
