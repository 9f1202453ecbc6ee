/*
 * Continuation for RemoteSessionController.handlePointerEvent that keeps a boolean, a Permit, a
 * Pair and one more value across a suspension. When resumed it saves the result, sets the sign bit
 * of state and calls handlePointerEvent with two nulls and itself.
 */
package app.session;

import kotlin.Pair;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PointerEventContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final RemoteSessionController controller;

    public boolean Z$0;
    public Object L$1;
    public Permit permit;
    public Pair pair;

    public PointerEventContinuation(RemoteSessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.handlePointerEvent(null, null, this);
    }
}
