package app.commerce

/** Entitlement states as the commerce server names them (lower case on the wire). */
enum class EntitlementStatus {
    NONE,
    ACTIVE,
    GRACE,
    CONFLICT,
    EXPIRED,
    REVOKED,
}
