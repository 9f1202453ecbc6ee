/*
 * Holds the resumption state for PeerSession.getInputMethodStatus. invokeSuspend saves the result
 * in value, sets label's top bit, then calls getInputMethodStatus with this continuation as its
 * only argument.
 */
package remote.session;

/** Continuation of PeerSession.getInputMethodStatus. */
public final class StateContinuation extends X4.c_2 {
    public PeerSession local;
    public Object value;
    public final PeerSession this$0;
    public int label;

    public StateContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.getInputMethodStatus(this);
    }
}
