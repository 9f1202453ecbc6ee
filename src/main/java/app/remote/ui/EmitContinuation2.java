/*
 * Resumption object for a suspended MappingCollector.emit call. invokeSuspend saves the resumed
 * value, sets the top bit of index, and calls emit again with a null value and itself as the
 * continuation.
 */
package app.remote.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EmitContinuation2 extends ContinuationImpl {
    public int index;
    public final MappingCollector downstream;

    public Object result;

    public EmitContinuation2(MappingCollector downstream, Continuation continuation) {
        super(continuation);
        this.downstream = downstream;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        index |= Integer.MIN_VALUE;
        return downstream.emit(null, this);
    }
}
