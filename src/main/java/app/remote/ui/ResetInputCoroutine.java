/*
 * A two-mode suspend block that resets UI state without suspending. Mode 0 refreshes the
 * controller when the commerce view is idle, and mode 1 empties one or two text states. invoke
 * builds a fresh copy through create and runs its body once with Unit. The constructor's boolean
 * controls the conditional step in both modes.
 */
package app.remote.ui;

import app.commerce.CommercePhase;
import app.commerce.MobileCommercePresentation;
import app.core.CoroutineUtils;
import app.core.coroutines.Continuation;
import app.core.coroutines.intrinsics.CoroutineSingletons;
import app.core.coroutines.jvm.SuspendLambda;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.coroutines.CoroutineScope;
import app.ui.runtime.MutableState;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ResetInputCoroutine extends SuspendLambda implements Function2 {
    public final int mode;
    public final boolean clear;
    public final Object first;
    public final Object second;

    /**
     * The meaning of first and second depends on mode. Mode 0 expects a ControllerUiState and a
     * ControllerViewModel, and every other mode expects two MutableState values.
     */
    public ResetInputCoroutine(int mode, Continuation var2, Object var3, Object var4, boolean var5) {
        super(2, var2);
        this.mode = mode;
        this.clear = var5;
        this.first = var3;
        this.second = var4;
    }

    /**
     * Copies this block with the given continuation and keeps its mode, flag and targets. The
     * first argument is not used.
     */
    @Override
    public final Continuation create(Object var1, Continuation var2) {
        Continuation var3;
        switch(this.mode) {
            case 0:
                var3 = new ResetInputCoroutine(0, var2, (ControllerUiState)this.first, (ControllerViewModel)this.second, this.clear);
                break;

            default:
                var3 = new ResetInputCoroutine(1, var2, (MutableState)this.first, (MutableState)this.second, this.clear);
        }
        return var3;
    }

    /**
     * The body finishes without suspending, so invoke always returns Unit.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        CoroutineScope scope = (CoroutineScope) p1;
        Continuation continuation = (Continuation) p2;
        ResetInputCoroutine var3;
        switch(this.mode) {
            case 0:
                var3 = (ResetInputCoroutine) this.create(scope, continuation);
                Unit var2 = Unit.INSTANCE;
                var3.invokeSuspend(var2);
                return var2;

            default:
                var3 = (ResetInputCoroutine) this.create(scope, continuation);
                Unit var4 = Unit.INSTANCE;
                var3.invokeSuspend(var4);
                return var4;
        }
    }

    @Override
    public final Object invokeSuspend(Object var1) {
        Object var3;
        Unit var4;
        switch(this.mode) {
            case 0:
                var3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows if the incoming result carries a failure, before any state is touched.
                CoroutineUtils.throwOnFailure(var1);
                if (this.clear) {
                    MobileCommercePresentation var2 = ((ControllerUiState)this.first).commerce;
                    // refreshAll runs only when the clear flag is set, the commerce presentation
                    // is configured and its phase is IDLE. Any other phase, or an unconfigured
                    // presentation, does nothing.
                    if (var2.configured && var2.phase == CommercePhase.IDLE) {
                        ((ControllerViewModel)this.second).refreshAll();
                    }
                }

                var4 = Unit.INSTANCE;
                return var4;

            default:
                var3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                // The first state is always set to an empty string. The second is emptied only
                // when clear is true.
                CoroutineUtils.throwOnFailure(var1);
                ((MutableState)this.first).setValue("");
                if (this.clear) {
                    ((MutableState)this.second).setValue("");
                }

                var4 = Unit.INSTANCE;
                return var4;
        }
    }
}
