package app.session

/**
 * The message embeds stage.value. kind is always TIMEOUT, so callers can group this with other
 * failure states.
 */
class StageTimeoutException(val stage: ConnectStage) : IllegalStateException("kernel-${stage.value}-timeout") {
    val kind: ConnectionFailureState = ConnectionFailureState.TIMEOUT

    /** The state RemoteSession records for the timed-out stage. */
    val state: ConnectionFailureState get() = kind
}

/** The name app.network gives a stage failure: the same exception, whose [StageTimeoutException.kind] is TIMEOUT. */
typealias RemoteStageException = StageTimeoutException
