/*
 * Continuation frame for PreviewSession.runWithCleanup that keeps a session across suspension. On
 * resume it stores the result, sets the sign bit of state and calls runWithCleanup with itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CleanupSuspendState extends ContinuationImpl {
    public PreviewSession session;
    public Object result;
    public int state;
    public final PreviewSession owner;

    public CleanupSuspendState(PreviewSession owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.runWithCleanup(this);
    }
}
