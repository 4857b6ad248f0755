package rs.paragraf.android.paragraflex.ws.util;

/**
 * Session credentials parsed from a login reply. Both stay null when the login failed.
 */
public class SessionData extends BaseData {
	private String sessionUsername;
	private String sessionPassword;

	public String getSessionUsername() {
		return sessionUsername;
	}
	public void setSessionUsername(String sessionUsername) {
		this.sessionUsername = sessionUsername;
	}
	public String getSessionPassword() {
		return sessionPassword;
	}
	public void setSessionPassword(String sessionPassword) {
		this.sessionPassword = sessionPassword;
	}
}
