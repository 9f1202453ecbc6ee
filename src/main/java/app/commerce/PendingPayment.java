package app.commerce;

import p5.n_2;

public final class PendingPayment {
    public final String orderId;
    public final n_2 result;

    /**
     * orderId and result must be non-null, since equals and hashCode call methods on both.
     */
    public PendingPayment(String orderId, n_2 result) {
        this.orderId = orderId;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PendingPayment) {
                PendingPayment pendingPayment = (PendingPayment) obj;
                return this.orderId.equals(pendingPayment.orderId) && this.result.equals(pendingPayment.result);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.result.hashCode() + (this.orderId.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // toString prints Pending, not PendingPayment, as its label.
        return "Pending(orderId=" + this.orderId + ", result=" + this.result + ")";
    }
}
