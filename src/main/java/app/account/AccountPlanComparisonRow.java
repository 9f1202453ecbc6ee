/*
 * One comparison row pairing a ResourceString label with an Icon for the free column and one for
 * the pro column; equals and hashCode use all three fields, and a null field makes them throw
 * NullPointerException.
 */
package app.account;

import app.remote.ui.ResourceString;

public final class AccountPlanComparisonRow {
    public final ResourceString label;
    public final Icon free;
    public final Icon pro;

    public AccountPlanComparisonRow(ResourceString label, Icon free, Icon pro) {
        this.label = label;
        this.free = free;
        this.pro = pro;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AccountPlanComparisonRow) {
            AccountPlanComparisonRow other = (AccountPlanComparisonRow) obj;
            if (this.label.equals(other.label) && this.free.equals(other.free) && this.pro.equals(other.pro)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is (label*31 + free)*31 + pro, with int overflow wrapping; e.g. field hashes 1,
        // 2 and 3 give (31 + 2)*31 + 3 = 1026.
        return this.pro.hashCode() + ((this.free.hashCode() + (this.label.hashCode() * 31)) * 31);
    }

    @Override
    public String toString() {
        return "AccountPlanComparisonRow(label=" + this.label + ", free=" + this.free + ", pro=" + this.pro + ")";
    }
}
