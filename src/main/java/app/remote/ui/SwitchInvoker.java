/*
 * A single Function2 class that stands for seven different composable calls, chosen by
 * switching_field. Three constructors fill the shared first, second, callback, function and _flags
 * slots in different argument orders. invoke casts each slot back to the type its branch needs and
 * passes the composer along. Most branches force bit 0 of _flags on before q0.d_2.e0. Branch 2 and
 * the default branch pass e0(1) plus the raw _flags instead.
 */
package app.remote.ui;

import app.account.HostBindingOffer;
import app.login.CameraPermissionScreenKt;
import app.login.PermissionOutcome;
import app.login.PermissionState;
import app.ui.TerminalScreen;
import java.util.List;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SwitchInvoker implements Function2 {
    /**
     * 0 ActionButtonPair, 1 PickerDialog, 2 showRowList, 3 PermissionCard, 4 OutcomeContent, 5
     * CheckableRow, and any other value ActionButton.
     */
    public final int switching_field;
    public final Object first;
    public final Object second;
    public final Function0 callback;
    public final Function function;
    public final int _flags;

    /**
     * Parameter order: flags, variant, function, callback, first, second. Watch the order, because
     * the second constructor takes similar values in a different one.
     */
    public SwitchInvoker(int flags, int variant, Function function, Function0 callback, Object first, Object second) {
        this.switching_field = variant;
        this.first = first;
        this.second = second;
        this.callback = callback;
        this.function = function;
        this._flags = flags;
    }

    /**
     * Here second must be a Function0, since the branches that read it this way (3 and 4) cast it
     * to Function0; function is also stored as a Function0.
     */
    public SwitchInvoker(Object first, Function0 callback, Function0 function, Function0 second, int flags, int variant) {
        this.switching_field = variant;
        this.first = first;
        this.callback = callback;
        this.function = function;
        this.second = second;
        this._flags = flags;
    }

    /**
     * The fifth int is not stored; only flags and variant reach the object.
     */
    public SwitchInvoker(Object first, Object second, Function0 callback, Function function, int ignored, int flags, int variant) {
        this.switching_field = variant;
        this.first = first;
        this.second = second;
        this.callback = callback;
        this.function = function;
        this._flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        switch (this.switching_field) {
            case 0:
                AndroidInteractionPresentation androidInteractionPresentation = (AndroidInteractionPresentation) this.first;
                C0.q_2 modifier = (C0.q_2) this.second;
                Function0 function0 = (Function0) this.function;
                q0.o_2 composer = (q0.o_2) p0;
                ((Integer) p1).intValue();
                // first is the presentation and second the modifier. The callback goes before
                // function, so swapping them at construction swaps the two button actions.
                AttachmentUiKt.ActionButtonPair(androidInteractionPresentation, modifier, this.callback, function0, composer, q0.d_2.e0(this._flags | 1));
                break;
            case 1:
                String str = (String) this.first;
                ((Integer) p1).intValue();
                // function must be a y0.a_2 here, not a plain Function0, or the cast throws
                // ClassCastException.
                AppBarComponents.PickerDialog(str, (String) this.second, this.callback, (y0.a_2) this.function, (q0.o_2) p0, q0.d_2.e0(this._flags | 1));
                break;
            case 2:
                ((Integer) p1).intValue();
                // _flags goes out raw as the last argument, while the flags slot always gets
                // q0.d_2.e0(1). For example, _flags 4 reaches showRowList as 4, not 5.
                AppBarComponents.showRowList((List) this.first, (C0.q_2) this.second, this.callback, (Function1) this.function, (q0.o_2) p0, q0.d_2.e0(1), this._flags);
                break;
            case 3:
                PermissionState permissionState = (PermissionState) this.first;
                Function0 function02 = (Function0) this.function;
                Function0 function03 = (Function0) this.second;
                q0.o_2 composer2 = (q0.o_2) p0;
                ((Integer) p1).intValue();
                // Argument order is callback, function, second, so the value stored in function
                // comes before the one stored in second.
                CameraPermissionScreenKt.PermissionCard(permissionState, this.callback, function02, function03, composer2, q0.d_2.e0(this._flags | 1));
                break;
            case 4:
                PermissionOutcome permissionOutcome = (PermissionOutcome) this.first;
                Function0 function04 = (Function0) this.function;
                Function0 function05 = (Function0) this.second;
                q0.o_2 composer3 = (q0.o_2) p0;
                ((Integer) p1).intValue();
                // Same layout as branch 3: first is cast to PermissionOutcome instead of
                // PermissionState.
                CameraPermissionScreenKt.OutcomeContent(permissionOutcome, this.callback, function04, function05, composer3, q0.d_2.e0(this._flags | 1));
                break;
            case 5:
                HostBindingOffer hostBindingOffer = (HostBindingOffer) this.first;
                // second must be a Boolean or null; any other type fails the cast.
                Boolean bool = (Boolean) this.second;
                Function0 function06 = (Function0) this.function;
                q0.o_2 composer4 = (q0.o_2) p0;
                ((Integer) p1).intValue();
                CameraPermissionScreenKt.CheckableRow(hostBindingOffer, bool, this.callback, function06, composer4, q0.d_2.e0(this._flags | 1));
                break;
            default:
                String str2 = (String) this.first;
                Function1 update = (Function1) this.second;
                Function0 function07 = (Function0) this.function;
                q0.o_2 composer5 = (q0.o_2) p0;
                ((Integer) p1).intValue();
                // Like branch 2, this uses q0.d_2.e0(1) and passes _flags unchanged as the final
                // argument.
                TerminalScreen.ActionButton(str2, update, this.callback, function07, composer5, q0.d_2.e0(1), this._flags);
                break;
        }
        return Unit.INSTANCE;
    }
}
