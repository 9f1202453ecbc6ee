/*
 * A separate IllegalStateException subtype that carries only a message string.
 */
package remote.session;

public final class InvalidSessionStateException extends IllegalStateException {
    public InvalidSessionStateException(String str) {
        super(str);
    }
}
