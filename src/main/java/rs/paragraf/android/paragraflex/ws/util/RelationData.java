/*
 * Holds four independent boolean flags for hierarchy, history, documents and act parts, each with
 * a plain getter and setter on top of BaseData. Every flag starts false, as Java boolean fields
 * do, until its setter is called.
 */
package rs.paragraf.android.paragraflex.ws.util;

public class RelationData extends BaseData {
	private boolean hierarchyRelated;
	private boolean historyRelated;
	private boolean documentsRelated;
	private boolean actPartsRelated;

	public boolean isHierarchyRelated() {
		return hierarchyRelated;
	}

	public void setHierarchyRelated(boolean hierarchyRelated) {
		this.hierarchyRelated = hierarchyRelated;
	}

	public boolean isHistoryRelated() {
		return historyRelated;
	}

	public void setHistoryRelated(boolean historyRelated) {
		this.historyRelated = historyRelated;
	}

	public boolean isDocumentsRelated() {
		return documentsRelated;
	}

	public void setDocumentsRelated(boolean documentsRelated) {
		this.documentsRelated = documentsRelated;
	}

	public boolean isActPartsRelated() {
		return actPartsRelated;
	}

	public void setActPartsRelated(boolean actPartsRelated) {
		this.actPartsRelated = actPartsRelated;
	}
}
