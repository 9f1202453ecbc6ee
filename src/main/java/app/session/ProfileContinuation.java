/*
 * Keeps a RemoteMediaProfile across the suspensions of RemoteSessionController.sendMediaProfile.
 * Resuming stores the value and calls sendMediaProfile again with this object.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdavan.remote.controller.remote.RemoteMediaProfile;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProfileContinuation extends ContinuationImpl {
    public RemoteMediaProfile profile;

    public Object result;
    public int flags;
    public final RemoteSessionController session;

    public ProfileContinuation(@NonNull RemoteSessionController session, @Nullable ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Nullable
    @Override
    protected Object invokeSuspend(@NonNull Object result) {
        this.result = result;
        // The top bit of flags marks the re-entry as a resume rather than a fresh call.
        flags |= Integer.MIN_VALUE;
        return session.sendMediaProfile(null, null, this);
    }
}
