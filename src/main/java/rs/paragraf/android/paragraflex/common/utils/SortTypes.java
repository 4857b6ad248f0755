/*
 * Assigns each sort option a numeric id that differs from ordinal(); setId changes the shared
 * constant for every caller.
 */
package rs.paragraf.android.paragraflex.common.utils;

public enum SortTypes {	
	SORT_BY_DOCUMENT_TITLE (0),
	SORT_BY_DOCUMENT_DATE (1),
	SORT_BY_DOCUMENT_TYPE (5),
	SORT_BY_DOCUMENT_TITLE_DESC (3),
	SORT_BY_DOCUMENT_DATE_DESC (4),
	SORT_BY_DOCUMENT_TYPE_DESC (2);
	
	private int id;
	
	SortTypes(int id){
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	
}
