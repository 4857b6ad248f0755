/*
 * Pairs each numeric document type id from DocumentType with a display name taken from the
 * sa_doc_type string array, and offers lookups by id. Names are read once, when the enum class is
 * first initialised, so Lex.getContext() must already return a context at that point, and later
 * resource or locale changes do not reach the stored names. Several grouping constants reuse the
 * id of their professional-comment sibling with a different label, so declaration order decides
 * which constant an id lookup finds.
 */
package rs.paragraf.android.paragraflex.common.utils;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;

/**
 * Enum for document types
 */
public enum DocumentTypes {
	/**
	 * Array indexes do not follow declaration order: 0 to 36 label the specific types and 37 to 47
	 * label the grouping entries, so sa_doc_type needs at least 48 items or class initialisation
	 * throws ArrayIndexOutOfBoundsException.
	 */
	TYPE_ALL_EXC(DocumentType.TYPE_ALL_EXC, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[0]),
	TYPE_ALL(DocumentType.TYPE_ALL, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[1]),
	TYPE_ACT_VERSION(DocumentType.TYPE_ACT_VERSION, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[2]),
	TYPE_REGISTER(DocumentType.TYPE_REGISTER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[3]),
	TYPE_ACT_AND_REGISTER(DocumentType.TYPE_ACT_AND_REGISTER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[4]),
	TYPE_OFFICIAL_ADVICE(DocumentType.TYPE_OFFICIAL_ADVICE, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[5]),
	TYPE_CUSTOMS_OFFICIAL_ADVICE(DocumentType.TYPE_CUSTOMS_OFFICIAL_ADVICE, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[6]),
	TYPE_LAW_PRACTICE(DocumentType.TYPE_LAW_PRACTICE, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[7]),
	TYPE_INTERNATIONAL_LAW_PRACTICE(DocumentType.TYPE_INTERNATIONAL_LAW_PRACTICE, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[8]),
	TYPE_MODEL(DocumentType.TYPE_MODEL, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[9]),
	TYPE_EUROPE_LAW(DocumentType.TYPE_EUROPE_LAW, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[10]),
	TYPE_TARIFF(DocumentType.TYPE_TARIFF, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[11]),
	TYPE_PARAGRAF_INFO_NEWS(DocumentType.TYPE_PARAGRAF_INFO_NEWS, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[12]),
	TYPE_PREMBLE_EPRESS(DocumentType.TYPE_PREMBLE_EPRESS, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[13]),

	TYPE_LEGAL_INSTRUCTOR_PROF_COMMENT(DocumentType.TYPE_LEGAL_INSTRUCTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[14]),
	TYPE_LEGAL_INSTRUCTOR_QUESTION_ANSWER(DocumentType.TYPE_LEGAL_INSTRUCTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[15]),
	/**
	 * Shares id 94500 with the constant two lines above but uses label index 37;
	 * getDocumentType(94500) and getDocumentName(94500) return that earlier constant and its
	 * index-14 label, so this one is reached only by direct reference.
	 */
	TYPE_LEGAL_INSTRUCTOR(DocumentType.TYPE_LEGAL_INSTRUCTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[37]),

	TYPE_PROF_COMMENT(DocumentType.TYPE_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[16]),
	TYPE_QUESTION_ANSWER(DocumentType.TYPE_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[17]),

	/**
	 * Same id as TYPE_PROF_COMMENT (94140) with label index 38; id lookups stop at
	 * TYPE_PROF_COMMENT first.
	 */
	TYPE_EPRESS(DocumentType.TYPE_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[38]),

	TYPE_CONSTITUTION_COURT_INFORMER_PROF_COMMENT(DocumentType.TYPE_CONSTITUTION_COURT_INFORMER_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[18]),
	TYPE_CONSTITUTION_COURT_INFORMER_QUESTION_ANSWER(DocumentType.TYPE_CONSTITUTION_COURT_INFORMER_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[19]),
	/**
	 * Like every plain-named grouping constant below it, reuses its PROF_COMMENT sibling's id, so
	 * id lookups return the sibling.
	 */
	TYPE_CONSTITUTION_COURT_INFORMER(DocumentType.TYPE_CONSTITUTION_COURT_INFORMER_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[39]),

	TYPE_BUDGET_INSPECTOR_PROF_COMMENT(DocumentType.TYPE_BUDGET_INSPECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[20]),
	TYPE_BUDGET_INSPECTOR_QUESTION_ANSWER(DocumentType.TYPE_BUDGET_INSPECTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[21]),
	TYPE_BUDGET_INSPECTOR(DocumentType.TYPE_BUDGET_INSPECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[40]),

	TYPE_TAX_INSPECTOR_PROF_COMMENT(DocumentType.TYPE_TAX_INSPECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[22]),
	TYPE_TAX_INSPECTOR_QUESTION_ANSWER(DocumentType.TYPE_TAX_INSPECTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[23]),
	TYPE_TAX_INSPECTOR(DocumentType.TYPE_TAX_INSPECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[41]),

	TYPE_CUSTOMS_INSTRUCTOR_PROF_COMMENT(DocumentType.TYPE_CUSTOMS_INSTRUCTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[24]),
	TYPE_CUSTOMS_INSTRUCTOR_QUESTION_ANSWER(DocumentType.TYPE_CUSTOMS_INSTRUCTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[25]),
	TYPE_CUSTOMS_INSTRUCTOR(DocumentType.TYPE_CUSTOMS_INSTRUCTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[42]),

	TYPE_FINANCIAL_INSTRUCTOR_PROF_COMMENT(DocumentType.TYPE_FINANCIAL_INSTRUCTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[26]),
	TYPE_FINANCIAL_INSTRUCTOR_QUESTION_ANSWER(DocumentType.TYPE_FINANCIAL_INSTRUCTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[27]),
	TYPE_FINANCIAL_INSTRUCTOR(DocumentType.TYPE_FINANCIAL_INSTRUCTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[43]),

	TYPE_INSPECTOR_PROF_COMMENT(DocumentType.TYPE_INSPECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[28]),
	TYPE_INSPECTOR_QUESTION_ANSWER(DocumentType.TYPE_INSPECTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[29]),
	TYPE_INSPECTOR(DocumentType.TYPE_INSPECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[44]),

	TYPE_LAWYER_IN_JUDICIARY_PROF_COMMENT(DocumentType.TYPE_LAWYER_IN_JUDICIARY_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[30]),
	TYPE_LAWYER_IN_JUDICIARY_QUESTION_ANSWER(DocumentType.TYPE_LAWYER_IN_JUDICIARY_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[31]),
	TYPE_LAWYER_IN_JUDICIARY(DocumentType.TYPE_LAWYER_IN_JUDICIARY_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[45]),

	TYPE_LAWYER_IN_ECONOMY_PROF_COMMENT(DocumentType.TYPE_LAWYER_IN_ECONOMY_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[32]),
	TYPE_LAWYER_IN_ECONOMY_QUESTION_ANSWER(DocumentType.TYPE_LAWYER_IN_ECONOMY_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[33]),
	TYPE_LAWYER_IN_ECONOMY(DocumentType.TYPE_LAWYER_IN_ECONOMY_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[46]),

	TYPE_LAWYER_IN_PUBLIC_SECTOR_PROF_COMMENT(DocumentType.TYPE_LAWYER_IN_PUBLIC_SECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[34]),
	TYPE_LAWYER_IN_PUBLIC_SECTOR_QUESTION_ANSWER(DocumentType.TYPE_LAWYER_IN_PUBLIC_SECTOR_QUESTION_ANSWER, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[35]),
	TYPE_LAWYER_IN_PUBLIC_SECTOR(DocumentType.TYPE_LAWYER_IN_PUBLIC_SECTOR_PROF_COMMENT, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[47]),

	TYPE_PATTERN(DocumentType.TYPE_PATTERN, Lex.getContext().getResources().getStringArray(R.array.sa_doc_type)[36]);

	/**
	 * Sets document id and name of document.
	 * @param id		document id
	 * @param name      document name
	 */
	DocumentTypes(int id, String name) {
		// Runs once per constant during class initialisation; both fields are assigned only here,
		// so each constant keeps the id and label it was declared with.
		this.mId = id;
		this.mName = name;
	}

	/**
	 * Gets document id.
	 * @return  document id
	 */
	public int getId() {
		// The id is not unique across constants (94140 belongs to both TYPE_PROF_COMMENT and
		// TYPE_EPRESS), so passing it back to getDocumentType does not always return the same
		// constant.
		return mId;
	}

	/**
	 * Gets document name.
	 * @return  document name
	 */
	@Override
	public String toString() {
		// Returns the cached label rather than the constant name, so string concatenation or any
		// toString-based rendering shows the localised text; name() still gives the identifier.
		return mName;
	}

	/**
	 * Gets the first document type with the given {@code id}.
	 * @param id  document type id
	 * @return document type, or null if none matches
	 */
	public static DocumentTypes getDocumentType(int id) {
		// Linear scan in declaration order over the array from values(); the first match wins, so
		// id 60000 yields TYPE_BUDGET_INSPECTOR_PROF_COMMENT and not TYPE_BUDGET_INSPECTOR.
		for (DocumentTypes type : DocumentTypes.values()) {
			if (type.mId == id) {
				return type;
			}
		}
		// Any id without a constant, such as 1, yields null, so callers must check before
		// dereferencing.
		return null;
	}

	/**
	 * Gets document name.
	 * @param id search parameter by code
	 * @return  document name
	 */
	public static String getDocumentName(int id) {
		// Same first-match scan as getDocumentType but returns the label directly; 86000 gives the
		// index-25 label.
		for(DocumentTypes type : values()) {
			if(type.mId == id) {
				return type.mName;
			}
		}
		// Unknown ids give an empty string instead of null, unlike getDocumentType, so the result
		// can be shown without a null check.
		return "";
	}

	/**
	 * Localised label fixed at construction and returned by toString.
	 */
	private String mName;
	/**
	 * Id from DocumentType; duplicates exist, see getDocumentType.
	 */
	private int mId;
}
