/*
 * Signals a failed relation fetch and carries only a message.
 */
package rs.paragraf.android.paragraflex.ws.exception;

/**
 * 
 * Relation exception
 *
 */
public class RelationException extends Exception {

    private static final long serialVersionUID = 4080624694430963760L;

    public RelationException(String msg) {
        super(msg);
    }
}
