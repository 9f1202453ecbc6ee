package remote.session

/**
 * Why connecting to a host or to one of its sources failed; each connect step that can time out
 * or be refused has its own code.
 */
enum class RemoteSourceErrorCode {
    CANCELLED,
    HOST_UNAVAILABLE,
    AUTHORIZATION_DENIED,
    SIGNAL_UNAVAILABLE,
    KEY_EXCHANGE_TIMEOUT,
    TURN_UNAVAILABLE,
    OFFER_ICE_TIMEOUT,
    HOST_ANSWER_TIMEOUT,
    TRANSPORT_TIMEOUT,
    CONTROL_CHANNEL_TIMEOUT,
    CATALOG_TIMEOUT,
    SOURCE_UNAVAILABLE,
    FIRST_FRAME_TIMEOUT,
    INPUT_ACK_TIMEOUT,
    UNKNOWN,
}
