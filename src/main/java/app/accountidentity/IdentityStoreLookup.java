/*
 * Provides three lazy lookups on an IdentityManager as a no-argument function, chosen by the
 * variant number. Variant 0 returns the stored identities string or null. Variant 1 returns the
 * identity record after making sure it exists. Any other value creates a new identity record.
 */
package app.accountidentity;

import kotlin.jvm.functions.Function0;

public final class IdentityStoreLookup implements Function0 {
    public final int variant;
    public final IdentityManager this$0;

    public IdentityStoreLookup(IdentityManager identityManager, int i) {
        this.variant = i;
        this.this$0 = identityManager;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return this.this$0.getPrefs().getString("account-identities-v1", null);
            case 1: {
                IdentityManager identityManager = this.this$0;
                // Runs loadOrCreateRecord before reading, so the key should be populated. If it is
                // still missing, the lookup throws IllegalArgumentException instead of returning
                // null.
                identityManager.loadOrCreateRecord();
                String string = identityManager.getPrefs().getString("identity-record", null);
                if (string == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                return string;
            }
            default:
                return this.this$0.createIdentityRecord();
        }
    }
}
