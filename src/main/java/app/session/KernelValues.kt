package app.session

import kotlinx.serialization.json.Json

/**
 * Small value types of the session kernel, written from their callers.
 */

/** A signalling result that belongs to one ICE generation (a candidate or a failure). */
interface IceGeneration {
    val generation: Long
}

/** The host's reply to a preview tunnel open request: [ResultCheck] (accepted) or [RefusedResult] (refused, with a code). */
interface TurnCredential

/** The preview open request was accepted. */
object ResultCheck : TurnCredential

/** An Error message from the kernel: the request it answers, its code, the occupants' tiers, and whether takeover is offered. */
data class KernelServerError(
    val requestId: String,
    val code: String,
    val occupants: List<String>,
    val takeover: Boolean,
)

/** A SessionClosed message: its reason and, after a takeover, the tier the session continued on. */
data class KernelSessionClose(val reason: String, val continuedOn: String?)

/** The host's DesktopSoundSync delays, in ms. */
data class PaymentStateSnapshot(val audioHostDelayMs: Int, val videoHostDelayMs: Int) {
    companion object {
        val json = Json
    }
}

/** The decoder chosen for a session, as far as prewarming needs it. */
data class DecoderSnapshot(val decoderName: String?)

/** One 20 ms desktop sound slot: an Opus packet ([EncodedPayload]), a lost packet to conceal, or silence. */
interface Payload

/** A packet that did not arrive in time; the decoder conceals it. */
object LostPayload : Payload

/** Nothing is playing; the slot is silence. */
object SilentPayload : Payload

/** A terminal request failed because the host closed it; [reason] is the close's reason. */
class TerminalError(val reason: String) : IllegalStateException("terminal-closed:$reason")

/** A preview request failed because a newer preview replaced it. */
class PreviewReplacedException : IllegalStateException("preview-replaced")

/** The name app.net's PreviewSession gives a preview whose request was replaced: [PreviewReplacedException]. */
typealias SessionReplacedException = PreviewReplacedException
