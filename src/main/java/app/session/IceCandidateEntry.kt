/*
 * Pairs an ICE candidate with the generation it belongs to.
 */
package app.session

import org.webrtc.IceCandidate

data class IceCandidateEntry(
    override val generation: Long,
    val value: IceCandidate,
) : IceGeneration {

    override fun toString(): String = "Candidate(generation=$generation, value=$value)"
}
