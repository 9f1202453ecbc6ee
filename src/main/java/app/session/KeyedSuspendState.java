/*
 * Continuation frame for AtomicCounterHolder.update that keeps a string key across suspension. On
 * resume it stores the result, sets the sign bit of state and calls update with null and itself.
 */
package app.session;

import app.atomic.AtomicCounterHolder;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class KeyedSuspendState extends ContinuationImpl {
    public String key;
    public Object result;
    public int state;
    public final AtomicCounterHolder owner;

    public KeyedSuspendState(AtomicCounterHolder owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.update(null, this);
    }
}
