/*
 * Suspension frame for LockGuard.runIfUnlocked; on resume it stores the result, sets the sign bit
 * of resultFlags and calls runIfUnlocked with null and this frame.
 */
package remote.session;

import app.session.LockGuard;

public final class ObserveContinuation extends X4.c_2 {

    public LockGuard stateFlow;
    public Object result;
    public final LockGuard owner;

    public int resultFlags;

    public ObserveContinuation(LockGuard owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner.runIfUnlocked(
                null,
                this
        );
    }
}
