/*
 * Sends terminal messages through the controller's required source while the permit stays current.
 * A failure becomes a terminal error when the controller has recorded a rejection for this request
 * id. postWithRetry repeats a send at most once after a retryable failure.
 */
package app.session

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

class TerminalRequest(
    private val controller: SessionController,
    private val permit: Permit,
    private val requestId: String,
) : KernelSessionOps {
    override suspend fun connect() {
        controller.closeSession(requestId)
    }

    /**
     * The permit is checked before dispatch and again after the reply, so a reply that arrives
     * after the handle changed is discarded as retired.
     */
    private suspend fun sessionRequest(message: JsonObject): JsonObject = try {
        check(isPermitCurrent()) { "terminal-transport-retired" }
        val reply = controller.requiredSource().dispatchRequest(
            permit,
            "terminal",
            message,
            null,
        )
        check(controller.activeHandle === permit) { "terminal-transport-retired" }
        reply
    } catch (error: Throwable) {
        // Cancellation is rethrown unchanged. Any other failure becomes TerminalError with the
        // recorded reason if a rejection exists for this request id, and otherwise propagates as
        // is.
        if (error is CancellationException) throw error
        controller.rejectedRequests[requestId]?.let {
            throw TerminalError(it.reason)
        }
        throw error
    }

    override suspend fun sendMessage(message: JsonObject): JsonObject =
        sessionRequest(message)

    fun isPermitCurrent(): Boolean = controller.activeHandle === permit &&
        permit.isExpired &&
        controller.requiredSource().isTerminalRelay &&
        controller.requiredSource().sessionStateFlow.value.let {
            it.error == null && it.generation == permit.binding.generation &&
                it.transportConnected && it.controlOpen == true
        }

    companion object {
        /**
         * Sends [message] over [flow]; a send that the channel marks retryable (RetryableChannelException, e.g. the
         * kernel's single service slot still busy) is tried once more ([previous] is that first failure). RetryContinuation
         * is this function's compiler output.
         */
        @JvmStatic
        suspend fun postWithRetry(flow: TerminalRequest, message: JsonObject, previous: RetryableChannelException?): JsonObject =
            try {
                flow.sendMessage(message)
            } catch (error: RetryableChannelException) {
                // previous is non-null on the second attempt, so a second failure or a
                // non-retryable one propagates; a busy slot twice in a row throws the second
                // error.
                if (previous != null || !error.retryable) throw error
                postWithRetry(flow, message, error)
            }
    }
}
