/*
 * Holds the resumption state for PeerSession.startScreenCapture. invokeSuspend stores the result
 * in value, sets label's top bit and calls startScreenCapture with null and this continuation.
 */
package remote.session;

/** Continuation of PeerSession.startScreenCapture. */
public final class WindowContinuation extends X4.c_2 {
    public Object value;
    public final PeerSession this$0;
    public int label;

    public WindowContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.startScreenCapture(null, this);
    }
}
