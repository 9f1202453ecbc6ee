/*
 * Renders a verification send control by calling CoroutineUtils.ContentScope with a click action
 * and a label composable. The click action, a ResetStateAction2 built from the callback and a
 * mutable state, is stored through the composer and rebuilt only when the composer reports a
 * change. The label is built from the UI state, a long value and the enabled flag.
 */
package app.remote.ui;

import app.coroutines.CoroutineUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RemoteContentLambda implements Function2 {
    public final Function1 callback;
    public final boolean enabled;
    public final q0.T_2 state;
    public final DeviceVerificationUiState uiState;
    public final long value;

    public RemoteContentLambda(Function1 function1, boolean z, q0.T_2 mutableState, DeviceVerificationUiState deviceVerificationUiState, long j) {
        this.callback = function1;
        this.enabled = z;
        this.state = mutableState;
        this.uiState = deviceVerificationUiState;
        this.value = j;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        // The full body runs unless the low two bits of the second argument equal 2 and
        // composer.F() returns true; in that case only composer.T() is called. For example, 6 & 3
        // = 2, which allows the short path, while 3 & 3 = 3 always takes the full path.
        if ((((Number) obj2).intValue() & 3) != 2 || !composer.F()) {
            composer.Z(-1277204696);
            Function1 function1 = this.callback;
            boolean changed = composer.h(function1);
            Object rememberedValue = composer.O();
            // A new ResetStateAction2 is created, and handed to composer.j0, only when composer.h
            // reports true for the callback or composer.O() returns q0.l_2.a. Otherwise the
            // earlier action object is reused.
            if (changed || rememberedValue == q0.l_2.a) {
                rememberedValue = new ResetStateAction2(3, function1, this.state);
                composer.j0(rememberedValue);
            }
            // This closes the group opened by composer.Z above, so the two calls must stay paired.
            composer.s(false);
            Function0 function0 = (Function0) rememberedValue;
            DeviceVerificationUiState deviceVerificationUiState = this.uiState;
            long j = this.value;
            boolean z = this.enabled;
            // The enabled flag is passed both to ContentScope and to the SendButtonLabel, so the
            // control and its label always agree.
            CoroutineUtils.ContentScope(function0, null, z, null, null, null, null, y0.f.b(498514602, new SendButtonLabel(deviceVerificationUiState, j, z), composer), composer, 0, 1018);
        } else {
            composer.T();
        }
        return Unit.INSTANCE;
    }
}
