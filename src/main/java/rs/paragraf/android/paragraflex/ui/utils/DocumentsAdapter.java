/*
 * Binds a list of DocumentBean rows to a ListView row layout, converting text to Cyrillic when
 * that preference is on and deriving the title's colour and strike-through from the bit flags in
 * the document's style. The rows' add and title views report clicks by list position to an
 * optional OnBackViewClickListener through one shared click listener. The list reference can be
 * swapped with updateModel, after which all lookups read the new list.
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

public class DocumentsAdapter extends ArrayAdapter<DocumentBean> {

	private final LayoutInflater mInflater;

	/**
	 * Not final, because updateModel replaces it; getCount, getItem, getDocument and getView all
	 * read this field rather than the list held by ArrayAdapter.
	 */
	private List<DocumentBean> mDocuments;

	/**
	 * May be null, in which case getView attaches no click handling and stores no position tags on
	 * the add and title views.
	 */
	private final OnBackViewClickListener mListener;

	public DocumentsAdapter(Context context, List<DocumentBean> objects,
			OnBackViewClickListener listener) {

		super(context, R.layout.snippet_doc_item, objects);
		this.mDocuments = objects;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
	}

	/**
	 * Only mDocuments is swapped. getCount() and getItem() below read mDocuments, so they follow
	 * the new list.
	 */
	public void updateModel(List<DocumentBean> objects) {
		this.mDocuments = objects;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reads the swapped list, so the count stays correct after updateModel even though the
		// superclass still holds the original list.
		return mDocuments.size();
	}

	@Override
	public DocumentBean getItem(int position) {
		return mDocuments.get(position);
	}

	public List<DocumentBean> getModel() {
		return mDocuments;
	}
	
	public DocumentBean getDocument(int documentId) {

		// Linear scan that returns the first document whose id matches, or null when no document
		// has that id or the list is empty.
		DocumentBean document = null;
		
		for (DocumentBean documentBean : mDocuments) {
			if (documentBean.getId()==documentId) {
				document = documentBean;
				break;
			}			
		}
		
		return document;
	}
	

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

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.snippet_doc_item, null);

			ViewKeeper vk = new ViewKeeper();

			vk.mTitle = (TextView) convertView
					.findViewById(R.id.tv_list_row_doc_title);

			vk.mType = (TextView) convertView
					.findViewById(R.id.tv_list_row_doc_type_value);

			vk.mScope = (TextView) convertView
					.findViewById(R.id.tv_list_row_doc_scope_value);

			vk.mDate = (TextView) convertView
					.findViewById(R.id.tv_list_row_doc_date);

			vk.mAdd = (TextView) convertView
					.findViewById(R.id.tv_doc_item_add);

			vk.mBackTitle = (TextView) convertView
					.findViewById(R.id.tv_doc_item_title);

			convertView.setTag(vk);
		}

		// The tag was set when the view was first inflated, so recycled views skip the
		// findViewById lookups.
		ViewKeeper vk = (ViewKeeper) convertView.getTag();
		DocumentBean doc = mDocuments.get(position);

		String title = doc.getTitle();
		String type = DocumentTypes.getDocumentName(doc.getType());
		String scope = doc.getScope();

		// Type is converted together with title and scope, so all three visible texts use the same
		// script.
		if (Preferences.getCyr()) {
			title = CharConvertor.latinToCyrilic(title);
			type = CharConvertor.latinToCyrilic(type);
			scope = CharConvertor.latinToCyrilic(scope);
		}

		// Recycled rows keep the previous row's colour and paint flags, so black and no
		// strike-through are restored before this document's style is applied.
		vk.mTitle.setText(title);
		// restore default
		vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(
				android.R.color.black));
		// strike through and regular text
		vk.mTitle.setPaintFlags(vk.mTitle.getPaintFlags()
				& (~Paint.STRIKE_THRU_TEXT_FLAG));

		// Strike-through is independent of the colour chain below, so a document can be both
		// struck through and coloured.
		if ((doc.getStyle() & DocumentStyle.STYLE_STRIKETHROUGH.getStyle()) > 0) {
			vk.mTitle.setPaintFlags(vk.mTitle.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Only the first matching flag in this chain sets the colour, and the hidden flag takes
		// precedence over all others. For example, a style with both the in-my-list and future-act
		// bits set gives magenta, while the future-act bit alone gives dark holo blue. A style
		// with none of these bits keeps the black set above.
		if ((doc.getStyle() & DocumentStyle.STYLE_HIDDEN_DOCUMENT.getStyle()) > 0) {
			vk.mTitle.setTextColor(Lex.getContext().getResources()
					.getColor(R.color.lex_gray_dark));
		} else if ((doc.getStyle() & DocumentStyle.STYLE_IN_MYLIST.getStyle()) > 0) {
			if ((doc.getStyle() & DocumentStyle.STYLE_ACT_FUTURE.getStyle()) > 0) {
				vk.mTitle.setTextColor(Lex.getContext().getResources()
						.getColor(R.color.magenta));
			}else{
				vk.mTitle.setTextColor(Lex.getContext().getResources()
						.getColor(R.color.doc_style_in_mylist));
			}
		} else if ((doc.getStyle() & DocumentStyle.STYLE_ACT_FUTURE.getStyle()) > 0) {
			vk.mTitle.setTextColor(Lex.getContext().getResources()
					.getColor(R.color.holo_blue_dark));
		} else if ((doc.getStyle() & DocumentStyle.STYLE_NOT_IN_DB.getStyle()) > 0) {
			vk.mTitle.setTextColor(Lex.getContext().getResources()
					.getColor(R.color.doc_style_not_in_db));
		}else if ((doc.getStyle() & DocumentStyle.STYLE_GRAY.getStyle()) > 0) {
			vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_gray));
		}else if ((doc.getStyle() & DocumentStyle.STYLE_ACT_INUSE.getStyle()) > 0) {
			vk.mTitle.setTextColor(Lex.getContext().getResources().getColor(R.color.doc_style_in_use));
		}

		vk.mType.setText(type);
		vk.mScope.setText(scope);
		vk.mDate.setText(doc.getDate());

		// The position is stored as the view's tag so that the shared listener can recover which
		// row was clicked; a rebind of a recycled view overwrites it with the new position.
		if (mListener != null) {
			vk.mAdd.setOnClickListener(mClickListener);
			vk.mBackTitle.setOnClickListener(mClickListener);
			vk.mAdd.setTag(Integer.valueOf(position));
			vk.mBackTitle.setTag(Integer.valueOf(position));
		}

		// Different background for selected row
		boolean isChecked = ((ListView) parent).isItemChecked(position);

		// Assumes the parent is a ListView, because the cast fails otherwise; checked rows get a
		// blue title background and all other rows white.
		vk.mTitle.setBackgroundColor(isChecked ? Color.BLUE : Color.WHITE);

		return convertView;
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A view whose tag was never set, because no listener was given at bind time, returns
			// here without doing anything.
			Integer tag = (Integer) v.getTag();

			if (mListener == null || tag == null)
				return;

			// The view id decides the callback: the add view calls onAddClick and the title view
			// calls onBackTitleClick, both with the row position.
			switch (v.getId()) {

			case R.id.tv_doc_item_add:

				mListener.onAddClick(tag.intValue());
				break;

			case R.id.tv_doc_item_title:

				mListener.onBackTitleClick(tag.intValue());
				break;
			}
		}
	};

	// I do not expect following fields to exist in an object outside this
	// Adapter class, so I will keep references to them here, instead of
	// calling findViewById() every time in getView() method, what is slow.
	private class ViewKeeper {
		TextView mTitle;
		TextView mType;
		TextView mScope;
		TextView mDate;
		TextView mAdd;
		TextView mBackTitle;
	}

	/**
	 * Callbacks receive the list position, not the document id, so callers resolve the document
	 * with getItem.
	 */
	public static interface OnBackViewClickListener {
		public void onAddClick(int position);

		public void onBackTitleClick(int position);
	}
}
