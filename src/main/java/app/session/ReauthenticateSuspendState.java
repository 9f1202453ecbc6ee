/*
 * Continuation frame for KernelChannel.reauthenticate that keeps the channel and a Refresh across
 * suspension. On resume it stores the result, sets the sign bit of state and calls reauthenticate
 * with nulls and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReauthenticateSuspendState extends ContinuationImpl {
    public KernelChannel channel;
    public Refresh refresh;
    public Object result;
    public int state;
    public final KernelChannel owner;

    public ReauthenticateSuspendState(KernelChannel owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.reauthenticate(null, null, this);
    }
}
