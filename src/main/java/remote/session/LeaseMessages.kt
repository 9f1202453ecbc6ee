package remote.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant

/** A lease renewal reply: the renewed grant, or the host's error code. */
internal data class LeaseRenewal(val grant: EvlaBexGrantLease?, val error: String?)

/** Renewal of the public session grant over the control channel. */
internal object LeaseMessages {
    fun renewRequest(requestId: Int, grant: EvlaBexGrantLease): JsonObject = buildJsonObject {
        put("type", "session-grant-renew-request")
        put("schemaVersion", 1)
        put("requestId", requestId)
        put("sessionId", grant.sessionId)
        put("connectionAttemptId", grant.connectionAttemptId)
        put("grantId", grant.grantId)
    }

    /** The reply must echo this request and grant; a renewed grant keeps its ids and gets the new expiry. */
    fun parseRenewal(response: JsonObject, requestId: Int, grant: EvlaBexGrantLease): LeaseRenewal {
        require(
            response["type"]?.jsonPrimitive?.contentOrNull == "session-grant-renew-response" &&
                response["schemaVersion"]?.jsonPrimitive?.intOrNull == 1 &&
                response["requestId"]?.jsonPrimitive?.intOrNull == requestId &&
                response["sessionId"]?.jsonPrimitive?.contentOrNull == grant.sessionId &&
                response["connectionAttemptId"]?.jsonPrimitive?.contentOrNull == grant.connectionAttemptId &&
                response["grantId"]?.jsonPrimitive?.contentOrNull == grant.grantId,
        ) { "公网授权续租响应无效" }
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("公网授权续租响应无效")
        if (!ok) {
            val code = response["errorCode"]?.jsonPrimitive?.contentOrNull
            require(!code.isNullOrBlank()) { "公网授权续租响应无效" }
            return LeaseRenewal(null, code)
        }
        val expiresAt = response["grantExpiresAt"]?.jsonPrimitive?.contentOrNull
        if (expiresAt == null || runCatching { Instant.parse(expiresAt) }.isFailure) return LeaseRenewal(null, null)
        return LeaseRenewal(grant.copy(grantExpiresAt = expiresAt), null)
    }
}
