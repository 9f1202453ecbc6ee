/*
 * Immutable record of an annual-plan saving: a percent and five MoneyAmount values, compared,
 * hashed and printed field by field. Construction takes the amounts in a different order from the
 * field declarations, so callers must follow the constructor's parameter order.
 */
package app.remote.ui;

public final class MembershipAnnualSaving {
    public final int percent;
    public final MoneyAmount saved;
    public final MoneyAmount twelveMonthly;
    public final MoneyAmount monthlyPrice;
    public final MoneyAmount yearly;
    public final MoneyAmount yearlyPrice;

    /**
     * The parameter order is percent, yearlyPrice, monthlyPrice, yearly, twelveMonthly, saved.
     * This does not match the field declaration order, so swapping two MoneyAmount arguments
     * compiles silently.
     */
    public MembershipAnnualSaving(int percent, MoneyAmount yearlyPrice, MoneyAmount monthlyPrice, MoneyAmount yearly, MoneyAmount twelveMonthly, MoneyAmount saved) {
        this.percent = percent;
        this.yearlyPrice = yearlyPrice;
        this.monthlyPrice = monthlyPrice;
        this.yearly = yearly;
        this.twelveMonthly = twelveMonthly;
        this.saved = saved;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MembershipAnnualSaving)) {
            return false;
        }
        MembershipAnnualSaving that = (MembershipAnnualSaving) other;
        // Percent is compared first with !=, then each amount with equals on the receiver's field,
        // so a null amount on the receiver throws NullPointerException.
        if (this.percent != that.percent || !this.yearlyPrice.equals(that.yearlyPrice) || !this.monthlyPrice.equals(that.monthlyPrice) || !this.yearly.equals(that.yearly) || !this.twelveMonthly.equals(that.twelveMonthly) || !this.saved.equals(that.saved)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // The 31-multiplier fold runs in constructor order: percent, yearlyPrice, monthlyPrice,
        // yearly, twelveMonthly, saved. It covers exactly the fields equals uses, keeping hashCode
        // consistent with equals.
        return this.saved.hashCode() + ((this.twelveMonthly.hashCode() + ((this.yearly.hashCode() + ((this.monthlyPrice.hashCode() + ((this.yearlyPrice.hashCode() + (Integer.hashCode(this.percent) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override // java.lang.Object
    public String toString() {
        // The text lists the fields in constructor order, not declaration order, ending with a
        // closing parenthesis.
        StringBuilder builder = new StringBuilder("MembershipAnnualSaving(percent=");
        builder.append(this.percent);
        builder.append(", yearlyPrice=");
        builder.append(this.yearlyPrice);
        builder.append(", monthlyPrice=");
        builder.append(this.monthlyPrice);
        builder.append(", yearly=");
        builder.append(this.yearly);
        builder.append(", twelveMonthly=");
        builder.append(this.twelveMonthly);
        builder.append(", saved=");
        builder.append(this.saved);
        builder.append(')');
        return builder.toString();
    }
}
