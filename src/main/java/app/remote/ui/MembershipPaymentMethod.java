/*
 * A value pairing a provider string with a display label and a selected flag, with equals,
 * hashCode and toString over all three fields.
 */
package app.remote.ui;

public final class MembershipPaymentMethod {
    public final String provider;
    public final ResourceString label;
    public final boolean selected;

    public MembershipPaymentMethod(String provider, ResourceString label, boolean selected) {
        this.provider = provider;
        this.label = label;
        this.selected = selected;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MembershipPaymentMethod) {
            MembershipPaymentMethod inst = (MembershipPaymentMethod) obj;
            // provider and label are compared with equals, so a null provider or label on this
            // object throws NullPointerException.
            if (this.provider.equals(inst.provider)
                    && this.label.equals(inst.label)
                    && this.selected == inst.selected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Works out to (provider * 31 + label) * 31 + selected. For example, provider hash 1,
        // label hash 2 and selected false (hash 1237) give 33 * 31 + 1237 = 2260.
        return Boolean.hashCode(this.selected)
                + (this.label.hashCode() + this.provider.hashCode() * 31) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("MembershipPaymentMethod(provider=");
        builder.append(this.provider);
        builder.append(", label=");
        builder.append(this.label);
        builder.append(", selected=");
        builder.append(this.selected);
        builder.append(")");
        return builder.toString();
    }
}
