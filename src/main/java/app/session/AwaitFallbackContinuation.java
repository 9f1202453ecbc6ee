/*
 * Coroutine continuation for the static SessionValidator.awaitWithFallback. It keeps the block and
 * a state label across a suspension, and when resumed it stores the result and reenters
 * awaitWithFallback with itself.
 */
package app.session;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;

public final class AwaitFallbackContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public Function0 block;

    public AwaitFallbackContinuation(Continuation $completion) {
        super($completion);
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        // ORs in the sign bit and keeps the lower bits of state.
        this.state = this.state | Integer.MIN_VALUE;
        return SessionValidator.awaitWithFallback(0L, null, null, this);
    }
}
