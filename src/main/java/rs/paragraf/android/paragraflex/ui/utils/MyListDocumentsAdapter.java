/*
 * Lists the documents inside one of the user's lists, with title, type, scope and date in each
 * row, plus move and delete controls whose taps reach a callback as the row position. When the
 * Cyrillic preference is on, title, type and scope are converted from Latin script before display.
 * Row styling follows bit flags of the document's style value. The title background shows whether
 * the row is checked in the parent ListView.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.utils.CharConvertor;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.Preferences;

public class MyListDocumentsAdapter extends ArrayAdapter<DocumentBean> {

    private final List<DocumentBean> mList;
    private final LayoutInflater mInflater;
    private final OnBackViewClickListener mListener;

    public MyListDocumentsAdapter(final Context context, final List<DocumentBean> objects,
                                  OnBackViewClickListener listener) {
        super(context, R.layout.snippet_mylist_docs_item, objects);
        mList = objects;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    /**
     * Declares ids stable, and each id is the row position as returned by getItemId, so row 3 has
     * id 3.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewKeeper vk;

        // New rows inflate and cache six views in the holder; recycled rows reuse the holder from
        // the tag.
        if ( convertView == null ) {

            convertView = mInflater.inflate(R.layout.snippet_mylist_docs_item, null);
            vk = new ViewKeeper();
            vk.mTitle = (TextView)convertView.findViewById(R.id.tv_list_row_doc_title);
            vk.mType = (TextView)convertView.findViewById(R.id.tv_list_row_doc_type_value);
            vk.mScope = (TextView)convertView.findViewById(R.id.tv_list_row_doc_scope_value);
            vk.mDate = (TextView)convertView.findViewById(R.id.tv_list_row_doc_date);
            vk.mDelete = (TextView)convertView.findViewById(R.id.tv_mylist_docs_item_delete);
            vk.mMove = (TextView)convertView.findViewById(R.id.tv_mylist_docs_item_move);

            convertView.setTag(vk);
        } else {
            vk = (ViewKeeper)convertView.getTag();
        }

        DocumentBean doc = mList.get(position);

        String title = doc.getTitle();
        String type = DocumentTypes.getDocumentName(doc.getType());
        String scope = doc.getScope();

        // Conversion changes only the local strings used for display; the bean keeps its original
        // text. The date is not converted.
        if (Preferences.getCyr()) {
            title = CharConvertor.latinToCyrilic(title);
            type = CharConvertor.latinToCyrilic(type);
            scope = CharConvertor.latinToCyrilic(scope);
        }

        vk.mTitle.setText(title);

        // Color and strike-through are reset so a recycled row does not keep the previous
        // document's styling.
        vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(android.R.color.black));
        vk.mTitle.setPaintFlags(vk.mTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        // Strike-through is set apart from the color choice below.
        if ((doc.getStyle() & DocumentStyle.STYLE_STRIKETHROUGH.getStyle()) > 0)
            vk.mTitle.setPaintFlags(vk.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The first matching flag wins, tested as hidden, not in DB, gray, in use; this chain has
        // no in-my-list color. For example, a style with both the not-in-DB and in-use bits shows
        // the not-in-DB color.
        if ((doc.getStyle() & DocumentStyle.STYLE_HIDDEN_DOCUMENT.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.lex_gray_dark));
        else if ((doc.getStyle() & DocumentStyle.STYLE_NOT_IN_DB.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_not_in_db));
        else if ((doc.getStyle() & DocumentStyle.STYLE_GRAY.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_gray));
        else if ((doc.getStyle() & DocumentStyle.STYLE_ACT_INUSE.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_in_use));

        vk.mType.setText(type);
        vk.mScope.setText(scope);
        vk.mDate.setText(doc.getDate());
        // Without a callback, move and delete get no handler here. With one, both controls carry
        // the current position in their tag.
        if ( mListener != null ) {
            vk.mDelete.setOnClickListener(mClickListener);
            vk.mMove.setOnClickListener(mClickListener);
            vk.mDelete.setTag(position);
            vk.mMove.setTag(position);
        }

        // The parent is cast to ListView, so this adapter works only inside a ListView. Checked
        // rows get a blue title background and others white, and every bind rewrites it so
        // recycled rows stay correct.
        boolean isSelected = ((ListView) parent).isItemChecked(position);
        vk.mTitle.setBackgroundColor(isSelected ? Color.BLUE : Color.WHITE);

        return convertView;
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set during binding.
            Integer tag = (Integer)v.getTag();
            if ( mListener == null || tag == null )
                return;

            // Dispatches by view id to move or delete; any other id is ignored.
            switch (v.getId()) {
                case R.id.tv_mylist_docs_item_move:
                    mListener.onMoveClick(tag);
                    break;
                case R.id.tv_mylist_docs_item_delete:
                    mListener.onDeleteClick(tag);
                    break;
            }
        }
    };

    private class ViewKeeper {
        TextView mTitle;
        TextView mType;
        TextView mScope;
        TextView mDate;
        TextView mMove;
        TextView mDelete;
    }

    /**
     * Each method receives the row position of the tapped control.
     */
    public interface OnBackViewClickListener {
        void onMoveClick(int position);
        void onDeleteClick(int position);
    }
}
