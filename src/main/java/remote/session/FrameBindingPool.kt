package remote.session

/** A reserved fresh MID: the connection generation, the switch request it belongs to and the MID. */
typealias FrameBinding = FreshMidSwitchToken

/** State of one receive MID in a [FrameBindingPool]. */
enum class FrameBindingState {
    /** Not used yet; may be reserved for a switch. */
    AVAILABLE,
    /** Reserved for the switch in [FrameBindingPool.pending]. */
    RESERVED,
    /** Carries the visible source. */
    ACTIVE,
    /** Used once and never bound again ("fresh-mid-v1"). */
    RETIRED,
}

/**
 * The strict fresh-MID pool of one connection generation: of the receive-only video MIDs in
 * [midOrder], one is active; a source switch reserves an unused MID, and on commit the reserved MID
 * becomes active and the old one is retired for good, so a MID never carries two sources.
 */
class FrameBindingPool(val generation: Int, activeMid: String, val midOrder: List<String>) {
    val states: MutableMap<String, FrameBindingState> =
        midOrder.associateWithTo(LinkedHashMap()) { if (it == activeMid) FrameBindingState.ACTIVE else FrameBindingState.AVAILABLE }

    /** The reservation of the switch under way, if any. */
    var pending: FrameBinding? = null

    init {
        require(activeMid in midOrder) { "strict-fresh-mid-session-mismatch" }
    }

    fun activeMid(): String =
        states.entries.firstOrNull { it.value == FrameBindingState.ACTIVE }?.key
            ?: throw IllegalStateException("strict-fresh-mid-active-track-missing")

    /** Fails with media-mid-exhausted when no unused MID is left, or a switch is still pending. */
    fun ensureReady() {
        check(pending == null) { "source-switch-failed" }
        check(states.values.any { it == FrameBindingState.AVAILABLE }) { "media-mid-exhausted" }
    }

    @Synchronized
    fun reserve(generation: Int, mid: String, requestKey: String): FrameBinding {
        require(generation == this.generation) { "media-session-changed" }
        check(pending == null) { "source-switch-failed" }
        require(states[mid] == FrameBindingState.AVAILABLE) { "media-binding-changed" }
        val binding = FrameBinding(generation, requestKey, mid)
        states[mid] = FrameBindingState.RESERVED
        pending = binding
        return binding
    }

    /** Makes the reserved MID the active one and retires the MID it replaces. */
    @Synchronized
    fun commit(binding: FrameBinding) {
        require(binding == pending && states[binding.mediaMid] == FrameBindingState.RESERVED) { "media-binding-changed" }
        val previous = activeMid()
        states[previous] = FrameBindingState.RETIRED
        states[binding.mediaMid] = FrameBindingState.ACTIVE
        pending = null
    }

    /** Gives up a reservation; its MID goes back to unused unless the caller retires it. */
    @Synchronized
    fun release(binding: FrameBinding) {
        if (binding == pending) {
            if (states[binding.mediaMid] == FrameBindingState.RESERVED) states[binding.mediaMid] = FrameBindingState.AVAILABLE
            pending = null
        }
    }

    /** Drops a leftover reservation; its MID may have been half bound by the host, so it is retired. */
    @Synchronized
    fun release() {
        pending?.let { states[it.mediaMid] = FrameBindingState.RETIRED }
        pending = null
    }
}
