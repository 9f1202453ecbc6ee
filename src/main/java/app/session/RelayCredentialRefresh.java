/*
 * Coroutine body that pushes a new relay username and credential into the controller's ICE port
 * allocator and reports whether the allocator accepted them. It acts only while the given permit
 * is still current on the controller, so a refresh tied to another permit is dropped and reports
 * false.
 */
package app.session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.PeerConnectionFactory;

public final class RelayCredentialRefresh extends SuspendLambda implements Function2 {
    public final RemoteSessionController owner;
    public final Permit permit;
    public final String username;
    public final String credential;

    public RelayCredentialRefresh(RemoteSessionController owner, Permit permit, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.permit = permit;
        this.username = str;
        this.credential = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RelayCredentialRefresh(owner, permit, username, credential, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RelayCredentialRefresh) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        boolean refreshed;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        if (owner.isCurrent(permit)) {
            // A null portAllocator also gives false rather than throwing, so the refresh quietly
            // does nothing.
            PeerConnectionFactory.IceTransportOwner allocator = owner.portAllocator;
            refreshed = allocator != null && allocator.refreshRelayCredential(username, credential);
        } else {
            refreshed = false;
        }
        // The boolean becomes the coroutine result. False covers three cases: a stale permit, no
        // allocator, or a refresh the allocator rejected.
        return refreshed;
    }
}
