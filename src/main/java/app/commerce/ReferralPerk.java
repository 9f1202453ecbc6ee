/*
 * A value pair: whether a referral perk is offered and its length in days. Both fields are
 * compared in equals and folded into hashCode.
 */
package app.commerce;

public final class ReferralPerk {
    public final boolean offered;
    public final int days;

    public ReferralPerk(boolean offered, int days) {
        this.offered = offered;
        this.days = days;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReferralPerk)) {
            return false;
        }
        ReferralPerk referralPerk = (ReferralPerk) obj;
        if (this.offered != referralPerk.offered) {
            return false;
        }
        if (this.days == referralPerk.days) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: offered true and days 7 give 1231 * 31 + 7 = 38168.
        return Integer.hashCode(this.days) + (Boolean.hashCode(this.offered) * 31);
    }

    @Override
    public final String toString() {
        return "ReferralPerk(offered=" + this.offered + ", days=" + this.days + ")";
    }
}
