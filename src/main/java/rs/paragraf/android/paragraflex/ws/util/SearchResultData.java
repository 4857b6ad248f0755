/*
 * Holds search results as a count and a list of DocumentBean objects, each stored and returned as
 * is. docs stays null until setDocs runs, and count is stored independently of the list's size.
 */
package rs.paragraf.android.paragraflex.ws.util;

import java.util.ArrayList;

import rs.paragraf.android.paragraflex.common.data.DocumentBean;

/**
 * Klasa koja sadrži informacije u vezi sa nalazima pretrage.
 *
 */
@SuppressWarnings("unused")
public class SearchResultData extends BaseData {
	private int count;
	private ArrayList<DocumentBean> docs;
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public ArrayList<DocumentBean> getDocs() {
		return docs;
	}
	public void setDocs(ArrayList<DocumentBean> docs) {
		this.docs = docs;
	}
}
