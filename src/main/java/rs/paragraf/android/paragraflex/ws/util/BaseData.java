package rs.paragraf.android.paragraflex.ws.util;

import rs.paragraf.android.paragraflex.common.utils.ErrorType;

/**
 * Base of the objects parsed from a web service reply. It carries the outcome of the call, null
 * until set.
 */
public class BaseData {
	private ErrorType error;

	public ErrorType getError() {
		return error;
	}
	public void setError(ErrorType error) {
		this.error = error;
	}
}
