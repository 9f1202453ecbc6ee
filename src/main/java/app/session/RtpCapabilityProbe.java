/*
 * Coroutine body that asks the controller's peer factory for video receiver capabilities and
 * discards the answer. create stores the launching scope in the scope field, which invokeSuspend
 * reads but does not otherwise use.
 */
package app.session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.MediaStreamTrack;

/**
 * Queries the factory's video receiver capabilities, ignoring any failure.
 */
public final class RtpCapabilityProbe extends SuspendLambda implements Function2 {
    public Object scope;
    public final RemoteSessionController owner;

    public RtpCapabilityProbe(RemoteSessionController owner, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        RtpCapabilityProbe rtpCapabilityProbe = new RtpCapabilityProbe(owner, continuation);
        // The scope is kept per instance because each invoke builds a fresh instance through
        // create.
        rtpCapabilityProbe.scope = obj;
        return rtpCapabilityProbe;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RtpCapabilityProbe) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        RemoteSessionController controller = owner;
        try {
            // The returned capabilities are never stored or returned, so the coroutine's result
            // does not depend on them.
            controller.peerFactory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        } catch (Throwable th) {
            // createFailure wraps the throwable in a result that is then discarded. Any throwable,
            // including an Error, is swallowed, and the body still returns Unit.
            ResultKt.createFailure(th);
        }
        return Unit.INSTANCE;
    }
}
