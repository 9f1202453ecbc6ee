/*
 * Coroutine body run when the sound data channel changes state. When the session still holds the
 * same descriptor and channel, and the channel is closing or closed, it moves the connection phase
 * to UNAVAILABLE if a session is still wanted, or to OFF otherwise. It never suspends, so invoke
 * runs the whole check at once.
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

public final class ChannelStateCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final RemoteSessionController session;
    public final Permit descriptor;
    public final DataChannel channel;

    public ChannelStateCoroutine(@NonNull RemoteSessionController session,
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
        // Copies the captured session, descriptor and channel into a fresh instance bound to the
        // given continuation; the value argument is ignored.
        return new ChannelStateCoroutine(session, descriptor, channel, (Continuation<Object>) continuation);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // Each call builds a new instance and runs its body straight away with Unit as the resumed
        // value.
        return ((ChannelStateCoroutine) this.create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NonNull Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the resumed value carries a failure, before any session state is touched.
        ResultKt.throwOnFailure(result);
        // The identity check on soundChannel drops events from a channel that has since been
        // replaced, and isCurrent drops events from an older descriptor.
        if (session.isCurrent(descriptor) && session.soundChannel == channel && (channel.state() == DataChannel.State.CLOSING || channel.state() == DataChannel.State.CLOSED)) {
            session.updateConnectionPhase(session.wantsSession ? LogLevel.UNAVAILABLE : LogLevel.OFF);
        }
        return Unit.INSTANCE;
    }
}
