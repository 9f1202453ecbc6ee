package app.commerce

/**
 * Entitlement states as the commerce server names them (lower case on the wire). ACTIVE, GRACE
 * and CANCELED (cancelled, running to the end of its period) carry access.
 */
enum class EntitlementStatus {
    NONE,
    PENDING,
    ACTIVE,
    GRACE,
    CANCELED,
    EXPIRED,
    REVOKED,
}
