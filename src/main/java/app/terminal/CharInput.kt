package app.terminal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A control chord: Ctrl with the letter [char] (the key bar's Ctrl+C sends 'c'). Guess: the first commit names only
 * the class and its character; the payload kind "ctrl" and the 4-unit size follow [KeyInput].
 */
data class CharInput(val char: Char) : InputEvent {
    init {
        require(char in 'a'..'z')
    }

    override fun byteSize(): Int = 4

    override fun toPayload(): JsonObject = buildJsonObject {
        put("kind", "ctrl")
        put("key", char.toString())
    }

    override fun toString(): String = "Ctrl(key=$char)"
}
