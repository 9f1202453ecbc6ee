/*
 * Runs one of two no-argument actions, chosen by the constructor used. The back action hides a
 * visible overlay, moves to the parent page, or calls the exit callback. The capture start stamps
 * a new session generation, resets the StageTracker's sample window and may reopen it, records the
 * request id and capture source, and publishes a CONNECTING media state. The fields are shared
 * slots typed Object, so each branch casts them back to what its constructor stored; their names
 * fit only the capture branch.
 */
package app.remote.ui;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.MutableStateFlow;
import app.account.AccountHostAuthorizationRequest;
import app.compare.TimedSession;
import app.session.SampleWindow;
import app.session.StageTracker;
import com.obdavan.remote.controller.remote.RemoteCaptureSource;
import remote.session.RemoteMediaState;
import remote.session.RemoteSession;

public final class CaptureStartAction implements Function0 {
    /**
     * The capture constructor sets 1 and the back constructor sets 0; invoke treats any value
     * other than 0 as a capture start.
     */
    public final int $switching;
    public final Object $session;
    public final Object $startMark;
    public final Object $request;
    public final Object $source;
    public final boolean $useProjection;

    public CaptureStartAction(RemoteSession session, Long startMark, AccountHostAuthorizationRequest request, RemoteCaptureSource source, boolean useProjection) {
        this.$switching = 1;
        this.$session = session;
        this.$startMark = startMark;
        this.$request = request;
        this.$source = source;
        this.$useProjection = useProjection;
    }

    /**
     * Reuses the capture slots: $useProjection holds visible, $session the page, and $startMark,
     * $request and $source the three states.
     */
    public CaptureStartAction(boolean visible, ScreenPage page, MutableState visibleState, MutableState pageState, MutableState onExitState) {
        this.$switching = 0;
        this.$useProjection = visible;
        this.$session = page;
        this.$startMark = visibleState;
        this.$request = pageState;
        this.$source = onExitState;
    }

    @Override
    public final Object invoke() {
        switch (this.$switching) {
            case 0: {
                boolean visible = this.$useProjection;
                ScreenPage page = (ScreenPage) this.$session;
                MutableState visibleState = (MutableState) this.$startMark;
                MutableState pageState = (MutableState) this.$request;
                State onExitState = (MutableState) this.$source;
                // Back: hide the overlay, else go to the parent page, else run the exit callback.
                if (visible) {
                    visibleState.setValue(Boolean.FALSE);
                } else {
                    // A null parent sends control to the exit callback, whose state value must be
                    // a Function0 or the cast throws.
                    ScreenPage parent = ScreenPagesKt.parentOf(page);
                    if (parent != null) {
                        pageState.setValue(parent);
                    } else {
                        RoundedCornerShape icon = PageIconsKt.pageIcon;
                        ((Function0) onExitState.getValue()).invoke();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                RemoteSession session = (RemoteSession) this.$session;
                Long surface = (Long) this.$startMark;
                AccountHostAuthorizationRequest request = (AccountHostAuthorizationRequest) this.$request;
                RemoteCaptureSource source = (RemoteCaptureSource) this.$source;
                boolean useProjection = this.$useProjection;
                // The generation is read once, before the lock is taken, and that same value is
                // stored, acknowledged and returned.
                long gen = session.generation.get();
                TimedSession latch = session.stateLock;
                synchronized (latch) {
                    // Generations must strictly rise: with 7 stored in fallbackTime, 7 throws and
                    // nothing in the session changes, while 8 passes.
                    if (gen <= latch.fallbackTime) {
                        throw new IllegalStateException("kernel-publication-generation-reused");
                    }
                    latch.fallbackTime = gen;
                    latch.stamp = gen;
                    StageTracker o = (StageTracker) latch.owner;
                    // The current window is cleared first, so with a null start mark the tracker
                    // ends with no window and acknowledge is never called.
                    synchronized (o) { o.current = null; }
                    if (surface != null) {
                        o = (StageTracker) latch.owner;
                        long t = surface;
                        synchronized (o) {
                            StageTracker tr = (StageTracker) o;
                            tr.current = null;
                            // A window opens only for a non-negative mark not older than lastMark,
                            // and only while baseMs is below Long.MAX_VALUE, so slot + 1 cannot
                            // overflow; baseMs 4, lastMark 100 and mark 120 give window (5, 120)
                            // and baseMs 5, while mark 90 leaves current null.
                            if (t >= 0 && t >= tr.lastMark) {
                                long slot = tr.baseMs;
                                if (slot != Long.MAX_VALUE) {
                                    tr.lastMark = t;
                                    tr.baseMs = slot + 1;
                                    tr.current = new SampleWindow(slot + 1, t);
                                }
                            }
                        }
                        ((StageTracker) latch.owner).acknowledge(gen);
                    }
                    // These writes run with stateLock still held, and only after the generation
                    // check has passed.
                    session.session$delegate = null;
                    session.sessionId = request.requestId;
                    // Without projection the source is dropped, so both the session and the
                    // published media state carry null.
                    source = useProjection ? source : null;
                    session.captureSource = source;
                    MutableStateFlow stateHolder = session.stateFlow;
                    RemoteMediaState mediaState = new RemoteMediaState(source, "public", "CONNECTING", null, 65009);
                    // getClass throws NullPointerException if the session has no state flow,
                    // before anything is emitted.
                    stateHolder.getClass();
                    stateHolder.i(null, mediaState);
                }
                return gen;
            }
        }
    }
}
