/*
 * Holds every argument of KeyboardKt.KeyboardPanel, including the caller's changed flags, and
 * makes that call when invoked with a composer and a Number.
 */
package app.remote.ui;

import java.util.List;

public final class KeyboardPanelLambda implements e5.e_2 {
    public final String title;
    public final boolean enabled;
    public final float weight;
    public final int count;
    public final List items;
    public final e5.c_2 onKey;
    public final e5.a_2 onBackspace;
    public final e5.a_2 onClear;
    public final e5.c_2 onSelect;
    public final KeyboardLayer layout;
    public final int changed;

    public KeyboardPanelLambda(String title, boolean enabled, float weight, int count, List items, e5.c_2 onKey, e5.a_2 onBackspace, e5.a_2 onClear, e5.c_2 onSelect, KeyboardLayer layout, int changed) {
        this.title = title;
        this.enabled = enabled;
        this.weight = weight;
        this.count = count;
        this.items = items;
        this.onKey = onKey;
        this.onBackspace = onBackspace;
        this.onClear = onClear;
        this.onSelect = onSelect;
        this.layout = layout;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The second argument must be a Number, and its value is read and discarded.
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        // Bit 0 is forced on before the stored flags go through q0.d_2.e0. For example, changed =
        // 6 becomes 7.
        int changedFlags = q0.d_2.e0(this.changed | 1);
        KeyboardKt.KeyboardPanel(this.title, this.enabled, this.weight, this.count, this.items, this.onKey, this.onBackspace, this.onClear, this.onSelect, this.layout, composer, changedFlags);
        return R4.A_2.a;
    }
}
