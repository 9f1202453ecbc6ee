/*
 * Runs one of four store operations as a two-argument suspend block, chosen by the variant number.
 * Variant 0 clears the session envelope, variant 1 clears the directory checkpoint envelope,
 * variant 2 loads the session, and any other value reads and decodes the checkpoint. create and
 * invoke rebuild a fresh instance with the same variant and store before running it, so one
 * instance can be started many times. None of the branches suspends. Each one works on the store's
 * preferences or helpers directly and either returns its value or throws.
 */
package app.accountidentity;

import continuation.SuspendLambda;

import coroutines.Continuation;

import functions.Function2;

import scope.CoroutineScope;

import app.core.types.Unit;

import intrinsics.CoroutineSingletons;

import results.CoroutineUtils;

import app.account.AccountDirectoryCheckpoint;
import app.account.AccountRecordValidator;

import text.Charsets;

public final class ClearSessionSuspendLambda extends SuspendLambda implements Function2 {
    /**
     * Picks the branch in create, invoke and invokeSuspend. Any value other than 0, 1 or 2 behaves
     * as 3, the checkpoint read.
     */
    public final int variant;
    public final SecureAccountSessionStore this$0;

    public ClearSessionSuspendLambda(SecureAccountSessionStore secureAccountSessionStore, Continuation continuation, int i) {
        super(2, continuation);
        this.variant = i;
        this.this$0 = secureAccountSessionStore;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Keeps the variant when building the new instance. The default arm always produces
        // variant 3, even if this instance held some other out-of-range number.
        switch (this.variant) {
            case 0:
                return new ClearSessionSuspendLambda(this.this$0, continuation, 0);
            case 1:
                return new ClearSessionSuspendLambda(this.this$0, continuation, 1);
            case 2:
                return new ClearSessionSuspendLambda(this.this$0, continuation, 2);
            default:
                return new ClearSessionSuspendLambda(this.this$0, continuation, 3);
        }
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            // Variants 0 and 1 ignore what invokeSuspend returns and always give Unit. A failure
            // still surfaces, because the branch throws instead of returning.
            case 0: {
                ClearSessionSuspendLambda lambda = (ClearSessionSuspendLambda) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                ClearSessionSuspendLambda lambda = (ClearSessionSuspendLambda) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            // Variants 2 and 3 pass invokeSuspend's result straight back: the loaded session, or
            // the decoded checkpoint or null.
            case 2:
                return ((ClearSessionSuspendLambda) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ClearSessionSuspendLambda) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.variant;
        Unit unit = Unit.INSTANCE;
        AccountDirectoryCheckpoint checkpoint = null;
        SecureAccountSessionStore store = this.this$0;
        switch (i) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // If the block was resumed with a failure, it is rethrown here before any
                // preference is touched.
                CoroutineUtils.throwOnFailure(obj);
                // A false result from commit means the removal was not written, so the clear fails
                // with an exception. A true result is then checked by reading the key back: a
                // non-null value still stored there also counts as a failure.
                if (store.preferences.edit().remove("account-session-envelope").commit()) {
                    if (store.preferences.getString("account-session-envelope", null) != null) {
                        throw new IllegalStateException("Account session clear verification failed");
                    }
                    return unit;
                }
                throw new IllegalStateException("Unable to clear ARC account session");
            }
            case 1: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(obj);
                // Same remove, commit and read-back check as variant 0, applied to the directory
                // checkpoint key. A checkpoint that is already absent still commits and returns
                // Unit.
                if (store.preferences.edit().remove("account-directory-checkpoint-envelope").commit()) {
                    if (store.preferences.getString("account-directory-checkpoint-envelope", null) != null) {
                        throw new IllegalStateException("Account directory checkpoint clear verification failed");
                    }
                    return unit;
                }
                throw new IllegalStateException("Unable to clear ARC account directory checkpoint");
            }
            case 2: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(obj);
                // Delegates entirely to the store's loadSession. Its result, or its exception,
                // becomes this block's result.
                return SecureAccountSessionStore.loadSession(store);
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(obj);
                // A null from readEnvelope, meaning nothing is stored under the key, skips
                // decoding and leaves checkpoint null, so the caller receives null. Otherwise the
                // bytes are read as UTF-8 text and handed to AccountRecordValidator.decode.
                byte[] bytes = store.readEnvelope("account-directory-checkpoint-envelope");
                if (bytes != null) {
                    AccountRecordValidator validator = AccountRecordValidator.INSTANCE;
                    checkpoint = AccountRecordValidator.decode(new String(bytes, Charsets.UTF_8));
                }
                return checkpoint;
            }
        }
    }
}
