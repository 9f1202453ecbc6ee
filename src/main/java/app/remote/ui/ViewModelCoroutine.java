/*
 * A one-argument suspending function over two captured objects, with mode selecting one of five
 * bodies. invoke builds a fresh instance through create, bound to the given continuation, and runs
 * invokeSuspend on it with Unit. Mode 0 sends a key combination and mode 1 sends an action string
 * to a ControllerViewModel. Mode 2 returns the result of matchesKey. Mode 3 resets a FloatAnimator
 * and writes its computed value to two states. Any higher mode passes an envelope to a negotiation
 * peer and returns what the peer returns.
 */
package app.remote.ui;

import app.account.PublicSignalEnvelope;
import app.animation.FloatAnimator;
import app.core.coroutines.Continuation;
import app.core.coroutines.impl.SuspendLambda;
import app.core.coroutines.intrinsics.CoroutineSingletons;
import app.core.functions.Function1;
import app.core.types.Unit;
import app.evlabex.Negotiation;
import app.util.CoroutineUtils;
import com.obdavan.remote.controller.ControllerViewModel;

/**
 * Kotlin suspend functions with one argument compiled to
 * SuspendLambda adapters.
 */
public final class ViewModelCoroutine extends SuspendLambda implements Function1 {

    public final int mode;
    public final Object first;
    public final Object second;

    /**
     * super(1, continuation) declares an arity of 1, matching the Function1 invoke, which takes
     * only the continuation. first and second are untyped and each mode casts them differently, so
     * the mode must match what the caller stored.
     */
    public ViewModelCoroutine(Object first, Object second, Continuation continuation, int mode) {
        super(1, continuation);
        this.first = first;
        this.second = second;
        this.mode = mode;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        // create keeps the mode and both captured values, so each invoke gets its own instance.
        // Any mode above 3 becomes 4, which invokeSuspend treats the same as its default branch.
        switch (mode) {
            case 0:
                return new ViewModelCoroutine(first, second, continuation, 0);
            case 1:
                return new ViewModelCoroutine(first, second, continuation, 1);
            case 2:
                return new ViewModelCoroutine(first, second, continuation,  2);
            case 3:
                return new ViewModelCoroutine(first, second, continuation, 3);
            default:
                return new ViewModelCoroutine(first, second, continuation, 4);
        }
    }

    @Override
    public final Object invoke(Object p1) {
        Continuation continuation = (Continuation) p1;
        switch (mode) {
            case 0:
                return ((ViewModelCoroutine) create( continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((ViewModelCoroutine) create(continuation)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((ViewModelCoroutine) create( continuation)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((ViewModelCoroutine) create(continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ViewModelCoroutine) create( continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object param) {
        switch (mode) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Every branch calls checkResult on param before doing any work. In mode 0, second
                // must be a Combination, and its code and modifiers go to sendKeyInput.
                CoroutineUtils.checkResult(param);
                ControllerViewModel model = (ControllerViewModel) first;
                Combination combination = (Combination)second;
                model.sendKeyInput(combination.code, combination.modifiers);
                return Unit.INSTANCE;
            }
            case 1: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                ControllerViewModel model = (ControllerViewModel) first;
                model.sendActionIfAllowed((String)second);
                return Unit.INSTANCE;
            }
            case 2: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                ControllerViewModel model = (ControllerViewModel) first;
                ActiveHost accountSession = (ActiveHost)second;
                ControllerViewModelCompanion companion = ControllerViewModel.Companion;
                // Mode 2 returns the value of matchesKey as the coroutine's result instead of
                // Unit.
                return model.matchesKey(accountSession);
            }
            case 3: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                FloatAnimator animator = (FloatAnimator) first;
                // compute runs after reset. The value it returns is written to
                // animationState.state first and then to targetState, so both hold the same value
                // afterwards.
                FloatAnimator.reset(animator);
                Object newValue = FloatAnimator.compute(animator, second);
                animator.animationState.state.setValue(newValue);
                animator.targetState.setValue(newValue);
                return Unit.INSTANCE;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                // Whatever handle returns becomes this coroutine's result, with no wrapping.
                return ((Negotiation) first).peer.handle((PublicSignalEnvelope) second);
            }
        }
    }
}
