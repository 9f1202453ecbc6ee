/*
 * Holds the arguments for one of two row composables and calls it on invoke. kind 0 calls
 * AccountScreenKt.clickableRow with value as a SettingsIcon, and any other kind calls
 * AppBarComponents.PickerItem with value as a Boolean.
 */
package app.remote.ui;

public final class PickerRowLambda implements e5.e_2 {
    public final int kind;
    public final String label;
    public final String description;
    public final Object value;
    public final boolean enabled;
    public final e5.a_2 onClick;
    public final int changed;
    public final int changedDefault;

    public PickerRowLambda(String label, String desc, Object value, boolean enabled, e5.a_2 onClick, int changed, int changedDefault, int kind) {
        this.kind = kind;
        this.label = label;
        this.description = desc;
        this.value = value;
        this.enabled = enabled;
        this.onClick = onClick;
        this.changed = changed;
        this.changedDefault = changedDefault;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // value is cast only inside the chosen branch, so its type must match kind. For example, a
        // Boolean with kind 0 throws ClassCastException.
        switch (this.kind) {
            case 0: {
                SettingsIcon icon = (SettingsIcon) this.value;
                q0.o_2 composer = (q0.o_2) obj;
                ((Number) obj2).intValue();
                // Both branches set bit 0 of changed before q0.d_2.e0, for example 4 becomes 5,
                // and pass changedDefault through unchanged.
                int changedFlags = q0.d_2.e0(this.changed | 1);
                AccountScreenKt.clickableRow(
                        this.label, this.description, icon, this.enabled, this.onClick, composer, changedFlags, this.changedDefault);
                return R4.A_2.a;
            }
            default: {
                Boolean checked = (Boolean) this.value;
                q0.o_2 composer = (q0.o_2) obj;
                ((Number) obj2).intValue();
                int changedFlags = q0.d_2.e0(this.changed | 1);
                AppBarComponents.PickerItem(
                        this.label, this.description, checked, this.enabled, this.onClick, composer, changedFlags, this.changedDefault);
                return R4.A_2.a;
            }
        }
    }
}
