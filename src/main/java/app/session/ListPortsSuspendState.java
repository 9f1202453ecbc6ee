/*
 * Continuation frame for PreviewSession.listPorts that keeps a PreviewMessages value across
 * suspension. On resume it stores the result, sets the sign bit of state and calls listPorts with
 * itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ListPortsSuspendState extends ContinuationImpl {
    public PreviewMessages messages;
    public Object result;
    public int state;
    public final PreviewSession owner;

    public ListPortsSuspendState(PreviewSession owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.listPorts(this);
    }
}
