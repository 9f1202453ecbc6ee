package app.power

/** Phase of the remote restart/shutdown flow, from the availability check to the host's answer. */
enum class PreparePhase {
    IDLE,
    CHECKING,
    AVAILABLE,
    UNAVAILABLE,
    CONFIRM,
    CONNECTING,
    PREPARING,
    SENDING,
    QUERYING,
    ACCEPTED,
    NOT_EXECUTED,
    UNKNOWN,
    TARGET_READY,
    TARGET_POWER_RECEIVED,
    TARGET_COMMAND_SENT,
    TARGET_COMMAND_FALLBACK,
    TARGET_AGENT_REJECTED,
}

/** The power dialog's name for [PreparePhase]. */
typealias PreparePowerPhase = PreparePhase
