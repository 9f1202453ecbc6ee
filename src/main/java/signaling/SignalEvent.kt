package signaling

import app.evlabex.CandidateData
import app.evlabex.IceCandidate2
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** One half-trickle signal from the host: a remote ICE candidate or the end of candidates. */
typealias SignalEvent = IceCandidate2

/** A remote ICE candidate as the half-trickle signal carries it. */
typealias RemoteCandidate = CandidateData

/** The host has sent all of its candidates. */
object CandidatesEnd : IceCandidate2 {
    override fun toString(): String = "CandidatesEnd"
}

internal object SignalEvents {
    /**
     * Reads an opened half-trickle body. The body shape (kind "candidate" with candidate, sdpMid, sdpMLineIndex and
     * usernameFragment; kind "end-of-candidates" at the end) is a guess from CandidateData's fields.
     */
    fun parse(body: JsonObject): SignalEvent {
        fun text(key: String): String? = body[key]?.jsonPrimitive?.contentOrNull
        return when (text("kind")) {
            "end-of-candidates" -> CandidatesEnd
            "candidate" -> RemoteCandidate(
                candidate = text("candidate") ?: throw IllegalArgumentException("invalid-public-half-trickle-candidate"),
                sdpMid = text("sdpMid") ?: throw IllegalArgumentException("invalid-public-half-trickle-candidate"),
                sdpMLineIndex = body["sdpMLineIndex"]?.jsonPrimitive?.intOrNull
                    ?: throw IllegalArgumentException("invalid-public-half-trickle-candidate"),
                usernameFragment = text("usernameFragment").orEmpty(),
            )
            else -> throw IllegalArgumentException("invalid-public-half-trickle-signal")
        }
    }
}
