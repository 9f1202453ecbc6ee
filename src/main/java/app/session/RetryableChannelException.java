/*
 * Channel-closed exception that also records whether the failed operation may be retried, exposed
 * through getRetryable.
 */
package app.session;

public final class RetryableChannelException extends ChannelClosedException {
    public final boolean retryable;

    public RetryableChannelException(Throwable th, boolean z) {
        super(th);
        this.retryable = z;
    }

    public final boolean getRetryable() {
        return this.retryable;
    }
}
