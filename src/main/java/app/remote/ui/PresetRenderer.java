/*
 * Re-invokes AccountScreenKt.renderKindField with the stored icon, value and index. Both kind
 * branches make the identical call, so kind has no effect on the output.
 */
package app.remote.ui;

public final class PresetRenderer implements e5.e_2 {
    public final int kind;
    public final SettingsIcon icon;
    public final long value;
    public final int index;
    public final int changed;

    public PresetRenderer(SettingsIcon settingsIcon, long j, int i, int i2, int i3) {
        this.kind = i3;
        this.icon = settingsIcon;
        this.value = j;
        this.index = i;
        this.changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                q0.o_2 composer = (q0.o_2) obj;
                ((Number) obj2).intValue();
                // changed | 1 sets bit 0, so 2 becomes 3. q0.d_2.e0 of that value is passed last,
                // after the index.
                int e0_ = q0.d_2.e0(this.changed | 1);
                int i = this.index;
                AccountScreenKt.renderKindField(this.icon, this.value, i, composer, e0_);
                break;
            default:
                q0.o_2 composer2 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                int e0_2 = q0.d_2.e0(this.changed | 1);
                int i2 = this.index;
                AccountScreenKt.renderKindField(this.icon, this.value, i2, composer2, e0_2);
                break;
        }
        return R4.A_2.a;
    }
}
