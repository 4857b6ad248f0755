/*
 * Binds a list of document beans to rows of the list_row_doc layout, showing title, type name,
 * scope and date for each. getView reuses recycled rows through a holder stored as the view tag.
 * The title's strike-through and color come from bit flags in the document's style value.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentStyle;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;

public class MultilineAdapter extends ArrayAdapter<DocumentBean> {

    private final List<DocumentBean> mList;
    private final LayoutInflater mInflater;

    public MultilineAdapter(final Context context, final List<DocumentBean> objects) {
        super(context, R.layout.list_row_doc, objects);
        mList = objects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewKeeper vk;

        // Only a new row is inflated and has its four text views looked up; a recycled row already
        // carries its holder as tag.
        if ( convertView == null ) {

            convertView = mInflater.inflate(R.layout.list_row_doc, null);
            vk = new ViewKeeper();
            vk.mTitle = (TextView)convertView.findViewById(R.id.tv_list_row_doc_title);
            vk.mType = (TextView)convertView.findViewById(R.id.tv_list_row_doc_type_value);
            vk.mScope = (TextView)convertView.findViewById(R.id.tv_list_row_doc_scope_value);
            vk.mDate = (TextView)convertView.findViewById(R.id.tv_list_row_doc_date);
            convertView.setTag(vk);
        } else {
            vk = (ViewKeeper)convertView.getTag();
        }

        DocumentBean doc = mList.get(position);

        vk.mTitle.setText(doc.getTitle());
        // Recycled rows keep the color and paint flags of the document they showed before, so both
        // are reset to black and no strike-through before the style bits are tested.
        vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(android.R.color.black));
        vk.mTitle.setPaintFlags(vk.mTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        // Strike-through is decided apart from the color chain below, so a document can be both
        // struck through and colored.
        if ((doc.getStyle() & DocumentStyle.STYLE_STRIKETHROUGH.getStyle()) > 0)
            vk.mTitle.setPaintFlags(vk.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Only the first matching flag sets the color, tested in the order hidden, in my list, not
        // in DB, gray, in use. For example, a style with both the hidden and gray bits shows dark
        // gray, and a style with none of them stays black.
        if ((doc.getStyle() & DocumentStyle.STYLE_HIDDEN_DOCUMENT.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.lex_gray_dark));
        else if ((doc.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_in_mylist));
        else if ((doc.getStyle() & DocumentStyle.STYLE_NOT_IN_DB.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_not_in_db));
        else if ((doc.getStyle() & DocumentStyle.STYLE_GRAY.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_gray));
        else if ((doc.getStyle() & DocumentStyle.STYLE_ACT_INUSE.getStyle()) > 0)
            vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_in_use));

        // The type code is turned into a display name; scope and date are shown as stored.
        vk.mType.setText(DocumentTypes.getDocumentName(doc.getType()));
        vk.mScope.setText(doc.getScope());
        vk.mDate.setText(doc.getDate());

        return convertView;
    }

    private class ViewKeeper {
        TextView mTitle;
        TextView mType;
        TextView mScope;
        TextView mDate;
    }
}
