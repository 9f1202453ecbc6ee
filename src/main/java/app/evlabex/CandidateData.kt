/*
 * Holds one ICE candidate's fields as an IceCandidate2 value.
 */
package app.evlabex

data class CandidateData(
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int,
    val usernameFragment: String,
) : IceCandidate2 {
    /**
     * Prints all four fields, labelled Candidate rather than CandidateData.
     */
    override fun toString(): String =
        "Candidate(candidate=$candidate, sdpMid=$sdpMid, sdpMLineIndex=$sdpMLineIndex, usernameFragment=$usernameFragment)"
}
