/*
 * Serializable value holder for one document entry. It carries a numeric id, type and style codes,
 * display text, pairs of primary and alternate URLs for several views of the document, and four
 * flags saying which kinds of related content exist. It has no logic beyond getters and setters,
 * and toString returns the title. LastUsedBean keeps lists of these and passes one to DocumentDao
 * when a document is used, and SearchResultBean holds a list of them with a count.
 */
package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;

public class DocumentBean implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 3163618921543487694L;

    /**
     * int fields default to 0 when never set, so 0 cannot be told apart from a missing value.
     */
    private int id;

    private int type;

    private int style;

    private String title;
    private String scope;
    private String date;

    /**
     * Each URL comes with an Alt twin; the two are stored independently, and nothing here chooses
     * between them or fills one from the other.
     */
    private String url;
    private String urlAlt;

    private String aboutUrl;
    private String aboutUrlAlt;

    private String aboutActUrl;
    private String aboutActUrlAlt;

    private String remarkUrl;
    private String remarkUrlAlt;

    private String markedUrl;
    private String markedUrlAlt;

    private String correctionUrl;
    private String correctionUrlAlt;

    /**
     * Flags default to false, so an unset flag reads the same as one explicitly set to false.
     */
    private boolean hierarchyRelated;
    private boolean historyRelated;
    private boolean documentRelated;
    private boolean actPartRelated;

    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getScope() {
        return scope;
    }


    public void setScope(String scope) {
        this.scope = scope;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public String getAboutUrl() {
        return aboutUrl;
    }


    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }


    public String getAboutActUrl() {
        return aboutActUrl;
    }


    public void setAboutActUrl(String aboutActUrl) {
        this.aboutActUrl = aboutActUrl;
    }


    public String getRemarkUrl() {
        return remarkUrl;
    }


    public void setRemarkUrl(String remarkUrl) {
        this.remarkUrl = remarkUrl;
    }


    public String getMarkedUrl() {
        return markedUrl;
    }


    public void setMarkedUrl(String markedUrl) {
        this.markedUrl = markedUrl;
    }


    public String getDate() {
        return date;
    }


    public void setDate(String date) {
        this.date = date;
    }


    public int getStyle() {
        return style;
    }


    public void setStyle(int style) {
        this.style = style;
    }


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


    public boolean isDocumentRelated() {
        return documentRelated;
    }


    public void setDocumentRelated(boolean documentRelated) {
        this.documentRelated = documentRelated;
    }


    public boolean isActPartRelated() {
        return actPartRelated;
    }


    public void setActPartRelated(boolean actPartRelated) {
        this.actPartRelated = actPartRelated;
    }


    public String getCorrectionUrl() {
        return correctionUrl;
    }


    public void setCorrectionUrl(String correctionUrl) {
        this.correctionUrl = correctionUrl;
    }

    /**
     * Alternate-URL accessors follow; each mirrors its primary counterpart above with no fallback.
     */
    public String getUrlAlt() {
        return urlAlt;
    }

    public void setUrlAlt(String urlAlt) {
        this.urlAlt = urlAlt;
    }

    public String getAboutUrlAlt() {
        return aboutUrlAlt;
    }

    public void setAboutUrlAlt(String aboutUrlAlt) {
        this.aboutUrlAlt = aboutUrlAlt;
    }

    public String getAboutActUrlAlt() {
        return aboutActUrlAlt;
    }

    public void setAboutActUrlAlt(String aboutActUrlAlt) {
        this.aboutActUrlAlt = aboutActUrlAlt;
    }

    public String getRemarkUrlAlt() {
        return remarkUrlAlt;
    }

    public void setRemarkUrlAlt(String remarkUrlAlt) {
        this.remarkUrlAlt = remarkUrlAlt;
    }

    public String getMarkedUrlAlt() {
        return markedUrlAlt;
    }

    public void setMarkedUrlAlt(String markedUrlAlt) {
        this.markedUrlAlt = markedUrlAlt;
    }

    public String getCorrectionUrlAlt() {
        return correctionUrlAlt;
    }

    public void setCorrectionUrlAlt(String correctionUrlAlt) {
        this.correctionUrlAlt = correctionUrlAlt;
    }

    /**
     * Widgets that render an object through toString, such as an ArrayAdapter, show the title;
     * this yields null when no title was set.
     */
    @Override
    public String toString() {
        return title;
    }

}
