/*
 * Coroutine body that records the first remote video render time into the controller's session
 * state. It passes the session id to requireSession and rejects a track that is no longer the
 * controller's remote video track. It then bounds the callback time against the last generation
 * time and now, and stores the result only when nothing was recorded before.
 */
package app.session;

import android.os.SystemClock;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;
import org.webrtc.VideoTrack;

public final class RemoteVideoRenderCheck extends SuspendLambda implements Function2 {
    public final RemoteSessionController owner;
    public final long sessionId;
    public final VideoTrack track;
    public final long callbackTime;

    public RemoteVideoRenderCheck(RemoteSessionController owner, long sessionId, VideoTrack track, long callbackTime, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.sessionId = sessionId;
        this.track = track;
        this.callbackTime = callbackTime;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RemoteVideoRenderCheck(owner, sessionId, track, callbackTime, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RemoteVideoRenderCheck) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        RemoteSessionController controller = owner;
        MutableStateFlow<KernelRtcState> h = controller.sessionState;
        controller.requireSession(sessionId);
        // A callback from a replaced track throws kernel-stale-renderer instead of recording a
        // time for the wrong stream.
        if (controller.remoteVideoTrack != track) {
            throw new IllegalStateException("kernel-stale-renderer");
        }
        // inRangeOrNull gets the callback time, with lastGeneration and the current
        // elapsedRealtime as its other two arguments. A null result means nothing is recorded.
        Long boundedLatency = SessionValidator.inRangeOrNull(callbackTime, controller.lastGeneration, SystemClock.elapsedRealtime());
        if (boundedLatency != null) {
            long latency = boundedLatency;
            KernelRtcState value = (KernelRtcState) h.getValue();
            // Only the first render callback is recorded.
            if (value.firstRenderCallbackMs == null) {
                // The state is replaced with a copied object carrying the new Long, because the
                // flow only publishes new values through setValue.
                KernelRtcState copy = KernelRtcState.copy(value, false, false, null, new Long(latency), null, null, null, null, 0L, false, false, null, 0L, 16375);
                h.setValue(copy);
            }
        }
        return Unit.INSTANCE;
    }
}
