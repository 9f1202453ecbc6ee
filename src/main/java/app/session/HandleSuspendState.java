/*
 * Continuation frame for PowerPermitHandler.handle with no saved locals. On resume it keeps the
 * result, sets the sign bit of state and calls handle with null and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HandleSuspendState extends ContinuationImpl {
    public Object result;
    public int state;
    public final PowerPermitHandler owner;

    public HandleSuspendState(PowerPermitHandler owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.handle(null, this);
    }
}
