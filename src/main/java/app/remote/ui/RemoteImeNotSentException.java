/*
 * Unchecked exception with a fixed message, no cause, no suppression and no stack trace.
 */
package app.remote.ui;

public final class RemoteImeNotSentException extends RuntimeException {
    public RemoteImeNotSentException() {
        super("remote-ime-not-sent", null, false, false);
    }
}
