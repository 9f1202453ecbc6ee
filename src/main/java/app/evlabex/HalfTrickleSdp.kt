package app.evlabex

/**
 * An SDP split into its lines, with the place where a session-level attribute goes (before the first media section)
 * and whether the half-trickle marker `a=x-codow-half-trickle:1` is already present.
 */
internal class HalfTrickleSdp(val lines: List<String>, val insertIndex: Int, val hasHalfTrickle: Boolean) {
    companion object {
        const val MARKER = "a=x-codow-half-trickle:1"

        /** Throws IllegalArgumentException unless the text is an SDP (first line "v=0"). */
        fun parse(sdp: String): HalfTrickleSdp {
            val lines = sdp.split("\r\n", "\n").dropLastWhile { it.isEmpty() }
            require(lines.firstOrNull() == "v=0") { "invalid-sdp" }
            val firstMedia = lines.indexOfFirst { it.startsWith("m=") }
            val sessionLines = if (firstMedia < 0) lines else lines.subList(0, firstMedia)
            return HalfTrickleSdp(lines, if (firstMedia < 0) lines.size else firstMedia, MARKER in sessionLines)
        }
    }
}
