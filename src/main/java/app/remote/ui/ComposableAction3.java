/*
 * Holds the arguments of one SelectorButton call so Compose can draw it again. invoke takes a
 * Composer and an int, drops the int, and renders the button from the stored fields.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ComposableAction3 implements Function2 {
    public final String label;
    public final Function0 action;
    public final boolean enabled;
    public final boolean visible;
    public final C0.q_2 modifier;
    public final float weight;
    public final int flags;
    public final int index;

    public ComposableAction3(String label, Function0 action, boolean enabled, boolean visible,
            C0.q_2 modifier, float weight, int flags, int index) {
        this.label = label;
        this.action = action;
        this.enabled = enabled;
        this.visible = visible;
        this.modifier = modifier;
        this.weight = weight;
        this.flags = flags;
        this.index = index;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // The changed value comes from the stored flags with bit 0 set, passed through q0.d_2.e0.
        // index goes last, after composer and changed, matching SelectorButton's parameter order.
        int changed = q0.d_2.e0(this.flags | 1);
        RemoteScreenComposables.SelectorButton(this.label, this.action, this.enabled, this.visible, this.modifier,
                this.weight, composer, changed, this.index);
        return Unit.INSTANCE;
    }
}
