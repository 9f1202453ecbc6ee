package app.commerce

/** Phase of the membership screen: catalog not yet loaded, loaded, membership active, failed or not configured. */
enum class CommercePhase {
    IDLE,
    READY,
    ACTIVE,
    FAILED,
    UNAVAILABLE,
}
