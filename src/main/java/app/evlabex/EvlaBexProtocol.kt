package app.evlabex

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Wire rules of the relay (EvlaBex) session that EvlaBexController checks answers against. */
internal object EvlaBexProtocol {
    /** A media section id (SDP a=mid) as the host's session-accept lists it. */
    val mediaMidPattern = Regex("^[A-Za-z0-9_-]{1,32}$")

    /**
     * Best-effort teardown: each step runs even when the caller is cancelled or an earlier step failed; failures are
     * dropped, so the caller's own outcome (or exception) stands.
     */
    suspend fun runCleanup(vararg steps: suspend () -> Unit) {
        withContext(NonCancellable) {
            for (step in steps) runCatching { step() }
        }
    }

    /** The named field of a session-accept body; it must be a JSON string. */
    fun requireString(body: JsonObject, name: String): String =
        (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalStateException("invalid-public-session-accept")
}
