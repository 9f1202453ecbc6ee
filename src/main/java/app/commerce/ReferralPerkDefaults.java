/*
 * Builds a fresh MobilePurchasePresentation from false and ProviderStatus.UNAVAILABLE on every
 * call.
 */
package app.commerce;

public final class ReferralPerkDefaults {
    public static MobilePurchasePresentation unavailable() {
        return new MobilePurchasePresentation(false, ProviderStatus.UNAVAILABLE);
    }
}
