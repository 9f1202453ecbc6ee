/*
 * Holds the suspension state for PeerSession.writeClipboardImage: sink, loopState, item, intent
 * and an int iterator. invokeSuspend re-enters writeClipboardImage with two null arguments and
 * this continuation.
 */
package remote.session;

/** Continuation of PeerSession.writeClipboardImage. */
public final class SurfaceContinuation extends X4.c_2 {
    public Object sink;
    public Object loopState;
    public Object item;
    public Object intent;
    public int iterator;
    public Object value;
    public final PeerSession this$0;
    public int label;

    public SurfaceContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.writeClipboardImage(null, null, this);
    }
}
