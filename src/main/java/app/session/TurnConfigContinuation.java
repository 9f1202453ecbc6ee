/*
 * Continuation for the static SessionController.resolveTurnConfig that keeps a Function2 block
 * across a suspension. invokeSuspend saves the result, sets the sign bit of state and passes the
 * controller, two nulls and itself back into resolveTurnConfig.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

public final class TurnConfigContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Function2 block;

    public TurnConfigContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return SessionController.resolveTurnConfig(controller, null, null, this);
    }
}
