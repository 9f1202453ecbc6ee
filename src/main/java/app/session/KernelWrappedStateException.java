/*
 * Unchecked state exception that pairs a message with its underlying cause.
 */
package app.session;

public final class KernelWrappedStateException extends IllegalStateException {
    public KernelWrappedStateException(String str, Throwable th) {
        super(str, th);
    }
}
