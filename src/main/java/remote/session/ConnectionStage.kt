package remote.session

/**
 * Milestones of one connection, from the user's tap to the first input acknowledgement, in the
 * order of a public connect; RemoteSession.reportSourceFailure maps a pending step's ordinal to
 * its failure code, so the order is part of the contract.
 */
enum class ConnectionStage {
    TAP,
    ROUTE_PLANNED,
    ACCOUNT_HOST_AUTHORIZED,
    SIGNAL_SESSION_CREATED,
    KEY_ACCEPTED,
    TURN_CREDENTIAL_READY,
    CONTROLLER_OFFER_ICE_READY,
    HOST_ANSWER_ARRIVED,
    ICE_DTLS_CONNECTED,
    CONTROL_CHANNEL_OPEN,
    SOURCE_CATALOG_READY,
    SOURCE_SELECTED,
    FIRST_DECODED_FRAME,
    FIRST_INPUT_ACK,
}
