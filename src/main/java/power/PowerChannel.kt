package power

import app.power.PowerHandler
import app.power.PowerRequests
import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString
import kotlinx.serialization.json.JsonObject

/** The power lane under the names RemoteCoroutine kinds 9 and 10 use: PowerHandler, request = dispatch. */
typealias PowerChannel = PowerHandler

/** Sends one power message and returns the host's reply ([PowerHandler.dispatch]). */
suspend fun PowerHandler.request(message: JsonObject): JsonObject = dispatch(message)

/** The power message builder and its failure texts (PowerRequests). */
typealias PowerCommands = PowerRequests

/** The text for a host's refusal reason ([PowerRequests.failureMessage]). */
fun PowerRequests.reasonText(reason: String): ResourceString = failureMessage(reason)

/** The text for an unclear outcome ([PowerRequests.defaultMessage]). */
val PowerRequests.genericError: ResourceString get() = defaultMessage

/** How a power request ended as the power status query shows it. */
enum class PowerOutcome { ACCEPTED, NOT_EXECUTED, UNKNOWN }

/** A power request failed with a reason the host named; [reason] picks its text. */
class PowerException(val reason: String) : IllegalStateException(reason) {
    fun toUiText(): LabelProvider = PowerRequests.failureMessage(reason)
}

/**
 * Runs power status queries for one host: opens a power lane per query ([openChannel]), holds the command
 * under way ([pendingCommand]) and hands each outcome to [onResult]. Guess: the lane is opened by the caller's
 * [open] function and closed again by [release].
 */
class PowerController(
    private val open: suspend (String) -> PowerHandler,
    private val onResult: (PowerOutcome, LabelProvider?) -> Unit,
) {
    @Volatile
    var pendingCommand: String? = null

    suspend fun openChannel(id: String): PowerHandler = open(id)

    fun showResult(outcome: PowerOutcome, text: LabelProvider?) = onResult(outcome, text)

    companion object {
        /** Closes [channel] when one was opened. */
        suspend fun release(controller: PowerController, channel: PowerHandler?) {
            channel?.close()
        }
    }
}
