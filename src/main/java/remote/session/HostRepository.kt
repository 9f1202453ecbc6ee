package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteLanSourceSwitchPrepareResponse
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import com.obdavan.remote.controller.remote.RemoteSourcesResponse
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import lan.ControllerLanSession

/** The host's answer to a LAN WebRTC offer: its SDP and the fresh-MID layout it bound. */
data class HostOfferAnswer(val sdp: String)

data class HostOfferResponse(
    val answer: HostOfferAnswer,
    val frameBinding: String,
    val mediaMids: List<String>,
    val activeMediaMid: String,
)

/**
 * The LAN host's remote-control HTTP API, reached at the session's remoteServiceUrl with its
 * token. Every request is a JSON POST; a non-2xx answer throws HostRequestException carrying the
 * host's error code.
 */
class HostRepository(private val http: RemoteHttp = RemoteHttp()) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun postJson(endpoint: String, path: String, accessToken: String, body: JsonObject): JsonObject {
        val response = http.post("POST", endpoint.trimEnd('/') + path, accessToken, body.toString())
        val parsed = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
        if (response.status !in 200..299) {
            val code = (parsed?.get("error") as? JsonPrimitive)?.takeIf { it.isString }?.content
            throw HostRequestException(response.status, code)
        }
        return parsed ?: throw IllegalArgumentException("Host 响应不是 JSON 对象")
    }

    private suspend fun post(session: ControllerLanSession, path: String, body: JsonObject): JsonObject =
        postJson(session.remoteServiceUrl, path, session.token ?: throw IllegalStateException("局域网会话令牌不可用"), body)

    suspend fun postOffer(
        session: ControllerLanSession,
        streamId: String,
        controllerId: String,
        sourceId: String,
        offerSdp: String,
        profile: RemoteMediaProfile,
    ): HostOfferResponse {
        val response = post(session, "/v1/remote/webrtc/offer", buildJsonObject {
            put("streamId", streamId)
            put("controllerId", controllerId)
            put("sourceId", sourceId)
            put("sdp", offerSdp)
            put("profile", json.encodeToJsonElement(profile))
        })
        val answer = response["answer"]?.jsonObject ?: throw IllegalArgumentException("Host 没有返回 WebRTC Answer")
        return HostOfferResponse(
            answer = HostOfferAnswer(answer.getValue("sdp").jsonPrimitive.content),
            frameBinding = response.getValue("frameBinding").jsonPrimitive.content,
            mediaMids = response.getValue("mediaMids").jsonArray.map { it.jsonPrimitive.content },
            activeMediaMid = response.getValue("activeMediaMid").jsonPrimitive.content,
        )
    }

    /**
     * The host's capture sources (its displays and windows) for the LAN [session]: the first commit's
     * remoteSourceClient.fetchSources of the LAN restore, read as a [RemoteSourcesResponse] (path a guess).
     */
    suspend fun fetchSources(session: ControllerLanSession): List<RemoteCaptureSource> =
        json.decodeFromJsonElement(RemoteSourcesResponse.serializer(), post(session, "/v1/remote/sources", JsonObject(emptyMap()))).sources

    /** Posts one input command for [captureSourceId] to the input path [kind]. */
    suspend fun postCommand(session: ControllerLanSession, kind: String, captureSourceId: String, payload: JsonObject): JsonObject =
        post(session, kind, JsonObject(payload + ("sourceId" to JsonPrimitive(captureSourceId))))

    suspend fun prepareSourceSwitch(
        session: ControllerLanSession,
        requestId: String,
        mid: String?,
        clientId: String,
        sourceId: String,
    ): RemoteLanSourceSwitchPrepareResponse {
        val response = post(session, "/v1/remote/source-switch/prepare", buildJsonObject {
            put("requestId", requestId)
            put("activeMid", mid)
            put("controllerId", clientId)
            put("sourceId", sourceId)
        })
        return json.decodeFromJsonElement(RemoteLanSourceSwitchPrepareResponse.serializer(), response)
    }

    /** Finalizes a prepared source switch: "commit" makes the target MID active, "abort" drops it. */
    suspend fun finalizeSourceSwitch(
        session: ControllerLanSession,
        requestId: String,
        mid: String?,
        sourceId: String,
        action: String,
        frameBinding: String,
        mediaMid: String,
    ) {
        post(session, "/v1/remote/source-switch/finalize", buildJsonObject {
            put("requestId", requestId)
            put("activeMid", mid)
            put("sourceId", sourceId)
            put("action", action)
            put("frameBinding", frameBinding)
            put("mediaMid", mediaMid)
        })
    }

    suspend fun releaseSession(session: ControllerLanSession, mid: String?) {
        post(session, "/v1/remote/session/release", buildJsonObject { put("activeMid", mid) })
    }

    suspend fun sendSignaling(session: ControllerLanSession, captureSessionId: String, sessionId: String) {
        post(session, "/v1/remote/signaling", buildJsonObject {
            put("captureSessionId", captureSessionId)
            put("sessionId", sessionId)
        })
    }

    /** Like sendSignaling, retried on transport failures; a host rejection is not retried. */
    suspend fun sendSignalingWithRetry(session: ControllerLanSession, captureSessionId: String, sessionId: String) {
        var attempt = 0
        while (true) {
            try {
                return sendSignaling(session, captureSessionId, sessionId)
            } catch (error: HostRequestException) {
                throw error
            } catch (error: java.io.IOException) {
                if (++attempt >= SIGNALING_ATTEMPTS) throw error
                delay(250L * attempt)
            }
        }
    }

    companion object {
        private const val SIGNALING_ATTEMPTS = 3

        val pointerButtons: Set<String> = setOf("left", "right", "middle")

        /** Pointer coordinates as fractions of the frame, clamped to 0..1. */
        fun pointerFields(x: Double, y: Double): Map<String, JsonElement> = mapOf(
            "normalizedX" to JsonPrimitive(x.coerceIn(0.0, 1.0)),
            "normalizedY" to JsonPrimitive(y.coerceIn(0.0, 1.0)),
        )
    }
}
