/*
 * Unchecked state exception with the fixed message "remote-taken-over" and no cause.
 */
package app.session;

public final class RemoteTakenOverException extends IllegalStateException {
    public RemoteTakenOverException() {
        super("remote-taken-over");
    }
}
