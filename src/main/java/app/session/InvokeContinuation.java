/*
 * Continuation for SessionController.closeSession that holds a string and an AsyncLock across a
 * suspension. When resumed it stores the result, sets the sign bit of state and calls closeSession
 * with null and itself.
 */
package app.session;

import app.sync.AsyncLock;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class InvokeContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Object L$0;
    public String L$1;
    public AsyncLock mutex;

    public InvokeContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.closeSession(null, this);
    }
}
