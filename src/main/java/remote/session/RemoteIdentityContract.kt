package remote.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant

/**
 * Identity rules of the public session's control messages: the grant lease that every request
 * carries, the ids it names, and the envelope that a source-switch reply must echo.
 */
internal object RemoteIdentityContract {
    val sessionIdPattern = Regex("^publicsession_[A-Za-z0-9_-]{8,96}$")
    val connectionAttemptIdPattern = Regex("^attempt_[A-Za-z0-9_-]{8,96}$")
    val grantIdPattern = Regex("^[A-Za-z0-9_-]{8,128}$")
    val mediaMidPattern = Regex("^[A-Za-z0-9_-]{1,32}$")

    /** Throws IllegalArgumentException unless every id of [lease] is well formed and its expiry parses. */
    fun requireValid(lease: EvlaBexGrantLease) {
        require(
            sessionIdPattern.matches(lease.sessionId) &&
                connectionAttemptIdPattern.matches(lease.connectionAttemptId) &&
                grantIdPattern.matches(lease.grantId) &&
                runCatching { Instant.parse(lease.grantExpiresAt) }.isSuccess,
        ) { "invalid-public-session-grant" }
    }

    // Ids are 1 to 512 characters, as switchPublicSource requires.
    fun isSourceIdValid(sourceId: String): Boolean = sourceId.length in 1..512

    /**
     * Checks that [response] is a reply of [type] to [requestId] for this lease and source, and
     * returns its ok flag; on ok = false it must carry a non-blank errorCode.
     */
    private fun requireEnvelope(response: JsonObject, type: String, requestId: Int, lease: EvlaBexGrantLease, sourceId: String): Boolean {
        require(
            response["type"]?.jsonPrimitive?.contentOrNull == type &&
                response["schemaVersion"]?.jsonPrimitive?.intOrNull == 2 &&
                response["requestId"]?.jsonPrimitive?.intOrNull == requestId &&
                response["sessionId"]?.jsonPrimitive?.contentOrNull == lease.sessionId &&
                response["connectionAttemptId"]?.jsonPrimitive?.contentOrNull == lease.connectionAttemptId &&
                response["grantId"]?.jsonPrimitive?.contentOrNull == lease.grantId &&
                response["sourceId"]?.jsonPrimitive?.contentOrNull == sourceId,
        ) { "invalid-public-source-switch-response" }
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalArgumentException("invalid-public-source-switch-response")
        if (!ok) require(!errorCode(response).isNullOrBlank()) { "invalid-public-source-switch-response" }
        return ok
    }

    private fun errorCode(response: JsonObject): String? = response["errorCode"]?.jsonPrimitive?.contentOrNull

    private fun string(response: JsonObject, key: String): String? = response[key]?.jsonPrimitive?.contentOrNull

    /** A prepared reply names the fresh-mid-v1 binding and a well-formed MID; a refusal only its errorCode. */
    fun parsePrepareResponse(response: JsonObject, requestId: Int, lease: EvlaBexGrantLease, sourceId: String): PublicSourceSwitchResult {
        if (!requireEnvelope(response, "source-switch-response", requestId, lease, sourceId)) {
            return PublicSourceSwitchResult(sourceId, null, null, null, null, errorCode(response))
        }
        val frameBinding = string(response, "frameBinding")
        val mediaMid = string(response, "mediaMid")
        require(frameBinding == "fresh-mid-v1" && mediaMid != null && mediaMidPattern.matches(mediaMid)) {
            "invalid-public-source-switch-response"
        }
        return PublicSourceSwitchResult(
            sourceId = sourceId,
            preparedAt = string(response, "preparedAt"),
            switchDurationMs = response["switchDurationMs"]?.jsonPrimitive?.doubleOrNull,
            frameBinding = frameBinding,
            mediaMid = mediaMid,
            errorCode = null,
        )
    }

    /** A finalize reply must echo the action, binding and MID that were sent. */
    fun parseSourceSwitchFinalize(
        response: JsonObject,
        requestId: Int,
        lease: EvlaBexGrantLease,
        sourceId: String,
        action: String,
        frameBinding: String,
        mediaMid: String,
    ): PublicSourceSwitchFinalizeResult {
        val ok = requireEnvelope(response, "source-switch-finalize-response", requestId, lease, sourceId)
        require(string(response, "action") == action) { "invalid-public-source-switch-finalize-response" }
        if (!ok) return PublicSourceSwitchFinalizeResult(action, null, null, null, errorCode(response))
        require(string(response, "frameBinding") == frameBinding && string(response, "mediaMid") == mediaMid) {
            "invalid-public-source-switch-finalize-response"
        }
        return PublicSourceSwitchFinalizeResult(action, string(response, "finalizedAt"), frameBinding, mediaMid, null)
    }
}
