/*
 * Carries the cause of a failed login as an int code, one of three defined constants, fixed at
 * construction and read through getType.
 */
package rs.paragraf.android.paragraflex.ws.exception;

/**
 * A LoginException represents a failed login.
 */
public class LoginException extends Exception {
    private static final long serialVersionUID = 3984210978142188563L;

    public static final int TYPE_UNREACHABLE = 0;

    public static final int TYPE_AUTH_FAILED = 1;

    public static final int TYPE_BAD_XML_RESPONSE = 2;

    private int type;

    public LoginException(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
