/*
 * Describes one mobile store product: the provider and its product id, a plan, an entitlement
 * code, a display name, a currency and a price in minor units. Value equality covers all seven
 * fields, and hashCode folds them in the same order.
 */
package app.commerce;

public final class MobileCommerceProduct {
    public final String provider;
    public final String providerProductId;
    public final String planId;
    public final String entitlementCode;
    public final String displayName;
    public final String currency;
    public final long amountMinor;

    /**
     * amountMinor comes first here but last in every other member, so the argument order differs
     * from the field order.
     */
    public MobileCommerceProduct(long amountMinor, String provider, String providerProductId, String planId, String entitlementCode, String displayName, String currency) {
        this.provider = provider;
        this.providerProductId = providerProductId;
        this.planId = planId;
        this.entitlementCode = entitlementCode;
        this.displayName = displayName;
        this.currency = currency;
        this.amountMinor = amountMinor;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MobileCommerceProduct)) {
            return false;
        }
        MobileCommerceProduct mobileCommerceProduct = (MobileCommerceProduct) obj;
        // Each string field is dereferenced, so a null field makes equals throw
        // NullPointerException.
        if (!this.provider.equals(mobileCommerceProduct.provider) || !this.providerProductId.equals(mobileCommerceProduct.providerProductId) || !this.planId.equals(mobileCommerceProduct.planId) || !this.entitlementCode.equals(mobileCommerceProduct.entitlementCode) || !this.displayName.equals(mobileCommerceProduct.displayName) || !this.currency.equals(mobileCommerceProduct.currency) || this.amountMinor != mobileCommerceProduct.amountMinor) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier fold; provider ends up multiplied by 31 to the sixth power before
        // amountMinor is added.
        int h = this.provider.hashCode() * 31;
        h = (h + this.providerProductId.hashCode()) * 31;
        h = (h + this.planId.hashCode()) * 31;
        h = (h + this.entitlementCode.hashCode()) * 31;
        h = (h + this.displayName.hashCode()) * 31;
        h = (h + this.currency.hashCode()) * 31;
        return h + Long.hashCode(this.amountMinor);
    }

    @Override
    public final String toString() {
        // formattedStorePrice is fixed text: the class has no such field, so it always prints
        // null.
        return "MobileCommerceProduct(provider=" + this.provider + ", providerProductId=" + this.providerProductId + ", planId=" + this.planId
                + ", entitlementCode=" + this.entitlementCode + ", displayName=" + this.displayName + ", currency=" + this.currency
                + ", amountMinor=" + this.amountMinor + ", formattedStorePrice=null)";
    }
}
