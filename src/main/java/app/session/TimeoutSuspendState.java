/*
 * Continuation frame for KernelSupport.runWithTimeout with no saved locals. On resume it stores
 * the result, sets the sign bit of state and calls runWithTimeout with zero, null and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TimeoutSuspendState extends ContinuationImpl {
    public Object result;
    public int state;
    public final KernelSupport owner;

    public TimeoutSuspendState(KernelSupport owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.runWithTimeout(0L, null, this);
    }
}
