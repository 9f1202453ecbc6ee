/*
 * Continuation for the static SessionController.processMessage that keeps a ConnectionSession and
 * an AsyncLock across a suspension. invokeSuspend saves the result, sets the sign bit of state and
 * passes the stored controller, a null and itself back into processMessage.
 */
package app.session;

import app.sync.AsyncLock;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProcessMessageContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Object L$0;
    public ConnectionSession session;
    public AsyncLock mutex;

    public ProcessMessageContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return SessionController.processMessage(controller, null, this);
    }
}
