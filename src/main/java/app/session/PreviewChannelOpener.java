/*
 * Coroutine body that opens one preview stream over the current peer connection and returns its
 * DataChannelSender. It proceeds only while the permit is current, terminal mode is on and the
 * session state reports the transport connected. It then creates an ordered data channel, records
 * the (sender, tunnel) pair in channelOwners and attaches an observer. Every failure is thrown as
 * an exception, and null is never returned.
 */
package app.session;

import app.net.PreviewTunnel;
import java.util.LinkedHashMap;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public final class PreviewChannelOpener extends SuspendLambda implements Function2 {
    public final RemoteSessionController owner;
    public final Permit permit;
    public final PreviewTunnel tunnel;

    public PreviewChannelOpener(RemoteSessionController owner, Permit permit, PreviewTunnel tunnel, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.permit = permit;
        this.tunnel = tunnel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PreviewChannelOpener(owner, permit, tunnel, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PreviewChannelOpener) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        RemoteSessionController controller = owner;
        LinkedHashMap channelOwners = controller.channelOwners;
        if (controller.isCurrent(permit) && controller.terminalMode && ((KernelRtcState) controller.sessionState.getValue()).transportConnected) {
            // No more than 32 channels may be registered. With 32 entries already present, the
            // next request throws before any channel is created.
            if (channelOwners.size() >= 32) {
                throw new IllegalStateException("too-many-streams");
            }
            PeerConnection peerConnection = controller.peerConnection;
            if (peerConnection != null) {
                DataChannel.Init init = new DataChannel.Init();
                // Ordered delivery keeps preview messages in the order they were sent.
                init.ordered = true;
                DataChannel channel = peerConnection.createDataChannel("codow-preview-stream-v1", init);
                if (channel != null) {
                    Pair<DataChannelSender, PreviewTunnel> pair = new Pair<>(new DataChannelSender(controller, channel), tunnel);
                    // The entry is stored before the observer is attached; ChannelStateCheck
                    // ignores a channel whose entry does not hold this sender.
                    channelOwners.put(channel, pair);
                    channel.registerObserver(new DataChannelObserver(tunnel, controller, channel, pair.getFirst()));
                    // If the channel is already OPEN when created, the tunnel is told at once
                    // instead of waiting for a state change.
                    if (channel.state() == DataChannel.State.OPEN) {
                        tunnel.onChannelOpen();
                    }
                    return pair.getFirst();
                }
                throw new IllegalArgumentException("kernel-preview-channel");
            }
        }
        // This is reached when the permit is stale, terminal mode is off, the transport is not
        // connected, or there is no peer connection.
        throw new IllegalStateException("kernel-preview-retired");
    }
}
