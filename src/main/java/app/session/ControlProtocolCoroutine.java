/*
 * Coroutine body that fails the remote session with the reason "kernel-control-protocol". It does
 * so only if its captured descriptor is still the session's current one, so a late signal from an
 * older session changes nothing.
 */
package app.session;

import androidx.annotation.NonNull;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ControlProtocolCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final RemoteSessionController session;
    public final Permit descriptor;

    public ControlProtocolCoroutine(@NonNull RemoteSessionController session,
                                    @NonNull Permit descriptor,
                                    Continuation<Object> completion) {
        super(2, completion);
        this.session = session;
        this.descriptor = descriptor;
    }

    @Override
    @NonNull
    public Continuation create(Object value, @NonNull Continuation<?> continuation) {
        // The value argument is ignored; only the captured session and descriptor carry over.
        return new ControlProtocolCoroutine(session, descriptor, (Continuation<Object>) continuation);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // Builds a fresh instance and runs its body at once, because the body has no suspension
        // point.
        return ((ControlProtocolCoroutine) this.create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NonNull Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume value is rethrown here, before failSession could be reached.
        ResultKt.throwOnFailure(result);
        if (session.isCurrent(descriptor)) {
            session.failSession("kernel-control-protocol");
        }
        return Unit.INSTANCE;
    }
}
