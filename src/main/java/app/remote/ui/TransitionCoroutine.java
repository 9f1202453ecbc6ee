/*
 * Sends one connection-transition event to ControllerScreenKt.applyConnectionTransition from a
 * suspend block, chosen by mode and the retry flag. The block never suspends, and each invoke runs
 * a fresh copy made by create.
 */
package app.remote.ui;

import app.core.CoroutineUtils;
import app.core.coroutines.Continuation;
import app.core.coroutines.intrinsics.CoroutineSingletons;
import app.core.coroutines.jvm.SuspendLambda;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.coroutines.CoroutineScope;
import app.motion.ActionHaptics;
import app.ui.runtime.MutableState;

public final class TransitionCoroutine extends SuspendLambda implements Function2 {
	public final int mode;
	public final boolean retry;
	public final ActionHaptics transition;
	public final MutableState state;

	/**
	 * The fifth argument sets mode. The ActionHaptics and MutableState are passed, unchanged, to
	 * every transition call.
	 */
	public TransitionCoroutine(boolean var1, ActionHaptics var2, MutableState var3, Continuation var4, int var5) {
		super(2, var4);
		this.mode = var5;
		this.retry = var1;
		this.transition = var2;
		this.state = var3;
	}

	/**
	 * Copies this block for the new continuation with the same flag, targets and mode. Mode values
	 * above 1 are stored as 2.
	 */
	@Override
	public final Continuation create(Object var1, Continuation var2) {
		Continuation var3;
		switch (this.mode) {
			case 0:
				var3 = new TransitionCoroutine(this.retry, this.transition, this.state, var2, 0);
				break;
			case 1:
				var3 = new TransitionCoroutine(this.retry, this.transition, this.state, var2, 1);
				break;
			default:
				var3 = new TransitionCoroutine(this.retry, this.transition, this.state, var2, 2);
		}

		return var3;
	}

	/**
	 * Every mode returns Unit once the body has run to completion.
	 */
	@Override
	public final Object invoke(Object p1, Object p2) {
		CoroutineScope var1 = (CoroutineScope) p1;
		Continuation var2 = (Continuation) p2;
		TransitionCoroutine var4;
		switch (this.mode) {
			case 0:
				var4 = (TransitionCoroutine) this.create(var1, var2);
				Unit var3 = Unit.INSTANCE;
				var4.invokeSuspend(var3);
				return var3;
			case 1:
				var4 = (TransitionCoroutine) this.create(var1, var2);
				Unit var5 = Unit.INSTANCE;
				var4.invokeSuspend(var5);
				return var5;
			default:
				var4 = (TransitionCoroutine) this.create(var1, var2);
				Unit var6 = Unit.INSTANCE;
				var4.invokeSuspend(var6);
				return var6;
		}
	}

	@Override
	public final Object invokeSuspend(Object var1) {
		Object var3;
		Unit var4;
		switch (this.mode) {
			case 0:
				var3 = CoroutineSingletons.COROUTINE_SUSPENDED;
				// Rethrows a failed incoming result. After that, FIRST_FRAME is applied only when
				// the flag is true.
				CoroutineUtils.throwOnFailure(var1);
				if (this.retry) {
					ControllerScreenKt.applyConnectionTransition(this.transition, this.state, TransitionEvent.FIRST_FRAME);
				}

				var4 = Unit.INSTANCE;
				return var4;

			case 1:
				var3 = CoroutineSingletons.COROUTINE_SUSPENDED;
				CoroutineUtils.throwOnFailure(var1);
				TransitionEvent var2;
				// This branch always emits an event: FAILURE when the flag is true and RETRY when
				// it is false.
				if (this.retry) {
					var2 = TransitionEvent.FAILURE;
				} else {
					var2 = TransitionEvent.RETRY;
				}

				ControllerScreenKt.applyConnectionTransition(this.transition, this.state, var2);
				var4 = Unit.INSTANCE;
				return var4;

			default:
				var3 = CoroutineSingletons.COROUTINE_SUSPENDED;
				CoroutineUtils.throwOnFailure(var1);
				// POP_FINISHED is applied only when the flag is true. Otherwise the block returns
				// without changing state.
				if (this.retry) {
					ControllerScreenKt.applyConnectionTransition(this.transition, this.state, TransitionEvent.POP_FINISHED);
				}

				var4 = Unit.INSTANCE;
				return var4;
		}
	}
}
