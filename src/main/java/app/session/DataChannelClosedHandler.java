/*
 * Coroutine body reacting to a state change on the control data channel. It acts only if the
 * descriptor is still current and the channel is still the session's control channel. An open
 * channel passes Unit to any pending reply. A closing or closed channel makes the session close
 * its channels. Other states such as CONNECTING are ignored.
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

public final class DataChannelClosedHandler extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final RemoteSessionController session;
    public final Permit descriptor;
    public final DataChannel channel;

    public DataChannelClosedHandler(@NonNull RemoteSessionController session,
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
        // Creates a new instance carrying the same session, descriptor and channel; the value
        // argument is unused.
        return new DataChannelClosedHandler(session, descriptor, channel, (Continuation<Object>) continuation);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // Every invoke runs a new instance immediately; nothing is shared between calls except the
        // captured fields.
        return ((DataChannelClosedHandler) this.create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NonNull Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // The identity check on controlChannel skips events from a channel the session has already
        // replaced.
        if (session.isCurrent(descriptor) && session.controlChannel == channel) {
            // State is read once, so both branches test the same snapshot rather than two separate
            // reads.
            DataChannel.State state = channel.state();
            if (state == DataChannel.State.OPEN) {
                p5.g0_2 reply = session.pendingReply;
                // With no pending reply set, an open event does nothing.
                if (reply != null) {
                    reply.T(Unit.INSTANCE);
                }
            } else if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED) {
                session.closeChannels();
            }
        }
        return Unit.INSTANCE;
    }
}
