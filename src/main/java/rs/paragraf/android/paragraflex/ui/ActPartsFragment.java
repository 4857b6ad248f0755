package rs.paragraf.android.paragraflex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.ActPartsBean;
import rs.paragraf.android.paragraflex.common.utils.NetworkService;
import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.ui.utils.ActPartsHandler;
import rs.paragraf.android.paragraflex.ui.utils.ActPartsHandler.OnActPartsReceivedListener;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.AlertDialogBuilder;
import rs.paragraf.android.paragraflex.ui.utils.FragmentDialogManager.DialogTag;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * Fragment that lists the parts of an act that have related documents. A tap on a part asks the
 * host to show the document types related to that part.
 */
public class ActPartsFragment extends DocumentRelationsFragment
                              implements OnActPartsReceivedListener {

    /**
     * Argument key. The document id is read as an int in loadContent.
     */
    public static final String BUNDLE_DATA_DOCUMENT_ID = "rs.paragraf.android.paragraflex.bdocid";

    private View mView;

    //worker thread to this fragment
    protected ActPartsHandler mWorker;

    /**
     * Becomes true only after parts have been received, so a failed or paused load runs again on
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

            mWorker = new ActPartsHandler(documentId);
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

    private void updateListView(final String[] actParts) {

        ListView listView;

        try{

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(),
                    R.layout.list_row_image_text, R.id.tv_list_row_image_text, actParts);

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

    private void onItemClickAction(String actPart) {

        // The part is passed on as listed, with its relation_act_part prefix; the web service
        // call splits on that prefix.
        Bundle bundle = new Bundle();
        bundle.putString(RelationEvent.BUNDLE_DATA_ACTPART, actPart);

        /**
         *  notify parent activity to redirect events
         *  to fragment which will display document types related to the selected part
         */
        RelationEvent event = new RelationEvent(this, RelationEventType.TYPE_ACTPART);
        event.setBundle(bundle);
        mCallback.onEventAction(event);
    }

    @Override
    public void onActPartsReceived(final ActPartsBean actParts) {

        // Called on the worker thread; with no activity attached the result is dropped.
        if(getSherlockActivity() != null) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onActPartsReceivedAction(actParts);
                }
            });
        }
    }

    @Override
    public void onActPartsException(final RelationException exception) {

        if(getSherlockActivity() != null) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) onActPartsExceptionAction();
                }
            });
        }
    }

    private void onActPartsReceivedAction(ActPartsBean actParts) {

        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);

        // A null or empty part list (an error reply has none) shows the empty-state text instead
        // of the list.
        if(actParts.getActParts() != null && actParts.getActParts().length > 0) {
            updateListView(actParts.getActParts());
        } else {
            ((TextView) mView.findViewById(R.id.tv_frag_document_relations)).
                setVisibility(View.VISIBLE);
        }

        loaded = true;
    }

    private void onActPartsExceptionAction() {

        // On error only the progress dialog is closed, and loaded stays false.
        FragmentDialogManager.closeDialog(getSherlockActivity().getSupportFragmentManager(), DialogTag.TAG_DIALOG_PROGRESS);
    }
}
