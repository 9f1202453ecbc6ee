/*
 * Continuation for SessionController.resumeWithDelay that keeps the delay in milliseconds and an
 * AsyncLock across a suspension. invokeSuspend saves the result, sets the sign bit of state and
 * calls resumeWithDelay with 0L and itself.
 */
package app.session;

import app.sync.AsyncLock;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeDelayContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Object L$0;
    public long delayMs;
    public AsyncLock mutex;

    public ResumeDelayContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.resumeWithDelay(0L, this);
    }
}
