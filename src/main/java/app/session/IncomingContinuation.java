/*
 * Continuation for SessionController.handleIncoming that keeps the message, its Instant, source,
 * callback, payload and extra values across a suspension. When resumed it records the result, sets
 * the sign bit of state and calls handleIncoming with two nulls and itself.
 */
package app.session;

import java.time.Instant;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class IncomingContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Object L$0;
    public Object message;
    public Instant time;
    public Object extra;
    public Object source;
    public Object callback;
    public Object payload;

    public IncomingContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.handleIncoming(null, null, this);
    }
}
