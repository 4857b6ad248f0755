/*
 * Fills navigation drawer rows from a list of items, each shown as a single text view holding the
 * item's label with its image drawn to the left. Rows are recycled through a holder kept in the
 * view tag, so findViewById runs once per inflated row.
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
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

    private final List<NavigationDrawerItem> mList;
    private final LayoutInflater mInflater;

    public NavigationDrawerAdapter(final Context context, final List<NavigationDrawerItem> objects) {
        super(context, R.layout.drawer_list_item, objects);
        mList = objects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewKeeper vk;

        if ( convertView == null ) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            vk = new ViewKeeper();
            // The row layout must contain a TextView with the platform id text1.
            vk.mContent = (TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(vk);
        } else {
            vk = (ViewKeeper)convertView.getTag();
        }

        NavigationDrawerItem navItem = mList.get(position);

        vk.mContent.setText(navItem.getLabel());
        // The image id goes in the left slot; zero for top, right and bottom means no drawable
        // there.
        vk.mContent.setCompoundDrawablesWithIntrinsicBounds(navItem.getImageId(), 0, 0, 0);

        return convertView;
    }

    private class ViewKeeper {
        TextView mContent;
    }
}
