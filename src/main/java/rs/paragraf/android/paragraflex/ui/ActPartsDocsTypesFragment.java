package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentTypesBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.ui.utils.ActPartsDocsTypesHandler;
import rs.paragraf.android.paragraflex.ui.utils.ActPartsDocsTypesHandler.OnDocTypesReceivedListener;
import rs.paragraf.android.paragraflex.ui.utils.DocTypesListAdapter;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Fragment that lists document types related to a selected part of an act
 */ 
public class ActPartsDocsTypesFragment extends DocumentRelationsFragment 
                                       implements OnDocTypesReceivedListener {

    /**
     * Argument keys. The document id is read as an int and the act part as a String in
     * loadContent.
     */
    public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
    public static final String BUNDLE_DATA_ACT_PART = "rs.paragraf.android.paragraflex.bactpart";
    
    private View mView;
    
    //worker thread to this fragment
    protected ActPartsDocsTypesHandler mWorker;
    
    /**
     * Becomes true only after types have been received. An error or a paused load leaves it false,
     * so the next onActivityCreated loads again.
     */
    private boolean loaded = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        /**
         *  When this fragment is attached to the back stack the returned
         *  view should be null (a new view should be recreated when this fragment has been fully detached from the Activity).
         */
        if(container == null && savedInstanceState != null) return null;
        
        // The view is inflated once and reused on later onCreateView calls. onDestroyView detaches
        // it so it can be attached again.
        if(mView == null) {
            mView = inflater.inflate(R.layout.frag_document_relations, container, false);
        }
        
        return mView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        //prevent loading content each board navigating
        if(!loaded) loadContent();
        
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // When paused, null is passed to the worker's addListener. onResume attaches this again.
        if(mWorker != null) mWorker.addListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWorker != null) mWorker.addListener(this);
    }
    
    @Override
    public void onDestroyView() {
        // The cached view is removed from its parent after the base call so the next onCreateView
        // can reattach it. There is nothing to detach when no view was created or attached.
        super.onDestroyView();
        
        if(mView != null && mView.getParent() != null) ((ViewGroup)mView.getParent()).removeView(mView);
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
    
    private void loadContent() {
        
        if(NetworkService.isOnline()) {
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
            
            // Bundle.getInt returns 0 for a missing key and getString returns null, so arguments
            // must carry both keys.
            int documentId = getArguments().getInt(BUNDLE_DATA_DOCUMENT_ID);
        
            String actPart = getArguments().getString(BUNDLE_DATA_ACT_PART);
            
            mWorker = new ActPartsDocsTypesHandler(documentId, actPart);
            mWorker.addListener(this);
            mWorker.start();
            
        }else {
            AlertDialogBuilder builder = new AlertDialogBuilder(getSherlockActivity());
            builder.setTitle(R.string.info)
                .setMessage(R.string.error_no_internet) 
                .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        loadContent();
                    }
                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        //close dialog and do nothing
                    }
                });
            FragmentDialogManager.showAlertDialog(builder, DialogTag.TAG_DIALOG_ALERT);
        }
    }
    
    private void updateListView(final List<DocumentTypes> types) {
        
        ListView listView;
        
        try{
            
            // A new adapter replaces the old one on each call. The ListView is looked up through
            // the activity, not through mView.
            final DocTypesListAdapter adapter = new DocTypesListAdapter(getSherlockActivity(), types);
                    
            listView = ((ListView)getSherlockActivity().findViewById(R.id.lv_frag_document_relations));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        onItemClickAction(adapter.getItem(position));
                    }
            });
            
        }catch(ClassCastException e) {
        }
    }

    private void onItemClickAction(DocumentTypes type) {
        
        // These are the fragment's own arguments, changed in place. The bundle passed on carries
        // the document id, the act part and the chosen type id.
        Bundle bundle = getArguments();

        //type will define description of relation with selected parts of act
        bundle.putInt("rs.paragraf.android.paragraflex.bdoctype", type.getId());

        /**
         *  notify parent activity to redirect events
         *  to activity which will display reference document by relation type
         */
        RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_ACTPART_DOC_TYPES);
        event.setBundle(bundle);
        mCallback.onEventAction(event);
    }
    
    @Override
    public void onDocTypesReceived(final DocumentTypesBean types) {
        
        // The fragment may be detached by the time the worker finishes or the posted result runs.
        // In that case the result is dropped and loaded stays false.
        if(getSherlockActivity() != null) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onDocTypesReceivedAction(types);
                }
            });
        }
    }

    @Override
    public void onDocTypesException(final RelationException ex) {
        
        if(getSherlockActivity() != null) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onDocTypesExceptionAction();
                }
            });
        }
    }
    
    private void onDocTypesReceivedAction(DocumentTypesBean types) {
        
        // The progress dialog is closed before the list is filled. loaded is set only after the
        // list is filled.
        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
        
        updateListView(types.getTypes());
        
        loaded = true;
    }

    private void onDocTypesExceptionAction() {
        
        // On error only the progress dialog is closed, and loaded stays false.
        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    }
}
