/*
 * Stores two argument objects plus an int and, when invoked with two values, forwards them to one
 * of seven UI render calls chosen by kind. The general four-argument constructor takes kind as a
 * parameter and serves kinds 0, 1, 4, 5 and any other value, which falls to the default SessionRow
 * branch; the other two constructors fix kind at 3 and 2. Five branches pass changed as changed |
 * 1, so its lowest bit is set; kinds 2 and 3 use changed as an ordinary argument instead.
 */
package app.remote.ui;

import R4.Unit;
import app.login.CameraPermissionScreenKt;
import app.session.PreviewPort;
import app.ui.RemoteScreensKt;
import app.util2.CompatUtils;

import java.util.ArrayList;

public final class ArgumentLambda implements e5.Function2 {
    public final int changed;
    public final Object first;
    public final Object second;

    /**
     * Parameter order differs from field order: the first int becomes changed and the second
     * becomes kind, so new ArgumentLambda(6, 1, a, b) renders LabeledRow with changed 6.
     */
    public ArgumentLambda(int i, int i2, Object obj, Object obj2) {
        this.kind = i2;
        this.first = obj;
        this.second = obj2;
        this.changed = i;
    }

    /**
     * The int given here becomes the second argument to showHeaderList, not a value whose low bit
     * gets set.
     */
    public ArgumentLambda(ArrayList arrayList, int i, y0.a_2 composableLambda, int i2) {
        this.kind = 3;
        this.first = arrayList;
        this.changed = i;
        this.second = composableLambda;
    }

    /**
     * Only the second int is kept; invoke passes it as the last argument of bellNotice.
     */
    public ArgumentLambda(LabelProvider labelProvider, C0.q_2 modifier, int i, int i2) {
        this.kind = 2;
        this.first = labelProvider;
        this.second = modifier;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each branch casts the second argument to Integer, which throws ClassCastException for
        // other types and NullPointerException for null, then discards it; first and second are
        // cast to the types the chosen kind expects.
        switch (this.kind) {
            case 0:
                ((Integer) obj2).intValue();
                // Example: with changed 6 the value handed on is 6 | 1 = 7; with changed 7 it
                // stays 7.
                AttachmentUiKt.MessageBody((AndroidInteractionPresentation) this.first, (C0.q_2) this.second, (q0.o_2) obj, q0.d_2.e0(this.changed | 1));
                break;
            case 1:
                ((Integer) obj2).getClass();
                LoginDevicesKt.LabeledRow((String) this.first, (String) this.second, (q0.o_2) obj, q0.d_2.e0(this.changed | 1));
                break;
            case 2:
                ((Integer) obj2).getClass();
                AccountScreenKt.bellNotice(
                        (LabelProvider) this.first,
                        (C0.q_2) this.second,
                        (q0.o_2) obj,
                        q0.d_2.e0(1),
                        this.changed);
                break;
            case 3:
                ((Integer) obj2).getClass();
                AppBarComponents.showHeaderList(
                        (ArrayList) this.first,
                        this.changed,
                        (y0.a_2) this.second,
                        (q0.o_2) obj,
                        q0.d_2.e0(385));
                break;
            case 4:
                ((Integer) obj2).getClass();
                CompatUtils.WithdrawConfirmation(
                        (e5.Function0) this.first,
                        (e5.Function0) this.second,
                        (q0.o_2) obj,
                        q0.d_2.e0(this.changed | 1));
                break;
            case 5:
                ((Integer) obj2).getClass();
                CameraPermissionScreenKt.CenteredColumn(
                        (b0.v_2) this.first,
                        (y0.a_2) this.second,
                        (q0.o_2) obj,
                        q0.d_2.e0(this.changed | 1));
                break;
            default:
                ((Integer) obj2).intValue();
                RemoteScreensKt.SessionRow(
                        (PreviewPort) this.first,
                        (e5.Function1) this.second,
                        (q0.o_2) obj,
                        q0.d_2.e0(this.changed | 1));
                break;
        }
        return Unit.INSTANCE;
    }

    public final int kind;
}
