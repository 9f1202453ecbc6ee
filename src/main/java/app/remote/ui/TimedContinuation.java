/*
 * Continuation object for SyncEngine.sendWithRetry. It keeps the target engine plus public slots
 * for two times, a key, a step counter and a label.
 */
package app.remote.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TimedContinuation extends ContinuationImpl {

    public final SyncEngine target;
    public long endTime;
    public int state;
    public SyncEngine owner;
    public long startTime;
    public String key;
    public int step;
    public Object result;

    public TimedContinuation(SyncEngine target, ContinuationImpl completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        SyncEngine target = this.target;
        // Re-entry goes through the static sendWithRetry, with the target engine, 0L for its long
        // parameter and this object as the continuation.
        return SyncEngine.sendWithRetry(target, 0L, this);
    }
}
