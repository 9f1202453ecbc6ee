/*
 * Two-argument composable callback that draws one plan card. It casts the first argument to a
 * Compose Composer and forwards the captured option, both flags and the click callback to
 * PaymentSheets.ShowPlanCard.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DelayedActionInvoker implements Function2 {
    public final MembershipPurchaseOption state;
    public final boolean flagB;
    public final boolean flagC;
    public final Function0 onClick;

    public DelayedActionInvoker(MembershipPurchaseOption state, boolean flagB, boolean flagC, Function0 onClick, int unusedPlaceholder) {
        this.state = state;
        this.flagB = flagB;
        this.flagC = flagC;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).getClass();
        // The changed value comes from the constant 1, not from a stored flags field, so every
        // call passes the same value.
        int changed = q0.d_2.e0(1);
        MembershipPurchaseOption state = this.state;
        boolean flagB = this.flagB;
        boolean flagC = this.flagC;
        Function0 onClick = this.onClick;
        PaymentSheets.ShowPlanCard(state, flagB, flagC, onClick, composer, changed);
        return Unit.INSTANCE;
    }
}
