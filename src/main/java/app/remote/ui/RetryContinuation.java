/*
 * Resumption object for RemoteHelpers2.sendWithTimeout. invokeSuspend keeps the resumed value in
 * rawResult, sets the top bit of resultState and calls sendWithTimeout again with null and zero
 * arguments. Anything the call needs on resumption has to be read from this object's fields.
 */
package app.remote.ui;

import java.util.concurrent.atomic.AtomicInteger;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public Object rawResult;
    public int resultState;
    public final RemoteHelpers2 owner;
    public AtomicInteger counter;
    public long startTime;
    public Object result;

    public RetryContinuation(RemoteHelpers2 owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object rawResult) {
        this.rawResult = rawResult;
        this.resultState |= Integer.MIN_VALUE;
        return owner.sendWithTimeout(null, null, 0L, 0L, this);
    }
}
