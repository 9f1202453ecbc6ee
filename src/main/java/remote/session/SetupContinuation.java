/*
 * Holds the suspension state for PeerSession.authorizeSession, keeping an ApprovedState descriptor
 * and an int step. invokeSuspend resumes through the static authorizeSession, passing the owning
 * session, null and this continuation.
 */
package remote.session;

/** Continuation of PeerSession.authorizeSession. */
public final class SetupContinuation extends X4.c_2 {
    public PeerSession this$0;
    public ApprovedState descriptor;
    public int step;
    public Object value;
    public final PeerSession this$1;
    public int label;

    public SetupContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$1 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return PeerSession.authorizeSession(this.this$1, null, this);
    }
}
