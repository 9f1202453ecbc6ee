/*
 * Reads H264 and H265 codec entries from the first video section of an SDP text, and checks H265
 * format parameters against a fixed profile, tier and level set.
 */
package app.session

import org.webrtc.VideoCodecInfo

object SdpCodecParser {

    /**
     * All three must match exactly. With highLevelOnly only level-id 153 passes; otherwise 150
     * passes too.
     */
    fun isSupportedH265Format(params: Map<String, String>, highLevelOnly: Boolean): Boolean =
        params["profile-id"] == "1" &&
                params["tier-flag"] in setOf("0", "1") &&
                params["level-id"] in (if (highLevelOnly) setOf("153") else setOf("150", "153"))

    /** Lists the H264/H265 codecs offered in the video section of [sdp], in payload order. */
    fun parseVideoCodecs(sdp: String): List<VideoCodecInfo> {
        require(sdp.toByteArray(Charsets.UTF_8).size in 1..65536)
        val lines = sdp.lineSequence().map { it.trim() }.toList()
        val mediaIndex = lines.indexOfFirst { it.startsWith("m=video ") }
        if (mediaIndex < 0) return emptyList()
        val sectionStart = mediaIndex + 1
        // The section runs until the next m= line or the end of the text.
        val sectionEnd = (sectionStart until lines.size).firstOrNull { lines[it].startsWith("m=") } ?: lines.size
        val mediaFields = lines[mediaIndex].split(' ')
        // A zero port marks a rejected media section.
        if (mediaFields.getOrNull(1) == "0") return emptyList()
        val section = lines.subList(sectionStart, sectionEnd)
        // Maps each payload type to an upper-cased codec name. For example, a=rtpmap:96 h264/90000
        // gives 96 to H264, and other clock rates are skipped.
        val codecNames = section
            .mapNotNull { Regex("a=rtpmap:(\\d+) (H264|H265)/90000", RegexOption.IGNORE_CASE).matchEntire(it) }
            .associate { it.groupValues[1] to it.groupValues[2].uppercase() }
        // drop(3) skips the media, port and protocol fields, leaving payload types in offer order.
        // A payload with zero or several fmtp lines gets empty parameters, and keys are
        // lower-cased.
        return mediaFields.drop(3)
            .filter { codecNames.containsKey(it) }
            .map { payloadType ->
                val params = section.singleOrNull { it.startsWith("a=fmtp:" + payloadType + " ") }
                    ?.substringAfter(' ')
                    ?.split(';')
                    ?.map { it.trim().split('=', limit = 2) }
                    ?.filter { it.size == 2 }
                    ?.associate { it[0].lowercase() to it[1] }
                    ?: emptyMap()
                VideoCodecInfo(codecNames.getValue(payloadType), params, emptyList())
            }
    }
}
