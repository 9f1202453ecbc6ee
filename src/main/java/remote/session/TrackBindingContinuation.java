/*
 * Carries many locals of PeerSession.switchPublicSource across suspensions. These range from a
 * VideoTrack and a FreshMidSwitchToken to int fields named attempt, index, limit, delayMillis and
 * remainingNanos. invokeSuspend resumes through the static switchPublicSource with the owning
 * session, null, false and this continuation.
 */
package remote.session;

import org.webrtc.VideoTrack;

/** Continuation of PeerSession.switchPublicSource. */
public final class TrackBindingContinuation extends X4.c_2 {
    public int barrier;
    public PeerSession this$0;
    public SourceSwitchResult result;
    public Object sender;
    public Object targetSource;
    public Object framePending;
    public FreshMidSwitchToken completionToken;
    public VideoTrack track;
    public Object family;
    public Object assignment;
    public Object state;
    public Object request;
    public int limit;
    public int delayMillis;
    public int remainingNanos;
    public int attempt;
    public int index;
    public boolean disconnectOnError;
    public Object value;
    public final PeerSession this$1;
    public int label;

    public TrackBindingContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$1 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Only the top bit changes. The lower bits of label stay as stored, so the remaining saved
        // fields are left untouched.
        this.label |= 0x80000000;
        return PeerSession.switchPublicSource(this.this$1, null, false, this);
    }
}
