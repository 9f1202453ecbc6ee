/*
 * Continuation for KernelSupport.runRelayLoop that holds the loop's function arguments, two longs
 * and an attempt count across a suspension. invokeSuspend saves the result, sets the sign bit of
 * state and calls runRelayLoop with seven nulls and itself. Every value the loop needs after a
 * resumption must therefore sit in these fields.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RelayLoopContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final KernelSupport kernel;

    public KernelSupport parent;
    public Function0 L$1;
    public Function0 L$2;
    public Function1 L$3;
    public Function2 L$4;
    public Function2 L$5;
    public Function1 L$6;
    public long J$0;
    public long J$1;
    public int attempt;

    public RelayLoopContinuation(KernelSupport kernel, ContinuationImpl $completion) {
        super($completion);
        this.kernel = kernel;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return kernel.runRelayLoop(null, null, null, null, null, null, null, this);
    }
}
