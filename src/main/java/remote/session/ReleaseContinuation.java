/*
 * Holds the resumption state for PeerSession.listRemoteSources. invokeSuspend stores the result in
 * value, sets label's top bit and calls listRemoteSources with this continuation as its only
 * argument.
 */
package remote.session;

/** Continuation of PeerSession.listRemoteSources. */
public final class ReleaseContinuation extends X4.c_2 {
    public Object value;
    public final PeerSession this$0;
    public int label;

    public ReleaseContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.listRemoteSources(this);
    }
}
