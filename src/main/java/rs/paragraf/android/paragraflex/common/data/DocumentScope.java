package rs.paragraf.android.paragraflex.common.data;

/**
 * Scope of a document type. No member is used yet.
 */
public class DocumentScope {

}
