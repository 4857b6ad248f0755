package rs.paragraf.android.paragraflex.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;

/**
 * Adapter that shows each DocumentTypes entry as its toString() text in a single TextView row of
 * list_row_image_text.
 */
public class DocTypesListAdapter extends ArrayAdapter<DocumentTypes>{

	private List<DocumentTypes> mList;
	
	private LayoutInflater mInflater;
	
	public DocTypesListAdapter(Context context, List<DocumentTypes> objects) {
		super(context, R.layout.list_row_image_text, objects);

		mList = objects;
		mInflater = LayoutInflater.from(context);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A row is inflated only when there is no recycled view to reuse. Its ViewKeeper is stored
		// as the view's tag, so reused rows skip findViewById.
		if(convertView==null){
			
			convertView = mInflater.inflate(R.layout.list_row_image_text, null);
			
			ViewKeeper vk = new ViewKeeper();
			
			vk.mContent = (TextView) convertView
					.findViewById(R.id.tv_list_row_image_text);
			
			convertView.setTag(vk);
		}

		ViewKeeper vk = (ViewKeeper) convertView.getTag();
		// The item is read from mList, the same list given to the ArrayAdapter constructor.
		DocumentTypes docType = mList.get(position);
		
		vk.mContent.setText(docType.toString());

		return convertView;
	}

	// I do not expect following fields to exist in an object outside this
	// Adapter class, so I will keep references to them here, instead of
	// calling findViewById() every time in getView() method, what is slow.
	private class ViewKeeper {
		TextView mContent;
	}
}
