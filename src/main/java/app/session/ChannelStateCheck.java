/*
 * Coroutine body that reacts to a data channel's state change. It first checks that the
 * controller's channelOwners still maps the channel to this same DataChannelSender. It then
 * notifies the PreviewTunnel when the channel is open, or releases the channel's observer when it
 * is closing or closed.
 */
package app.session;

import app.net.PreviewTunnel;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.DataChannel;

public final class ChannelStateCheck extends SuspendLambda implements Function2 {
    public final RemoteSessionController owner;
    public final DataChannel channel;
    public final DataChannelSender sender;
    public final PreviewTunnel tunnel;

    public ChannelStateCheck(RemoteSessionController owner, DataChannel channel, DataChannelSender sender, PreviewTunnel tunnel, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.channel = channel;
        this.sender = sender;
        this.tunnel = tunnel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ChannelStateCheck(owner, channel, sender, tunnel, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ChannelStateCheck) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        DataChannel.State state;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Each entry maps a channel to a (sender, tunnel) pair. A missing entry gives null, which
        // fails the identity check that follows.
        Pair item = (Pair) owner.channelOwners.get(channel);
        // Ignore callbacks for a channel that is no longer owned by this sender.
        if ((item != null ? item.getFirst() : null) != sender) {
            return Unit.INSTANCE;
        }
        state = channel.state();
        // Case numbers come from DataChannelStateMap: 1 is OPEN, 2 is CLOSING, 3 is CLOSED. A null
        // state maps to -1 and an unmapped state such as CONNECTING reads 0, so both leave the
        // switch with no action.
        switch (state == null ? -1 : DataChannelStateMap.$SwitchMap$org$webrtc$DataChannel$State[state.ordinal()]) {
            case 1:
                tunnel.onChannelOpen();
                break;
            case 2:
            case 3:
                // CLOSING and CLOSED share one branch, so the observer is released as soon as
                // closing begins rather than waiting for the final state.
                owner.releaseChannelObserver(channel);
                break;
        }
        return Unit.INSTANCE;
    }
}
