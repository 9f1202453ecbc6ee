/*
 * Holds the resumption state for PeerSession.isCaptureReady. invokeSuspend saves the result, sets
 * the top bit of label and calls isCaptureReady again with false and this continuation.
 */
package remote.session;

/** Continuation of PeerSession.isCaptureReady. */
public final class ZoomContinuation extends X4.c_2 {
    public Object value;
    public final PeerSession this$0;
    public int label;

    public ZoomContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.isCaptureReady(false, this);
    }
}
