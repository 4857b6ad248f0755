/*
 * Shows the user's lists, each as a row with title, item count and edit and delete controls, and
 * forwards taps on those controls to a callback as the row position. The backing list can be
 * swapped with updateModel. getCount, getItem, getView and getMyList all read that current list
 * rather than the one held by ArrayAdapter. One shared click listener serves every row, and each
 * control's tag carries the position it was last bound to.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.MyList;

public class MyListAdapter extends ArrayAdapter<MyList> {
    private List<MyList> mList;
    private LayoutInflater mInflater;
    private OnBackViewClickListener mListener;

    public MyListAdapter(final Context ctx, final List<MyList> list, final OnBackViewClickListener listener) {
        super(ctx, R.layout.snippet_mylist_item, list);
        // A null list becomes an empty one for the lookups and the count in this class, while the
        // superclass keeps the list exactly as passed.
        mList = list == null ? new ArrayList<MyList>() : list;
        mInflater = LayoutInflater.from(ctx);
        mListener = listener;
    }

    /**
     * Updates mList
     */
    public void updateModel(final List<MyList> list) {
        // The new list replaces the old one for this class only; the superclass still holds the
        // list given to the constructor. The list must not be null, since getCount calls size() on
        // it.
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counted from mList, so a list passed to updateModel is reflected right away.
        return mList.size();
    }

    @Override
    public MyList getItem(int position) {
        return mList.get(position);
    }

    /**
     * Returns mList
     */
    public List<MyList> getModel() {
        return mList;
    }

    /**
     * Returns MyList from mList by id.
     * @return MyList
     */
    public MyList getMyList(final int id) {
        // A linear scan that returns the first list whose id matches, or null when none does.
        MyList mylist = null;
        for ( MyList l : mList ) {
            if ( l.getId() == id ) {
                mylist = l;
                break;
            }
        }
        return mylist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewKeeper viewKeeper;

        if ( convertView == null ) {
            viewKeeper = new ViewKeeper();
            convertView = mInflater.inflate(R.layout.snippet_mylist_item, null);
            viewKeeper.mEdit = (TextView)convertView.findViewById(R.id.tv_mylist_item_edit);
            viewKeeper.mDelete = (TextView)convertView.findViewById(R.id.tv_mylist_item_delete);
            viewKeeper.mCount = (TextView)convertView.findViewById(R.id.c_mylist_item_count);
            viewKeeper.mTitle = (TextView)convertView.findViewById(R.id.tv_mylist_item_title);

            convertView.setTag(viewKeeper);
        } else {
            viewKeeper = (ViewKeeper)convertView.getTag();
        }
        MyList mylist = mList.get(position);

        viewKeeper.mCount.setText(mylist.getQuantity());
        viewKeeper.mTitle.setText(mylist.getTitle());

        // Handlers are cleared first because recycled rows keep the listeners of their previous
        // list. Without this, a row for a list with no user could still fire edit or delete.
        viewKeeper.mEdit.setOnClickListener(null);
        viewKeeper.mDelete.setOnClickListener(null);

        if ( mListener != null ) {
            // The controls are active only when a callback was given and the list has a user set.
            if ( mylist.getUser() != null ) {
                viewKeeper.mEdit.setOnClickListener(mClickListener);
                viewKeeper.mDelete.setOnClickListener(mClickListener);
                viewKeeper.mEdit.setTag(position);
                viewKeeper.mDelete.setTag(position);
            }
        }
        return convertView;
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position set in getView, so the index passed to the callback matches
            // mList; a null tag means the control was never bound.
            Integer tag = (Integer)v.getTag();
            if ( mListener == null || tag == null )
                return;

            // The view id decides which callback runs; taps on any other view are ignored.
            switch (v.getId()) {
                case R.id.tv_mylist_item_edit:
                    mListener.onEditClick(tag);
                    break;
                case R.id.tv_mylist_item_delete:
                    mListener.onDeleteClick(tag);
                    break;
            }
        }
    };


    private class ViewKeeper {
        TextView mEdit;
        TextView mDelete;
        TextView mCount;
        TextView mTitle;
    }

    public interface OnBackViewClickListener {
        void onEditClick(int position);
        void onDeleteClick(int position);
    }
}
