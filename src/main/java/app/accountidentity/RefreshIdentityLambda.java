/*
 * Wraps IdentityManager.loadOrCreateRecord as a two-argument suspend block, so a coroutine scope
 * can run it. Both variant values run exactly the same body. The variant only decides which number
 * a rebuilt instance carries. invoke builds a fresh instance through create and runs it right
 * away. A failure passed in on resume is rethrown before the record is touched. Otherwise the
 * record is returned without any suspension.
 */
package app.accountidentity;

import continuation.SuspendLambda;

import coroutines.Continuation;

import functions.Function2;

import scope.CoroutineScope;

import app.core.types.Unit;

import intrinsics.CoroutineSingletons;

import results.CoroutineUtils;

public final class RefreshIdentityLambda extends SuspendLambda implements Function2 {
    public final int variant;
    public final IdentityManager this$0;

    public RefreshIdentityLambda(IdentityManager identityManager, Continuation continuation, int i) {
        super(2, continuation);
        this.variant = i;
        this.this$0 = identityManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Keeps variant 0 as 0 and maps every other value to 1. Since both branches behave the
        // same, the choice does not change the result.
        switch (this.variant) {
            case 0:
                return new RefreshIdentityLambda(this.this$0, continuation, 0);
            default:
                return new RefreshIdentityLambda(this.this$0, continuation, 1);
        }
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                return ((RefreshIdentityLambda) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((RefreshIdentityLambda) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.variant;
        IdentityManager identityManager = this.this$0;
        switch (i) {
            case 0:
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows a failure delivered on resume. Only after that does the block load or
                // create the identity record and return it.
                CoroutineUtils.throwOnFailure(obj);
                return identityManager.loadOrCreateRecord();
            default:
                CoroutineSingletons suspended2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(obj);
                return identityManager.loadOrCreateRecord();
        }
    }
}
