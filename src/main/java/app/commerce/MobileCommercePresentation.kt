/*
 * Builds immutable screen models for commerce states through four factories: idle, error, snapshot
 * and unconfigured. Each one sets a phase and a title. Labels are LabelProvider values, such as
 * resource ids, plurals or literal text. fromSnapshot maps the entitlement status to the title,
 * the detail text and the catalog and policy flags.
 */
package app.commerce

import com.obdavan.remote.controller.R
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.PluralText
import app.remote.ui.ResourceString
import java.time.Instant

/**
 * The fields after title have defaults. Only fromSnapshot fills products, policy, eligibility and
 * entitlement data.
 */
data class MobileCommercePresentation(
    val configured: Boolean,
    val phase: CommercePhase,
    val title: LabelProvider,
    val detail: LabelProvider? = null,
    val products: List<MobileCommerceProduct> = emptyList(),
    val resourcePolicy: MobileCommerceResourcePolicy? = null,
    val catalogEligible: Boolean = false,
    val entitlementStatus: EntitlementStatus? = null,
    val validUntil: String? = null,
) {
    companion object {
        fun idle() = MobileCommercePresentation(
            configured = true,
            phase = CommercePhase.IDLE,
            title = ResourceString(R.string.mobile_commerce_idle),
        )

        /**
         * Only an InvalidReferralCodeException supplies a code. Any other throwable, or a code not
         * listed, gets the generic unavailable message.
         */
        fun fromError(exception: Throwable) = MobileCommercePresentation(
            configured = true,
            phase = CommercePhase.FAILED,
            title = ResourceString(R.string.mobile_commerce_error),
            detail = ResourceString(
                id = when ((exception as? InvalidReferralCodeException)?.code) {
                    "commerce-auth-required", "commerce-session-ended", "invalid-commerce-token" -> R.string.mobile_commerce_error_auth
                    "commerce-rate-limited" -> R.string.mobile_commerce_error_rate_limited
                    "commerce-account-deleted" -> R.string.mobile_commerce_error_deleted
                    "invalid-commerce-response",
                    "invalid-commerce-catalog-response",
                    "invalid-commerce-entitlement-response",
                    "invalid-commerce-resource-policy-response" -> R.string.mobile_commerce_error_response
                    else -> R.string.mobile_commerce_error_unavailable
                },
            ),
        )

        /**
         * The result depends on the current clock, so two calls on the same snapshot can give
         * different renewal text.
         */
        fun fromSnapshot(snapshot: MobileCommerceSnapshot): MobileCommercePresentation {
            val now = Instant.now()
            val entitlement = snapshot.entitlement
            // EXPIRED and NONE reach the else branch and get no detail. ACTIVE or GRACE with a
            // null validUntil also get null.
            val statusDetail = when (entitlement.status) {
                EntitlementStatus.PENDING -> ResourceString(R.string.mobile_commerce_pending_detail)
                // Instant.parse accepts only an ISO-8601 instant and throws on anything else. For
                // example, 90,000 seconds left gives (90,000 + 86,399) / 86,400 = 2 days, exactly
                // 86,400 gives 1, and a past date is clamped to 0.
                EntitlementStatus.ACTIVE, EntitlementStatus.GRACE -> entitlement.validUntil
                    ?.let { Instant.parse(it).epochSecond - now.epochSecond }
                    // Remaining whole days, rounded up
                    ?.let { seconds -> (seconds.coerceAtLeast(0L) + 86_399L) / 86_400L }
                    ?.let { days ->
                        if (days == 0L) {
                            // This branch is reached only when validUntil is at or before now,
                            // because any positive remainder rounds up to at least one day.
                            ResourceString(R.string.mobile_commerce_renews_today)
                        } else {
                            // The day count is used both as the format argument and as the plural
                            // quantity.
                            PluralText(listOf(days), R.plurals.mobile_commerce_renews_days, days.toInt())
                        }
                    }
                EntitlementStatus.REVOKED -> ResourceString(R.string.mobile_commerce_revoked_detail)
                EntitlementStatus.CANCELED -> ResourceString(R.string.mobile_commerce_canceled_detail)
                else -> null
            }
            // The phase is always READY here. The resource policy is withheld while the status is
            // PENDING. The catalog is eligible only for NONE, EXPIRED or REVOKED.
            return MobileCommercePresentation(
                configured = true,
                phase = CommercePhase.READY,
                title = ResourceString(when (entitlement.status) {
                    EntitlementStatus.ACTIVE -> R.string.mobile_commerce_active
                    EntitlementStatus.CANCELED -> R.string.mobile_commerce_canceled
                    // GRACE gets a payment-failed title but still shows the renewal countdown.
                    EntitlementStatus.GRACE -> R.string.mobile_commerce_payment_failed
                    EntitlementStatus.PENDING -> R.string.mobile_commerce_pending
                    EntitlementStatus.EXPIRED -> R.string.mobile_commerce_expired
                    EntitlementStatus.REVOKED -> R.string.mobile_commerce_revoked
                    EntitlementStatus.NONE -> R.string.mobile_commerce_none
                }),
                detail = statusDetail,
                products = snapshot.products,
                resourcePolicy = snapshot.resourcePolicy.takeIf { entitlement.status != EntitlementStatus.PENDING },
                catalogEligible = entitlement.status in setOf(
                    EntitlementStatus.NONE,
                    EntitlementStatus.EXPIRED,
                    EntitlementStatus.REVOKED,
                ),
                entitlementStatus = entitlement.status,
                validUntil = entitlement.validUntil,
            )
        }

        /**
         * This is the only factory that sets configured to false, and it pairs that with an empty
         * literal title.
         */
        fun unavailable() = MobileCommercePresentation(configured = false, phase = CommercePhase.UNAVAILABLE, title = LiteralText(""))
    }
}
