/*
 * Suspension frame for LockGuard.withLock that keeps a flow and a state; on resume it stores the
 * result, sets resultFlags' sign bit and calls withLock with null and this frame.
 */
package remote.session;

import app.session.LockGuard;

public final class StopCaptureContinuation extends X4.c_2 {

    public x5.c_2 flow;
    public Object state;
    public Object result;
    public final LockGuard owner;

    public int resultFlags;

    public StopCaptureContinuation(LockGuard owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner.withLock(
                null,
                this
        );
    }
}
