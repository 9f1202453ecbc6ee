/*
 * Immutable pair of a lead text and a pluralised day count, compared and hashed on both fields.
 */
package app.remote.ui;

public final class Perk {
    public final ResourceString lead;
    public final PluralText days;

    public Perk(ResourceString lead, PluralText days) {
        this.lead = lead;
        this.days = days;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Perk) {
                Perk other = (Perk) o;
                if (this.lead.equals(other.lead) && this.days.equals(other.days)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is lead*31 + days, so hashes 2 and 5 give 67. Both fields must be non-null,
        // because hashCode is called on each.
        int leadHash = this.lead.hashCode() * 31;
        return this.days.hashCode() + leadHash;
    }

    @Override
    public final String toString() {
        return "Perk(lead=" + this.lead + ", days=" + this.days + ")";
    }
}
