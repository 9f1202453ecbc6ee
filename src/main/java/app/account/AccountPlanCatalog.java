/*
 * Wraps a list of AccountPlanCatalogEntry so that equals and hashCode follow only that list, using
 * List equality, which compares element by element and in order; a null list makes both throw
 * NullPointerException.
 */
package app.account;

import java.util.List;

// The currency is fixed to CNY.
public final class AccountPlanCatalog {
    public final List<AccountPlanCatalogEntry> plans;

    public AccountPlanCatalog(List<AccountPlanCatalogEntry> plans) { this.plans = plans; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AccountPlanCatalog) {
            AccountPlanCatalog other = (AccountPlanCatalog) obj;
            if (this.plans.equals(other.plans)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A fixed offset is added to the list hash, so equal lists still hash equally; e.g. an
        // empty list, which hashes to 1, gives 2073715.
        return this.plans.hashCode() + 2073714;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AccountPlanCatalog(currency=CNY, plans=");
        sb.append(this.plans);
        sb.append(")");
        return sb.toString();
    }
}
