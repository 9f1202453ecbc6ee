/*
 * Holds eight final fields: product and terms text, an amount, a list of methods, whether the
 * method can change, a confirm label, whether confirm is enabled, and a PurchaseAttempt. It
 * defines equals, hashCode and toString over all of them, so two sheets with the same contents
 * compare equal and hash alike.
 */
package app.remote.ui;

import app.commerce.PurchaseAttempt;
import java.util.ArrayList;

public final class MembershipPaymentSheet {
    public final ResourceString product;
    public final ResourceString terms;
    public final MoneyAmount amount;
    /**
     * A raw ArrayList stored as passed. Later changes to that list change this sheet's equality
     * and hash.
     */
    public final ArrayList methods;
    public final boolean canChangeMethod;
    public final ResourceString confirm;
    public final boolean confirmEnabled;
    public final PurchaseAttempt purchaseIntent;

    public MembershipPaymentSheet(
            ResourceString product,
            ResourceString terms,
            MoneyAmount amount,
            ArrayList methods,
            boolean canChangeMethod,
            ResourceString confirm,
            boolean confirmEnabled,
            PurchaseAttempt purchaseIntent) {
        this.product = product;
        this.terms = terms;
        this.amount = amount;
        this.methods = methods;
        this.canChangeMethod = canChangeMethod;
        this.confirm = confirm;
        this.confirmEnabled = confirmEnabled;
        this.purchaseIntent = purchaseIntent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MembershipPaymentSheet) {
            MembershipPaymentSheet paymentSheet = (MembershipPaymentSheet) obj;
            // Every field takes part: the reference fields through equals and the two booleans
            // through ==. A null in any reference field of this sheet throws NullPointerException.
            if (this.product.equals(paymentSheet.product)
                    && this.terms.equals(paymentSheet.terms)
                    && this.amount.equals(paymentSheet.amount)
                    && this.methods.equals(paymentSheet.methods)
                    && this.canChangeMethod == paymentSheet.canChangeMethod
                    && this.confirm.equals(paymentSheet.confirm)
                    && this.confirmEnabled == paymentSheet.confirmEnabled
                    && this.purchaseIntent.equals(paymentSheet.purchaseIntent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = this.product.hashCode() * 31;
        // The nesting follows field order: product, terms, amount, then methods. Each earlier
        // total is multiplied by 31 before the next field's hash is added.
        hash = (this.methods.hashCode() + (this.amount.hashCode() + (this.terms.hashCode() + hash) * 31) * 31) * 31;
        hash = (hash + Boolean.hashCode(this.canChangeMethod)) * 31;
        hash = (this.confirm.hashCode() + hash) * 31;
        hash = (hash + Boolean.hashCode(this.confirmEnabled)) * 31;
        // purchaseIntent is added last without a further multiply, which closes the 31-based chain
        // over all eight fields in declaration order.
        return this.purchaseIntent.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "MembershipPaymentSheet(product="
                + this.product
                + ", terms="
                + this.terms
                + ", amount="
                + this.amount
                + ", methods="
                + this.methods
                + ", canChangeMethod="
                + this.canChangeMethod
                + ", confirm="
                + this.confirm
                + ", confirmEnabled="
                + this.confirmEnabled
                + ", purchaseIntent="
                + this.purchaseIntent
                + ")";
    }
}
