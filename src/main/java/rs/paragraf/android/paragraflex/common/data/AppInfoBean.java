package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;

/**
 * Application info values; every String starts null and is stored exactly as given, with no
 * validation.
 */
public class AppInfoBean extends BaseBean implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 4218260133870980009L;

    private String version;

    private String productUri;

    private String altProductUri;

    private String videoHelpSearchUri;

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the productUri
     */
    public String getProductUri() {
        return productUri;
    }

    /**
     * @param productUri the productUri to set
     */
    public void setProductUri(String productUri) {
        this.productUri = productUri;
    }

    /**
     * @return the altProductUri
     */
    public String getAltProductUri() {
        return altProductUri;
    }

    /**
     * @param altProductUri the altProductUri to set
     */
    public void setAltProductUri(String altProductUri) {
        this.altProductUri = altProductUri;
    }

    public String getVideoHelpSearchUri() {
        return videoHelpSearchUri;
    }

    public void setVideoHelpSearchUri(String videoHelpSearchUri) {
        this.videoHelpSearchUri = videoHelpSearchUri;
    }

}
