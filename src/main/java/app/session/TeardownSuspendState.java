/*
 * Continuation frame for SessionController.teardown that keeps the controller and a reason string
 * across suspension. On resume it stores the result, sets the sign bit of state and calls teardown
 * with null and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TeardownSuspendState extends ContinuationImpl {
    public SessionController controller;
    public String reason;
    public Object result;
    public int state;
    public final SessionController owner;

    public TeardownSuspendState(SessionController owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.teardown(null, this);
    }
}
