/*
 * Continuation frame for RemoteSessionController.negotiate that holds the controller, permit, peer
 * connection and one more saved value across suspension. On resume it stores the result, sets the
 * sign bit of state and calls negotiate with null and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import org.webrtc.PeerConnection;

public final class NegotiateSuspendState extends ContinuationImpl {
    public RemoteSessionController controller;
    public Permit permit;
    public PeerConnection peerConnection;
    public p5.n_2 deferred;
    public Object result;
    public int state;
    public final RemoteSessionController owner;

    public NegotiateSuspendState(RemoteSessionController owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.negotiate(null, this);
    }
}
