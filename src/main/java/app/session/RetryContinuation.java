/*
 * Continuation for TerminalRequest.postWithRetry. Resuming keeps the resumed value in label and
 * re-enters postWithRetry with this object.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public Object label;

    public int flags;

    public final TerminalRequest flow;

    public RetryContinuation(@NonNull TerminalRequest flow, @Nullable ContinuationImpl completion) {
        super(completion);
        this.flow = flow;
    }

    @Nullable
    @Override
    protected Object invokeSuspend(@NonNull Object result) {
        this.label = result;
        // The top bit of flags marks the call as a resume.
        flags |= Integer.MIN_VALUE;
        return TerminalRequest.postWithRetry(flow, null, null, this);
    }
}
