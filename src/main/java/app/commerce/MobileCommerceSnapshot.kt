/*
 * Groups products, the entitlement and the resource policy into one value.
 */
package app.commerce

data class MobileCommerceSnapshot(
    val products: List<MobileCommerceProduct>,
    val entitlement: MobileCommerceEntitlement,
    val resourcePolicy: MobileCommerceResourcePolicy,
)
