/*
 * Serializable set of search parameters: document type, title and keyword text, level, act type,
 * an amendments flag, sort order, a paging window, and publisher number and year. The full
 * constructor fills everything except the two publisher fields, which are only set through their
 * setters. The empty constructor leaves every field at its default (null, 0 or false). The bean
 * only holds values and checks none of them.
 */
package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;

import rs.paragraf.android.paragraflex.common.utils.ActType;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.SortTypes;

public class SearchRequestBean implements Serializable {

    private static final long serialVersionUID = 5795603128338742602L;

    // requestParams code
    private int mLimitFrom;
    /**
     * Filled from the constructor's pagePerRequest argument; the setter's parameter is named
     * limitTo but writes this same field.
     */
    private int mLimitRange;
    private DocumentTypes mDocumentType;
    private SortTypes mSortType;
    private String mTitle;
    private String mKeywords;
    /**
     * Level is a free String, not an enum like the type, sort and act type fields.
     */
    private String mDocumentLevel;
    private ActType mActType;
    private boolean mAmendments;


    /**
     * Constructors
     */
    public SearchRequestBean() {
    }

    /**
     * Builds a search query with all of its parameters.
     */
    public SearchRequestBean(DocumentTypes documentType, String optionalTitle, String keywords, boolean amendments, String level, ActType actType,
                             SortTypes sortType, int limitFrom, int pagePerRequest) {

        mLimitFrom = limitFrom;
        mLimitRange = pagePerRequest;
        mDocumentType = documentType;
        mSortType = sortType;
        mTitle = optionalTitle;
        mKeywords = keywords;
        this.mDocumentLevel = level;
        this.mActType = actType;
        this.mAmendments = amendments;
    }

    /**
     * Getters and Setters
     */
    public int getLimitFrom() {
        return mLimitFrom;
    }

    public void setLimitFrom(int limitFrom) {
        this.mLimitFrom = limitFrom;
    }

    public int getLimitRange() {
        return mLimitRange;
    }

    public void setLimitRange(int limitTo) {
        this.mLimitRange = limitTo;
    }

    public DocumentTypes getDocumentType() {
        return mDocumentType;
    }

    public void setDocumentType(DocumentTypes documentType) {
        this.mDocumentType = documentType;
    }

    public SortTypes getSortType() {
        return mSortType;
    }

    public void setSortType(SortTypes sortType) {
        this.mSortType = sortType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String optionalTitle) {
        this.mTitle = optionalTitle;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String keywords) {
        this.mKeywords = keywords;
    }

    /**
     * The accessors for level and act type keep the m prefix in their names, unlike the others, so
     * bean-style property lookup sees them as mDocumentLevel and mActType.
     */
    public String getmDocumentLevel() {
        return mDocumentLevel;
    }

    public void setmDocumentLevel(String mDocumentLevel) {
        this.mDocumentLevel = mDocumentLevel;
    }

    public ActType getmActType() {
        return mActType;
    }

    public void setmActType(ActType mActType) {
        this.mActType = mActType;
    }

    public boolean isAmendments() {
        return mAmendments;
    }

    public void setAmendments(boolean amendments) {
        this.mAmendments = amendments;
    }

    /**
     * Declared after the accessors and set by neither constructor, so these stay null until their
     * setters run.
     */
    private String publisherNumber;
    private String publisherYear;

    public String getPublisherYear() {
        return publisherYear;
    }

    public void setPublisherYear(String publisherYear) {
        this.publisherYear = publisherYear;
    }

    public String getPublisherNumber() {
        return publisherNumber;
    }

    public void setPublisherNumber(String publisherNumber) {
        this.publisherNumber = publisherNumber;
    }
}
