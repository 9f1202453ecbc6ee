/*
 * Continuation for RemoteSessionController.recover that keeps the session, descriptor and
 * MediaProfileV2 across suspension. Resuming stores the resumed value and re-enters recover with
 * this object.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecoveryContinuation extends ContinuationImpl {
    public RemoteSessionController savedSession;
    public Permit descriptor;
    public MediaProfileV2 profile;

    public Object result;
    public int flags;
    public final RemoteSessionController session;

    public RecoveryContinuation(@NonNull RemoteSessionController session, @Nullable ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Nullable
    @Override
    protected Object invokeSuspend(@NonNull Object result) {
        this.result = result;
        // Setting the top bit tells the re-entered recover call that it is resuming.
        flags |= Integer.MIN_VALUE;
        return session.recover(null, null, this);
    }
}
