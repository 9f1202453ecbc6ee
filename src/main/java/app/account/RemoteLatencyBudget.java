package app.account;

import app.dispatch.DataClassStrings;

// localProcessingP95Ms is fixed at 55.0 ms.
public final class RemoteLatencyBudget {
    public final double glassToGlassP95Ms;
    public final double inputRoundTripP95Ms;
    public final double maximumQueuedVideoMs;

    /**
     * Values are stored as given with no range checks, so negative or NaN budgets are accepted.
     */
    public RemoteLatencyBudget(double glassToGlassP95Ms, double inputRoundTripP95Ms, double maximumQueuedVideoMs) {
        this.glassToGlassP95Ms = glassToGlassP95Ms;
        this.inputRoundTripP95Ms = inputRoundTripP95Ms;
        this.maximumQueuedVideoMs = maximumQueuedVideoMs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteLatencyBudget)) {
            return false;
        }
        RemoteLatencyBudget other = (RemoteLatencyBudget) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==; the
        // 55.0 term compares the constant with itself and is always true.
        if (Double.compare(this.glassToGlassP95Ms, other.glassToGlassP95Ms) == 0
                && Double.compare(this.inputRoundTripP95Ms, other.inputRoundTripP95Ms) == 0
                && Double.compare(55.0, 55.0) == 0
                && Double.compare(this.maximumQueuedVideoMs, other.maximumQueuedVideoMs) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // glassToGlassP95Ms times 31 is folded with inputRoundTripP95Ms and then 55.0 through
        // DataClassStrings.combineHashDouble, and the Double.hashCode of maximumQueuedVideoMs is
        // added last.
        return Double.hashCode(this.maximumQueuedVideoMs) + DataClassStrings.combineHashDouble(DataClassStrings.combineHashDouble(Double.hashCode(this.glassToGlassP95Ms) * 31, 31, this.inputRoundTripP95Ms), 31, 55.0);
    }

    @Override
    public String toString() {
        return "RemoteLatencyBudget(glassToGlassP95Ms=" + this.glassToGlassP95Ms + ", inputRoundTripP95Ms=" + this.inputRoundTripP95Ms + ", localProcessingP95Ms=55.0, maximumQueuedVideoMs=" + this.maximumQueuedVideoMs + ")";
    }
}
