/*
 * Continuation object for SyncEngine.awaitFlush. It keeps the owning engine and a mutable receiver
 * slot.
 */
package app.remote.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReceiverContinuation extends ContinuationImpl {

    public final SyncEngine owner;
    public SyncEngine receiver;
    public int state;
    public Object result;

    public ReceiverContinuation(SyncEngine owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets only the sign bit of state before re-entering awaitFlush with this object, leaving
        // any label in the lower bits unchanged.
        this.state |= Integer.MIN_VALUE;
        SyncEngine owner = this.owner;
        return owner.awaitFlush(this);
    }
}
