package rs.paragraf.android.paragraflex.common.utils;

public enum RelationEventType {
	TYPE_HIERARCHY,			/** hierarchy */
	TYPE_HIERARCHYSUP,		/** dobavlja listu nadredjenih akata */
	TYPE_HIERARCHYSUB,		/** dobavlja listu podredjenih akata */
	TYPE_HISTORY,			/** dobavlja listu istorija akata */
	TYPE_DOCUMENTS,			/** dobavlja listu povezanih akata */
	TYPE_ACTPARTS,			/** dobavlja listu delova akata */
	TYPE_DOCUMENT_TYPES,
	TYPE_ACTPART,			/** dobavlja listu delova akata */
	TYPE_ACTPART_DOC_TYPES,
	TYPE_DOCUMENT,			/** radi ucitavanja akta koji se moze naci u nekom tekstu */
	TYPE_NO_DOCS_IN_RELATION
}
