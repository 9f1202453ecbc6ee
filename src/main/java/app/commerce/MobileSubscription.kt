/*
 * Records a subscription as reported for one provider, including renewal target and trial use.
 */
package app.commerce

data class MobileSubscription(
    val provider: String,
    val providerProductId: String,
    val state: String,
    val autoRenewEnabled: Boolean? = null,
    val nextProviderProductId: String? = null,
    val validUntil: String,
    val introductoryTrial: Boolean = false,
    val trialUsed: Boolean,
)
