package rs.paragraf.android.paragraflex.common.utils;

/**
 * Outcome of a web service call. The names of the constants are also the error codes the login
 * reply may carry, so they must not be renamed.
 */
public enum ErrorType {
	NO_ERROR,
	LOGIN,
	LOGOUT,
	REGISTRATION,
	SEARCH,
	RELATION,
	APP_DATA,
	NOT_SUPPORTED,
	NEEDEMAIL;
	
	/**
	 * Last message set on this constant. Constants are shared, so a message stays until it is
	 * replaced.
	 */
	private String mMessage;
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public String getMessage() {
		return mMessage;
	}
}
