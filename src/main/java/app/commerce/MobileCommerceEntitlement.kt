/*
 * Plain record of one entitlement's status, access flag, validity window and revision.
 */
package app.commerce

data class MobileCommerceEntitlement(
    val entitlementCode: String,
    val status: EntitlementStatus,
    val hasAccess: Boolean,
    val validFrom: String?,
    val validUntil: String?,
    val revision: Long,
    val updatedAt: String,
)
