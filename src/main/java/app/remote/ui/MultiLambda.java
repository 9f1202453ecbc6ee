/*
 * One Function2 class that stands for four different composable calls, selected by
 * switching_field. Each constructor fills the shared primary, secondary, checked, enabled and
 * _flags slots with the types its branch later casts back. invoke dispatches on the selector and
 * passes the composer and the flags, with bit 0 forced on, to the chosen call.
 */
package app.remote.ui;

import app.coroutines.CoroutineUtils;
import app.hosts.PairedHostAction;
import app.hosts.PairedHostToggle;
import app.util.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MultiLambda implements Function2 {
    /**
     * Selects the branch in invoke: 0 AgreementConsent, 1 SubmitButton, 2 PairedHostRow, and any
     * other value PairedHostChip.
     */
    public final int switching_field;
    public final Object primary;
    public final boolean checked;
    public final boolean enabled;
    public final Object secondary;
    public final int _flags;

    /**
     * Always selects branch 1, which casts primary back to String and secondary to Function0.
     */
    public MultiLambda(String str, boolean z, boolean z2, Function0 function0, int i) {
        this.switching_field = 1;
        this.primary = str;
        this.checked = z;
        this.enabled = z2;
        this.secondary = function0;
        this._flags = i;
    }

    /**
     * The branch comes from the caller. 2 gives PairedHostRow and 3 or more gives PairedHostChip.
     * With 0 or 1, invoke casts primary to Function1 or String, which throws ClassCastException
     * for a non-null modifier.
     */
    public MultiLambda(boolean z, C0.q_2 modifier, boolean z2, Object obj, int i, int i2) {
        this.switching_field = i2;
        this.checked = z;
        this.primary = modifier;
        this.enabled = z2;
        this.secondary = obj;
        this._flags = i;
    }

    /**
     * Always selects branch 0, which casts both primary and secondary back to Function1.
     */
    public MultiLambda(boolean z, boolean z2, Function1 function1, Function1 function12, int i) {
        this.switching_field = 0;
        this.checked = z;
        this.enabled = z2;
        this.primary = function1;
        this.secondary = function12;
        this._flags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        switch (this.switching_field) {
            case 0:
                Function1 function1 = (Function1) this.primary;
                Function1 function12 = (Function1) this.secondary;
                ((Integer) p1).intValue();
                AttachmentUiKt.AgreementConsent(this.checked, this.enabled, function1, function12, (q0.o_2) p0, q0.d_2.e0(this._flags | 1));
                break;
            case 1:
                String str = (String) this.primary;
                Function0 function0 = (Function0) this.secondary;
                q0.o_2 composer = (q0.o_2) p0;
                ((Integer) p1).intValue();
                AppUtils.SubmitButton(str, this.checked, this.enabled, function0, composer, q0.d_2.e0(this._flags | 1));
                break;
            // The same modifier-and-object layout serves both this branch and the default one;
            // only the cast on secondary differs.
            case 2:
                C0.q_2 modifier = (C0.q_2) this.primary;
                PairedHostAction pairedHostAction = (PairedHostAction) this.secondary;
                q0.o_2 composer2 = (q0.o_2) p0;
                ((Integer) p1).intValue();
                CoroutineUtils.PairedHostRow(this.checked, modifier, this.enabled, pairedHostAction, composer2, q0.d_2.e0(this._flags | 1));
                break;
            default:
                C0.q_2 modifier2 = (C0.q_2) this.primary;
                PairedHostToggle pairedHostToggle = (PairedHostToggle) this.secondary;
                q0.o_2 composer3 = (q0.o_2) p0;
                ((Integer) p1).intValue();
                CoroutineUtils.PairedHostChip(this.checked, modifier2, this.enabled, pairedHostToggle, composer3, q0.d_2.e0(this._flags | 1));
                break;
        }
        return Unit.INSTANCE;
    }
}
