/*
 * Holds the arguments for one AppBarComponents.FloatingControls call: a modifier, a content
 * function, two one-argument callbacks, three no-argument actions and an enabled flag. Each invoke
 * with a composer replays that call unchanged, so the same captured values are used every time.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ActionBundleLambda implements Function2 {
    public final C0.q_2 modifier;
    public final Function2 content;
    public final Function1 onFirstText;
    public final Function0 firstAction;
    public final Function0 secondAction;
    public final Function1 onSecondText;
    public final Function0 thirdAction;
    public final boolean enabled;

    public ActionBundleLambda(C0.q_2 modifier, Function2 function2, Function1 function1, Function0 function0, Function0 function02, Function1 function12, Function0 function03, boolean z, int i) {
        this.modifier = modifier;
        this.content = function2;
        this.onFirstText = function1;
        this.firstAction = function0;
        this.secondAction = function02;
        this.onSecondText = function12;
        this.thirdAction = function03;
        this.enabled = z;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        q0.o_2 composer = (q0.o_2) p0;
        ((Integer) p1).intValue();
        // The captured values go out in the order the constructor took them. The final argument is
        // always q0.d_2.e0(1) rather than anything the caller supplied, so no per-call flags reach
        // FloatingControls from this object.
        AppBarComponents.FloatingControls(this.modifier, this.content, this.onFirstText, this.firstAction, this.secondAction, this.onSecondText, this.thirdAction, this.enabled, composer, q0.d_2.e0(1));
        return Unit.INSTANCE;
    }
}
