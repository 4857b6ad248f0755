package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentTypesBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.ui.utils.DocTypesListAdapter;
import rs.paragraf.android.paragraflex.ui.utils.DocsTypesDocsRelationsHandler;
import rs.paragraf.android.paragraflex.ui.utils.DocsTypesDocsRelationsHandler.OnDocTypesReceivedListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Fragment that lists the types of the documents related to a document. A tap on a type asks the
 * host to show the related documents of that type.
 */
public class DocsTypesDocsRelationsFragment extends DocumentRelationsFragment
                                            implements OnDocTypesReceivedListener {

    /**
     * Argument keys. Both are read as ints in loadContent.
     */
    public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";
    public static final String BUNDLE_DATA_DOCUMENT_TYPE = "rs.paragraf.android.paragraflex.bdoctype";

    private View mView;

    //worker thread to this fragment
    protected DocsTypesDocsRelationsHandler mWorker;

    /**
     * Becomes true only after types have been received, so a failed or paused load runs again on
     * the next onActivityCreated.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When restored without a container no view is returned.
        if(container == null && savedInstanceState != null) return null;

        // The view is inflated once and reused, so returning through the back stack keeps the
        // filled list. onDestroyView detaches it so it can be attached again.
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

        // A result arriving while paused is dropped. onResume attaches this again.
        if(mWorker != null) mWorker.addListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWorker != null) mWorker.addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mView != null && mView.getParent() != null) ((ViewGroup)mView.getParent()).removeView(mView);
    }

    private void loadContent() {

        if(NetworkService.isOnline()) {
            new FragmentDialogManager.ProgressDialogBuilder(R.string.info, R.string.loading).
                    showDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

            int documentId = getArguments().getInt(BUNDLE_DATA_DOCUMENT_ID);
            int documentType = getArguments().getInt(BUNDLE_DATA_DOCUMENT_TYPE);

            mWorker = new DocsTypesDocsRelationsHandler(documentId, documentType);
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

            final DocTypesListAdapter adapter = new DocTypesListAdapter(getSherlockActivity(), types);

            // The ListView is looked up through the activity, not through mView.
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

        // A new bundle, so this fragment's own document type argument stays as it is.
        Bundle bundle = new Bundle();
        bundle.putInt(RelationEvent.BUNDLE_DATA_DOCUMENT_TYPE, type.getId());

        /**
         *  notify parent activity to redirect events
         *  to fragment which will display related documents of the selected type
         */
        RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_DOCUMENT_TYPES);
        event.setBundle(bundle);
        mCallback.onEventAction(event);
    }

    @Override
    public void onDocTypesReceived(final DocumentTypesBean bean) {

        // Called on the worker thread; with no activity attached the result is dropped.
        if(getSherlockActivity() != null) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onDocTypesReceivedAction(bean);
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

    private void onDocTypesReceivedAction(DocumentTypesBean bean) {

        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

        // A null or empty type list shows the empty-state text instead of the list.
        if(bean.getTypes() != null && !bean.getTypes().isEmpty()) {
            updateListView(bean.getTypes());
        } else {
            ((TextView) mView.findViewById(R.id.tv_frag_document_relations)).
                setVisibility(View.VISIBLE);
        }

        loaded = true;
    }

    private void onDocTypesExceptionAction() {

        // On error only the progress dialog is closed, and loaded stays false.
        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    }
}
