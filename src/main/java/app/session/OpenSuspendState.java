/*
 * Continuation frame for KernelChannel.open that keeps the channel across suspension. On resume it
 * stores the result, sets the sign bit of state and calls open with nulls, zero and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OpenSuspendState extends ContinuationImpl {
    public KernelChannel channel;
    public Object result;
    public int state;
    public final KernelChannel owner;

    public OpenSuspendState(KernelChannel owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.open(null, null, 0L, null, this);
    }
}
