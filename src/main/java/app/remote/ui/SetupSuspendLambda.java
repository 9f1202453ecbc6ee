/*
 * One-argument suspend lambda that calls verifyPendingRequest on a captured ControllerViewModel
 * with a captured token and text. create copies the captured values into a fresh instance for each
 * run, and invoke runs that copy's body at once. The body never suspends, so each invocation
 * finishes synchronously and returns Unit.
 */
package app.remote.ui;

import app.coroutines.CoroutineUtils;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class SetupSuspendLambda extends SuspendLambda implements Function1<Continuation<? super Unit>, Object> {
    public final ControllerViewModel model;
    public final ConnectionOperationToken token;
    public final String text;

    public SetupSuspendLambda(ControllerViewModel controllerViewModel, ConnectionOperationToken connectionOperationToken, String str, Continuation continuation) {
        // The arity of 1 matches the Function1 interface: the only argument is the completion
        // continuation.
        super(1, continuation);
        this.model = controllerViewModel;
        this.token = connectionOperationToken;
        this.text = str;
    }

    @Override
    public final Continuation<Unit> create(Continuation<?> continuation) {
        // Each run gets its own instance, so calls made through one lambda value never share
        // continuation state.
        return new SetupSuspendLambda(this.model, this.token, this.text, continuation);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Continuation<? super Unit> continuation) {
        // The body runs on the new instance with Unit as its input. invoke then returns Unit
        // itself rather than invokeSuspend's result; the two are the same here because the body
        // never suspends.
        SetupSuspendLambda lambda = (SetupSuspendLambda) create(continuation);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the incoming value is a failure result, its exception is thrown before
        // verifyPendingRequest is reached.
        CoroutineUtils.throwOnFailure(obj);
        ControllerViewModelCompanion companion = ControllerViewModel.Companion;
        this.model.verifyPendingRequest(this.token, this.text);
        return Unit.INSTANCE;
    }
}
