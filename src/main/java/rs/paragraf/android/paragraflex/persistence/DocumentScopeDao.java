/*
 * Answers scope lookups for a document type; getScopes returns null for any input, so callers have
 * to handle a null list.
 */
package rs.paragraf.android.paragraflex.persistence;

import java.util.List;

import rs.paragraf.android.paragraflex.common.data.DocumentScope;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;

/**
 * DAO layer for document scope logic
 */

public class DocumentScopeDao {

    public DocumentScopeDao(){}

    public List<DocumentScope> getScopes(DocumentTypes documentTypes){
        return null;
    }
}
