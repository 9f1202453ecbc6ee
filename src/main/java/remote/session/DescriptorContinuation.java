/*
 * Keeps the locals of PeerSession.dispatchRemoteAction alive across suspensions: payload,
 * commandId, name and the EvlaBexController envelope. invokeSuspend resumes the method with two
 * null arguments and this continuation.
 */
package remote.session;

import app.evlabex.EvlaBexController;

/** Continuation of PeerSession.dispatchRemoteAction. */
public final class DescriptorContinuation extends X4.c_2 {
    public PeerSession this$0;
    public Object payload;
    public String commandId;
    public String name;
    public EvlaBexController envelope;
    public Object value;
    public final PeerSession this$1;
    public int label;

    public DescriptorContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$1 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Only the top bit is set, so the lower bits of label are unchanged however often this
        // runs.
        this.label |= 0x80000000;
        return this.this$1.dispatchRemoteAction(null, null, this);
    }
}
