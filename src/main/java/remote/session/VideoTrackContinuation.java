/*
 * Holds the suspension state for PeerSession.awaitFirstFrame, keeping a VideoTrack in dummyTrack
 * and a StatsAndFrameSink in fitAction. invokeSuspend records the result, sets label's top bit and
 * calls awaitFirstFrame with null and itself.
 */
package remote.session;

import app.session.StatsAndFrameSink;
import org.webrtc.VideoTrack;

/** Continuation of PeerSession.awaitFirstFrame. */
public final class VideoTrackContinuation extends X4.c_2 {
    public VideoTrack dummyTrack;
    public StatsAndFrameSink fitAction;
    public Object value;
    public final PeerSession this$0;
    public int label;

    public VideoTrackContinuation(PeerSession peerSession, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = peerSession;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.awaitFirstFrame(null, this);
    }
}
