/*
 * Adapts a list of RelationType values to list rows, where each row is a single TextView showing
 * the type's name with its drawable on the left. getView reuses recycled row views and caches the
 * TextView in a holder stored as the view's tag, so findViewById runs only once per inflated row.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.utils.RelationType;

public class RelationListAdapter extends ArrayAdapter<RelationType>
{
	/**
	 * This is the same list handed to the superclass, and getView reads rows from it directly by
	 * position.
	 */
	private List<RelationType> mList;
  
    private LayoutInflater mInflater;
	
	public RelationListAdapter(Context context, 
			List<RelationType> objects)
	{
		super(context, R.layout.list_row_image_text, objects);
        mList = objects;
        System.out.println("size "+mList.size());
        mInflater = LayoutInflater.from(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewKeeper viewKeeper;
        
        // A row is inflated only when no recycled view is supplied. The holder set as the tag here
        // is what the else branch casts back.
        if(convertView == null)
        {
            convertView = mInflater.
            		inflate(R.layout.list_row_image_text, null);
            
            viewKeeper = new ViewKeeper();
            
            viewKeeper.mContent = (TextView)convertView.
            		findViewById(R.id.tv_list_row_image_text);
            
            convertView.setTag(viewKeeper);
        }
        else
        {
            viewKeeper = (ViewKeeper)convertView.getTag();
        }

        RelationType type = mList.get(position);
        viewKeeper.mContent.setText(type.getName());
        // The drawable goes on the left only. The zeros for top, right and bottom mean no drawable
        // on those sides.
        viewKeeper.mContent.setCompoundDrawablesWithIntrinsicBounds(
        		type.getDrawableId(), 0, 0, 0);
        
        return convertView;
    }
	
	private class ViewKeeper
	{
		TextView mContent;
	}
}
