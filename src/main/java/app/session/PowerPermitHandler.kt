package app.session

import app.power.PermitException
import app.power.PowerHandler
import kotlinx.serialization.json.JsonObject

class PowerPermitHandler(
    private val controller: SessionController,
    private val permit: Permit,
    private val requestId: String,
) : PowerHandler {
    override suspend fun dispatch(message: JsonObject): JsonObject {
        val current = controller.currentPermit()
        // The permit must still be current and the terminal session bound to its generation and fully open.
        if (current !== permit || !permit.isUsable() || !controller.requireMediaSource().terminalMode
        ) throw PermitException(null)
        val state = controller.requireMediaSource().sessionState.value
        if (state.error != null ||
            state.generation != permit.binding.generation ||
            !state.transportConnected || !state.controlOpen
        ) throw PermitException(null)
        // The epoch is taken from the same state snapshot that passed the checks and is handed to
        // dispatchRequest with this request.
        val sourceEpoch = state.sourceEpoch
        return try {
            controller.requireMediaSource().dispatchRequest(permit, "power", message, sourceEpoch)
        } catch (e: RetryableChannelException) {
            throw PermitException(e)
        }
    }

    /** [dispatch] under the name its continuation frame (HandleSuspendState) calls. */
    suspend fun handle(message: JsonObject): JsonObject = dispatch(message)

    /**
     * Closing goes by request id, not by this permit.
     */
    override suspend fun close() = controller.closeSession(requestId)
}
