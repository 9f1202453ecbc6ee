/*
 * Coroutine body that sets up a standby slot on the RemoteSessionController, but only when it is
 * idle. With neither a current session permit nor a peer connection, it clears pending state,
 * stores a fresh deferred as standbyJob along with its start time, and may start decoder
 * preparation. It returns both as a Pair.
 */
package app.session;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class ConnectionStarter extends SuspendLambda implements Function2 {
    public final RemoteSessionController owner;
    public final long startedAt;
    public final boolean useDecoder;
    public final boolean hevc;

    public ConnectionStarter(RemoteSessionController owner, long startedAt, boolean useDecoder, boolean hevc, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.startedAt = startedAt;
        this.useDecoder = useDecoder;
        this.hevc = hevc;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectionStarter(owner, startedAt, useDecoder, hevc, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ConnectionStarter) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        Permit currentSession = owner.currentSession;
        CompletableDeferred<Unit> deferred = null;
        DecoderPreparation decoderPreparation = null;
        // If a session or a peer connection exists, nothing on the controller is touched and the
        // result is (null, null). A null first element therefore means no standby was set up.
        if (currentSession == null && owner.peerConnection == null) {
            owner.resetPendingState();
            // A null parent makes the deferred standalone: it is not cancelled along with any job
            // and completes only when someone completes it.
            deferred = CompletableDeferredKt.CompletableDeferred((Job) null);
            owner.standbyJob = deferred;
            long standbyStartedAt = this.startedAt;
            owner.standbyStartedAt = standbyStartedAt;
            // Decoder preparation gets the same start time just stored on the controller, with
            // hevc passed through unchanged.
            if (this.useDecoder) {
                boolean z = this.hevc;
                RemoteSessionController controller = owner;
                decoderPreparation = controller.createHevcDecoder(standbyStartedAt, z, null);
            }
        }
        return new Pair(deferred, decoderPreparation);
    }
}
