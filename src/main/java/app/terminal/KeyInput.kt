package app.terminal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A named special key (such as backspace), sent as a key event. */
data class KeyInput(val key: String) : InputEvent {
    init {
        // Only names in KeyNames.names are accepted; any other key throws IllegalArgumentException
        // when constructed.
        require(key in KeyNames.names)
    }

    /**
     * A fixed 4, whatever the key name.
     */
    override fun byteSize(): Int = 4

    override fun toPayload(): JsonObject = buildJsonObject {
        put("kind", "key")
        put("key", key)
    }

    override fun toString(): String = "Key(key=$key)"
}
