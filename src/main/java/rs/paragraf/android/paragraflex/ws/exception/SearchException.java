package rs.paragraf.android.paragraflex.ws.exception;

/**
 * A SearchException represents a failed search.
 */
public class SearchException extends Exception {
    /**
     * Keep this fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 6929225004280826818L;

    /**
     * The message is returned by getMessage().
     */
    public SearchException(String msg) {
        super(msg);
    }
}
