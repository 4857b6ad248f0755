/*
 * Lists the two hierarchy directions, superior and subordinate, for a document. A tap sends a
 * RelationEvent of the matching type to mCallback, which is inherited from
 * DocumentRelationsFragment.
 */
package rs.paragraf.android.paragraflex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.utils.HierarchyType;
import rs.paragraf.android.paragraflex.common.utils.RelationEventType;
import rs.paragraf.android.paragraflex.ui.utils.HierarchyTypesListAdapter;
import rs.paragraf.android.paragraflex.ui.utils.RelationEvent;

public class HierarchyRelationTypesFragment extends DocumentRelationsFragment {
	
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null && savedInstanceState != null) {
			return null;
		}
		// Unlike the retained WebView in DocumentTextFragment, a new layout is inflated on every
		// view creation.
		mView = inflater.inflate(R.layout.frag_document_relations, container, false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The list view is found through the activity, not mView, so this relies on the layout
		// already being attached to the activity.
		updateListView();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	private void updateListView() {
		// List positions follow this order: position 0 is TYPE_SUPER and position 1 is TYPE_SUB.
		ArrayList<HierarchyType> types = new ArrayList<HierarchyType>();
		types.add(HierarchyType.TYPE_SUPER);
		types.add(HierarchyType.TYPE_SUB);
		final HierarchyTypesListAdapter adapter = new HierarchyTypesListAdapter(getSherlockActivity(), types);
		ListView listView = (ListView) getSherlockActivity().findViewById(R.id.lv_frag_document_relations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				onItemClickAction(adapter.getItem(position));
			}
		});
	}
	
	/**
	 * TYPE_SUB maps to TYPE_HIERARCHYSUB and TYPE_SUPER to TYPE_HIERARCHYSUP; mCallback is used
	 * without a null check.
	 */
	private void onItemClickAction(HierarchyType type) {
		switch (type) {
		case TYPE_SUB:
			mCallback.onEventAction(new RelationEvent(this, RelationEventType.TYPE_HIERARCHYSUB));
			break;
		
		case TYPE_SUPER:
			mCallback.onEventAction(new RelationEvent(this, RelationEventType.TYPE_HIERARCHYSUP));
			break;

		default:
			break;
		}
	}

}
