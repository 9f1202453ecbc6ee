/*
 * Pairs an order id with a CompletableDeferred typed to complete with a PayOutcome. Two instances
 * are equal only when both the id and the deferred are equal.
 */
package app.commerce;

import kotlinx.coroutines.CompletableDeferred;

public final class PendingPayment {
    public final String orderId;
    public final CompletableDeferred<PayOutcome> result;

    public PendingPayment(String orderId, CompletableDeferred<PayOutcome> result) {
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
        // Folds orderId times 31 with the deferred's hash, the same fields that equals compares.
        return this.result.hashCode() + (this.orderId.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Prints as "Pending", not as the class name.
        return "Pending(orderId=" + this.orderId + ", result=" + this.result + ")";
    }
}
