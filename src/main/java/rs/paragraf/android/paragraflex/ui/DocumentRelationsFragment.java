/*
 * Abstract base for relation fragments whose host activity must implement OnRelationEventListener;
 * onAttach stores the host as mCallback, through which subclasses pass RelationEvent objects.
 */
package rs.paragraf.android.paragraflex.ui;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;

public abstract class DocumentRelationsFragment extends SherlockFragment {
	
	interface OnRelationEventListener {
		abstract void onEventAction(RelationEvent event);			
	}
	
	protected OnRelationEventListener mCallback;
		
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnRelationEventListener) activity;
        } catch (ClassCastException e) {
            // A host that doesn't implement the interface makes attachment fail with a new
            // ClassCastException.
            throw new ClassCastException(activity.toString()
                    		             + " must implement OnHeadlineSelectedListener"); 
        }
    }
}
