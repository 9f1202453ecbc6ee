/*
 * Keeps the state that RemoteSessionController.launchApplication needs across its suspensions: the
 * session, descriptor, application id and a time in milliseconds. Resuming re-enters
 * launchApplication with this object.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HandshakeContinuation extends ContinuationImpl {
    public RemoteSessionController savedSession;
    public Permit descriptor;
    public String appId;
    public long timeMs;

    public Object result;
    public int flags;
    public final RemoteSessionController session;

    public HandshakeContinuation(@NonNull RemoteSessionController session, @Nullable ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Nullable
    @Override
    protected Object invokeSuspend(@NonNull Object result) {
        this.result = result;
        // The top bit set in flags marks the next entry as a resume rather than a first call.
        flags |= Integer.MIN_VALUE;
        return session.launchApplication(null, null, 0L, this);
    }
}
