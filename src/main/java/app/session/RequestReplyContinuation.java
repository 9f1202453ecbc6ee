/*
 * Continuation for RemoteSessionController.requestReply that keeps a Pair, a timeout in
 * milliseconds and one other value across a suspension. When resumed it saves the result, sets the
 * sign bit of state and calls requestReply with nulls, 0L and itself.
 */
package app.session;

import kotlin.Pair;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RequestReplyContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final RemoteSessionController controller;

    public Object L$0;
    public Pair pair;
    public long timeoutMs;

    public RequestReplyContinuation(RemoteSessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.requestReply(null, null, null, null, null, null, null, null, null, 0L, null, this);
    }
}
