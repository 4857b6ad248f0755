/*
 * Signals a failed registration and carries only a message text.
 */
package rs.paragraf.android.paragraflex.ws.exception;

/**
 * 
 * Registration exception
 *
 */
public class RegistrationException extends Exception {

    private static final long serialVersionUID = 3984210988842188563L;

    public RegistrationException(String msg) {
        super(msg);
    }

}
