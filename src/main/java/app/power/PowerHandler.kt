package app.power

import kotlinx.serialization.json.JsonObject

/** The channel a power request goes through: sends one power message and closes the session it opened. */
interface PowerHandler {
    suspend fun dispatch(message: JsonObject): JsonObject

    suspend fun close()
}
