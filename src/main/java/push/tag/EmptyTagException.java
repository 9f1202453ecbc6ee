/*
 * Checked exception carrying only a message, thrown when a tag request has no tags.
 */
package push.tag;

public final class EmptyTagException extends Exception {

    public EmptyTagException(String msg) {
        super(msg);
    }

}
