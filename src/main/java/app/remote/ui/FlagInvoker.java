/*
 * Two-argument composable callback that renders PaymentSheets.ShowPlanList with the two captured
 * booleans, visible first and compact second, using the Composer passed as the first argument.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FlagInvoker implements Function2 {

    public final boolean visible;
    public final boolean compact;

    public FlagInvoker(int unusedPlaceholder, boolean visible, boolean compact) {
        this.visible = visible;
        this.compact = compact;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).getClass();
        int changed = q0.d_2.e0(1);
        boolean visible = this.visible;
        boolean compact = this.compact;
        PaymentSheets.ShowPlanList(visible, compact, composer, changed);
        return Unit.INSTANCE;
    }
}
