package rs.paragraf.android.paragraflex.common.utils;

public class DocumentType {

    /** Global document type for ALL documents (FTS). */
    public static final int TYPE_ALL = 255;
    /** Global document type for ALL EXCLUSIVE documents (CC FTS). */
    public static final int TYPE_ALL_EXC = 0;
    /** Global document type for collection of documents (acts and register). */
    public static final int TYPE_ACT_AND_REGISTER = 2000;
    /** Global document type for official documents. */
    public static final int TYPE_OFFICIAL_ADVICE = 10000;
    /** Hidden document type for act version. */
    public static final int TYPE_ACT_VERSION = 5000;
    /** Hidden document type for register */
    public static final int TYPE_REGISTER = 1001000;
    /** Customs official advice */
    public static final int TYPE_CUSTOMS_OFFICIAL_ADVICE = 12000;
    /** Law practice */
    public static final int TYPE_LAW_PRACTICE = 15000;
    /** International Law practice */
    public static final int TYPE_INTERNATIONAL_LAW_PRACTICE = 20000;
    /** Models */
    public static final int TYPE_MODEL = 25000;
    /** Europe law */
    public static final int TYPE_EUROPE_LAW = 30000;

    /** Tariff (Epress tarifa) **/
    public static final int TYPE_TARIFF = 35000;

    /** Paragraf Info news (Epress Informator) **/
    public static final int TYPE_PARAGRAF_INFO_NEWS = 37000;

    /** Epress - Informer of Constitution court */
    public static final int TYPE_CONSTITUTION_COURT_INFORMER_PROF_COMMENT = 51000;

    /** Epress - Informer of Constitution court questions section (Epress Informator
     * Ustavnog suda - Dijete cvijete) */
    public static final int TYPE_CONSTITUTION_COURT_INFORMER_QUESTION_ANSWER = 52000;

    /** Epress - Informer of budget inspector */
    public static final int TYPE_BUDGET_INSPECTOR_PROF_COMMENT = 60000;

    /** Epress - Informer of budget inspector questions section (Epress Informator
     *  Budjetskog inspektora - Dijete cvijete) */
    public static final int TYPE_BUDGET_INSPECTOR_QUESTION_ANSWER = 65000;

    /** Epress - Informer of tax inspector */
    public static final int TYPE_TAX_INSPECTOR_PROF_COMMENT = 75000;

    /** Epress - Informer of tax inspector questions section (Epress Informator
     *  Razreskog inspektora - Dijete cvijete) */
    public static final int TYPE_TAX_INSPECTOR_QUESTION_ANSWER = 80000;

    /** Epress - Informer of customs instructor */
    public static final int TYPE_CUSTOMS_INSTRUCTOR_PROF_COMMENT = 85000;

    /** Epress - Informer of customs instructor questions section (Epress Informator
     *  Carinskog inspektora - Dijete cvijete) */
    public static final int TYPE_CUSTOMS_INSTRUCTOR_QUESTION_ANSWER = 86000;

    /** Epress- Informer of inspector */
    public static final int TYPE_INSPECTOR_PROF_COMMENT = 92500;

    /** Epress - Informer of inspector questions section (Epress Informator
     * Inspektora - Dijete cvijete) */
    public static final int TYPE_INSPECTOR_QUESTION_ANSWER = 93000;

    /** Epress Informer legal instructor */
    public static final int TYPE_LEGAL_INSTRUCTOR_PROF_COMMENT = 94500;

    /** Epress Informer legal instructor questions section (Epress Informator
     * Pravni instruktor - Dijete cvijete) */
    public static final int TYPE_LEGAL_INSTRUCTOR_QUESTION_ANSWER = 94550;

    /** Epress - Informer of financial instructor */
    public static final int TYPE_FINANCIAL_INSTRUCTOR_PROF_COMMENT = 94300;

    /** Epress - Informer of financial instructor questions section (Informator
     *  Financijskog inspektora - Dijete cvijete) */
    public static final int TYPE_FINANCIAL_INSTRUCTOR_QUESTION_ANSWER = 94350;

    /** Epress Informer professional comment **/
    public static final int TYPE_PROF_COMMENT = 94140;

    /** Epress Informer Question - Answer (NWD) **/
    public static final int TYPE_QUESTION_ANSWER = 94160;

    /** Legal Practice (Epress Pravna praksa) **/
    public static final int TYPE_PATTERN = 95000;

    /** For epress pretplata */
    public static final int TYPE_PREMBLE_EPRESS = 100001;

    /** Epress - Advisor in judiciary  */
    public static final int TYPE_LAWYER_IN_JUDICIARY_PROF_COMMENT = 41000;

    /** Epress - Advisor  in judiciary questions section (Epress Advokat u pravosudju -
     * Dijete cvijete)  */
    public static final int TYPE_LAWYER_IN_JUDICIARY_QUESTION_ANSWER = 41500;

    /** Epress - Advisor  in economy  */
    public static final int TYPE_LAWYER_IN_ECONOMY_PROF_COMMENT = 43000;

    /** Epress - Advisor  in economy questions section (Epress Advokat u privredi -
     * Dijete cvijete)  */
    public static final int TYPE_LAWYER_IN_ECONOMY_QUESTION_ANSWER = 43500;

    /** Epress - Advisor in public sector */
    public static final int TYPE_LAWYER_IN_PUBLIC_SECTOR_PROF_COMMENT = 70000;

    /** Epress - Advisor in public sector questions section (Epress Advokat u javnom sektoru -
     * Dijete cvijete) */
    public static final int TYPE_LAWYER_IN_PUBLIC_SECTOR_QUESTION_ANSWER = 70500;

}
