/*
 * Resume point for RetryHandler.handleAccountRemoved: invokeSuspend stores the resumed value, sets
 * the sign bit of label and calls that method on the held handler with null and this object.
 */
package app.remote.ui;

public final class StateContinuation extends X4.c_2 {

    public final RetryHandler handler;

    public int label;
    public Object value;

    public StateContinuation(RetryHandler retryHandler, X4.c_2 continuation) {
        super(continuation);
        this.handler = retryHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.label |= Integer.MIN_VALUE;
        return this.handler.handleAccountRemoved(null, this);
    }
}
