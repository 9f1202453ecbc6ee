/*
 * Passes a composition call to StatsPanel.statsPanel with the stored snapshot, modifier, enabled
 * flag and LabelProvider.
 */
package app.ui;

import app.remote.ui.LabelProvider;
import app.session.ConnectionNetworkSnapshot;

public final class SectionContent implements e5.e_2 {
    public final ConnectionNetworkSnapshot items;
    public final int kind;
    public final C0.q_2 modifier;
    public final boolean enabled;
    public final LabelProvider scheme;

    /**
     * The fifth int is ignored; only the sixth one is stored, as kind.
     */
    public SectionContent(ConnectionNetworkSnapshot connectionNetworkSnapshot, C0.q_2 modifier, boolean z, LabelProvider labelProvider, int i, int i2) {
        this.kind = i2;
        this.items = connectionNetworkSnapshot;
        this.modifier = modifier;
        this.enabled = z;
        this.scheme = labelProvider;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        // The second argument is cast to Integer and not otherwise used, so a non-Integer value
        // throws ClassCastException.
        q0.o_2 composer = (q0.o_2) obj;
        ((Integer) obj2).getClass();
        // Both branches make the identical call, so kind has no effect on the output.
        switch (i) {
            case 0:
                StatsPanel.statsPanel(this.items, this.modifier, this.enabled, this.scheme, composer, q0.d_2.e0(1));
                break;
            default:
                StatsPanel.statsPanel(this.items, this.modifier, this.enabled, this.scheme, composer, q0.d_2.e0(1));
                break;
        }
        return R4.A_2.a;
    }
}
