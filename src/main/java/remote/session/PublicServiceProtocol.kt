package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A public-service reply: the result object on success, else the host's error code. */
internal data class PublicServiceResult(val payload: JsonObject?, val error: String?)

/**
 * Public-service and source-catalog messages on the control channel (schema 1). A reply must
 * echo the request's type, schema, id and operation, as public transfer replies do.
 */
internal object PublicServiceProtocol {
    val operations: Set<String> = setOf("metrics.snapshot")

    private val json = Json { ignoreUnknownKeys = true }

    fun parseResponse(requestId: Int, response: JsonObject, operation: String): PublicServiceResult {
        require(
            response["type"]?.jsonPrimitive?.contentOrNull == "public-service-response" &&
                response["schemaVersion"]?.jsonPrimitive?.intOrNull == 1 &&
                response["requestId"]?.jsonPrimitive?.intOrNull == requestId &&
                response["operation"]?.jsonPrimitive?.contentOrNull == operation,
        ) { "invalid-public-service-response" }
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalArgumentException("invalid-public-service-response")
        if (!ok) {
            val code = response["errorCode"]?.jsonPrimitive?.contentOrNull
            require(!code.isNullOrBlank()) { "invalid-public-service-response" }
            return PublicServiceResult(null, code)
        }
        return PublicServiceResult(response["result"] as? JsonObject, null)
    }

    fun catalogRequest(requestId: Int): JsonObject = buildJsonObject {
        put("type", "source-catalog-request")
        put("schemaVersion", 1)
        put("requestId", requestId)
    }

    fun parseCatalog(response: JsonObject, requestId: Int): PublicSourceCatalogResult {
        require(
            response["type"]?.jsonPrimitive?.contentOrNull == "source-catalog-response" &&
                response["schemaVersion"]?.jsonPrimitive?.intOrNull == 1 &&
                response["requestId"]?.jsonPrimitive?.intOrNull == requestId,
        ) { "invalid-source-catalog-response" }
        val sources = response["sources"]?.jsonArray
            ?: throw IllegalArgumentException("invalid-source-catalog-response")
        return PublicSourceCatalogResult(
            sources = sources.map { json.decodeFromJsonElement(RemoteCaptureSource.serializer(), it.jsonObject) },
            truncated = response["truncated"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }
}
