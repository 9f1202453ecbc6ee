/*
 * Coroutine body that marks the connection phase UNAVAILABLE when its descriptor is still current
 * and the captured channel is still the sound channel. Unlike the state-checking handler, it does
 * not look at the channel's state or at whether a session is still wanted.
 */
package app.session;

import androidx.annotation.NonNull;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.DataChannel;

public final class UnavailableOnCloseCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final RemoteSessionController session;
    public final Permit descriptor;
    public final DataChannel channel;

    public UnavailableOnCloseCoroutine(@NonNull RemoteSessionController session,
                                       @NonNull Permit descriptor,
                                       @NonNull DataChannel channel,
                                       Continuation<Object> completion) {
        super(2, completion);
        this.session = session;
        this.descriptor = descriptor;
        this.channel = channel;
    }

    @Override
    @NonNull
    public Continuation create(Object value, @NonNull Continuation<?> continuation) {
        // The value argument is unused; the new instance copies the captured session, descriptor
        // and channel.
        return new UnavailableOnCloseCoroutine(session, descriptor, channel, (Continuation<Object>) continuation);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // Each invoke builds a new instance and runs its body immediately.
        return ((UnavailableOnCloseCoroutine) this.create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NonNull Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume value is rethrown before the phase could change.
        ResultKt.throwOnFailure(result);
        // The identity check stops an older, replaced sound channel from downgrading the current
        // connection.
        if (session.isCurrent(descriptor) && session.soundChannel == channel) {
            session.updateConnectionPhase(LogLevel.UNAVAILABLE);
        }
        return Unit.INSTANCE;
    }
}
