/*
 * Carries application version details as four strings: a version text and three URI strings. Each
 * is stored and returned unchanged through its setter and getter, with no checks, and stays null
 * until its setter is called.
 */
package rs.paragraf.android.paragraflex.ws.util;

/**
 * Sadrži informacije o trenutnoj verziji aplikacije.
 *
 */
@SuppressWarnings("unused")
public class AppInfoData extends BaseData{
	private String version;
	private String productUri;
	private String altProductUri;
	private String videoHelpSearchUri;
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getProductUri() {
		return productUri;
	}
	public void setProductUri(String productUri) {
		this.productUri = productUri;
	}
	public String getAltProductUri() {
		return altProductUri;
	}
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
