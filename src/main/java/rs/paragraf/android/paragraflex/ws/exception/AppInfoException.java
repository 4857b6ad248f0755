package rs.paragraf.android.paragraflex.ws.exception;

/**
 * Exception thrown during application data fetching
 *
 */

public class AppInfoException extends Exception {
    /**
     * Keep this fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1104374847468546664L;

    /**
     * The message is returned by getMessage().
     */
    public AppInfoException(String msg) {
        super(msg);
    }
}
