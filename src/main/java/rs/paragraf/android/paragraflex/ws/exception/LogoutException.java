/*
 * Signals a failed logout and carries only a message text.
 */
package rs.paragraf.android.paragraflex.ws.exception;

/**
 * 
 * LogoutException represents a failed logout
 *
 */
public class LogoutException extends Exception {

    private static final long serialVersionUID = 3120515811032765440L;

    public LogoutException(String msg) {
        super(msg);
    }

}
