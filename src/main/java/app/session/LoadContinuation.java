/*
 * Continuation for MessageSender.sendMessage that keeps a cached sender across suspension.
 * Resuming stores the value and re-enters sendMessage with this object.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {
    public MessageSender cached;

    public Object result;
    public int flags;
    public final MessageSender request;

    public LoadContinuation(@NonNull MessageSender request, @Nullable ContinuationImpl completion) {
        super(completion);
        this.request = request;
    }

    @Nullable
    @Override
    protected Object invokeSuspend(@NonNull Object result) {
        this.result = result;
        // The top bit of flags marks the re-entry as a resume.
        flags |= Integer.MIN_VALUE;
        return request.sendMessage(null, this);
    }
}
