/*
 * Unchecked state exception carrying only the given message, with no cause.
 */
package app.session;

public final class KernelStateException extends IllegalStateException {
    public KernelStateException(String str) {
        super(str);
    }
}
