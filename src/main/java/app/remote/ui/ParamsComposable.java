/*
 * Captures the eleven parameters of AttachmentUiKt.verifyCodeDialog, along with a flags int, and
 * forwards them all unchanged on each invoke. The composer comes from the caller, so the same
 * captured state can be replayed more than once.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ParamsComposable implements Function2 {
    public final boolean showing;
    public final String text;
    public final long millis;
    public final boolean checked;
    public final LabelProvider labelProvider;
    public final boolean active;
    public final Function1 onTextChange;
    public final Function1 onSubmitText;
    public final Function0 onDismiss;
    public final C0.q_2 modifier;
    public final Function1 onOtherText;
    public final int flags;

    public ParamsComposable(boolean z, String str, long j, boolean z2, LabelProvider labelProvider, boolean z3, Function1 function1, Function1 function12, Function0 function0, C0.q_2 modifier, Function1 function13, int i) {
        this.showing = z;
        this.text = str;
        this.millis = j;
        this.checked = z2;
        this.labelProvider = labelProvider;
        this.active = z3;
        this.onTextChange = function1;
        this.onSubmitText = function12;
        this.onDismiss = function0;
        this.modifier = modifier;
        this.onOtherText = function13;
        this.flags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        q0.o_2 composer = (q0.o_2) p0;
        ((Integer) p1).intValue();
        // Arguments keep the constructor's order, with the composer inserted before the flags. Bit
        // 0 of the flags is forced on before q0.d_2.e0, so 0 becomes 1 and 6 becomes 7.
        AttachmentUiKt.verifyCodeDialog(this.showing, this.text, this.millis, this.checked, this.labelProvider, this.active, this.onTextChange, this.onSubmitText, this.onDismiss, this.modifier, this.onOtherText, composer, q0.d_2.e0(this.flags | 1));
        return Unit.INSTANCE;
    }
}
