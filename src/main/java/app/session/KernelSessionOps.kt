package app.session

import kotlinx.serialization.json.JsonObject

/**
 * Both methods suspend.
 */
interface KernelSessionOps {
    suspend fun connect()

    suspend fun sendMessage(message: JsonObject): JsonObject
}
