package app.terminal

import kotlinx.serialization.json.JsonObject

/** One terminal input event, sent to the shell as a JSON payload. */
interface InputEvent {
    /** The event's size as counted against the send budget. */
    fun byteSize(): Int

    fun toPayload(): JsonObject

    companion object
}
