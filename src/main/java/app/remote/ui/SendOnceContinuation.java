/*
 * Continuation frame for RetryHandler.sendOnce. It keeps the handler, the last result and a label,
 * and calls sendOnce on the owner with itself whenever it is resumed.
 */
package app.remote.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SendOnceContinuation extends ContinuationImpl {
    public RetryHandler savedHandler;
    public long savedLong;
    public Object result;
    /**
     * State-machine label; its sign bit is set before sendOnce is re-entered.
     */
    public int label;
    public final RetryHandler owner;

    public SendOnceContinuation(RetryHandler retryHandler, ContinuationImpl continuation) {
        super(continuation);
        this.owner = retryHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        return this.owner.sendOnce(this);
    }
}
