/*
 * Holds the state that RemoteSessionController.openPeerSession keeps across its suspension points:
 * the timeout, restart and relay options, the transport owner, the peer connection, the channel
 * and related values. Resuming re-enters openPeerSession with this object as its continuation.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public final class ConnectContinuation extends ContinuationImpl {
    public long timeoutMs;
    public boolean iceRestart;
    public boolean forceRelay;
    public KeyNames keys;
    public PeerConnectionFactory.IceTransportOwner owner;
    public PeerConnection peerConnection;
    public String sessionKey;
    public Boolean standby;
    public DataChannel channel;

    /**
     * Last value this continuation was resumed with, stored before openPeerSession is re-entered.
     */
    public Object result;

    public int flags;
    public final RemoteSessionController controller;

    public ConnectContinuation(@NonNull RemoteSessionController controller, @Nullable ContinuationImpl completion) {
        super(completion);
        this.controller = controller;
    }

    @Nullable
    @Override
    protected Object invokeSuspend(@NonNull Object result) {
        this.result = result;
        // Sets the top bit of flags before re-entering, so this call is marked as a resume rather
        // than a first call.
        flags |= Integer.MIN_VALUE;
        return RemoteSessionController.openPeerSession(controller, 0L, false, false, this);
    }
}
