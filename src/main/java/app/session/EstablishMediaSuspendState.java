/*
 * Continuation frame for RemoteSessionController.establishMedia that keeps the controller, a state
 * source, an elapsed time and two flags across suspension. On resume it stores the result, sets
 * the sign bit of state and calls establishMedia with zero, false, false and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EstablishMediaSuspendState extends ContinuationImpl {
    public RemoteSessionController controller;
    public p5.m_2 stateSource;
    public long elapsed;
    public boolean flagOne;
    public boolean flagTwo;
    public Object result;
    public int state;
    public final RemoteSessionController owner;

    public EstablishMediaSuspendState(RemoteSessionController owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.establishMedia(0L, false, false, this);
    }
}
