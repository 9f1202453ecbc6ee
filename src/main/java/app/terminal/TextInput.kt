/*
 * Wraps literal text as a JSON payload of kind text for sending to the shell.
 */
package app.terminal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Literal text to type; non-empty and without NUL. */
data class TextInput(val text: String) : InputEvent {
    init {
        require(text.isNotEmpty() && '\u0000' !in text)
    }

    /**
     * Counts UTF-8 bytes, so "é" gives 2 and a surrogate-pair emoji gives 4.
     */
    override fun byteSize(): Int = text.toByteArray(Charsets.UTF_8).size

    override fun toPayload(): JsonObject = buildJsonObject {
        put("kind", "text")
        put("text", text)
    }

    override fun toString(): String = "Text(text=$text)"
}
