package remote.session

/** The path a traced source switch takes: LAN session reuse or the public session. */
enum class ChunkRequest {
    LAN_STABLE,
    PUBLIC_STABLE,
}
