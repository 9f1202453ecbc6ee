/*
 * Coroutine body that hands its data channel to RemoteSessionController.releaseChannelObserver.
 * The owner and channel are captured at construction and copied into each new instance made by
 * create.
 */
package app.session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.DataChannel;

/**
 * Releases the observer of the given data channel on the session controller.
 */
public final class ChannelCloseAction extends SuspendLambda implements Function2 {
    public final RemoteSessionController owner;
    public final DataChannel channel;

    public ChannelCloseAction(RemoteSessionController owner, DataChannel channel, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument is dropped, and only the captured owner and channel move to the
        // instance bound to the new continuation.
        return new ChannelCloseAction(owner, channel, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance and runs it at once with Unit, so no state carries
        // between runs.
        return ((ChannelCloseAction) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // The body never suspends, so the result is always Unit. A failure result passed in is
        // rethrown by throwOnFailure before the release happens.
        owner.releaseChannelObserver(channel);
        return Unit.INSTANCE;
    }
}
