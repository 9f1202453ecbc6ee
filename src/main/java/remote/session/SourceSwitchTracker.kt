package remote.session

/** One timed step, or the failure, of a traced source switch, as handed to the session's listener. */
data class SourceSwitchEvent(
    val request: SwitchRequest,
    val route: ChunkRequest,
    val step: SwitchStep?,
    val failure: KeyInitContinuation?,
    val elapsedMs: Long,
    val hostMs: Number?,
)

/**
 * Times one traced source switch at a time through the SwitchStep order. Steps must advance;
 * a repeated or earlier step is ignored. UI_COMMITTED or a failure finishes the switch, after
 * which nothing is reported until the next startSwitch. Callers may lock on this object.
 */
class SourceSwitchTracker(private val onEvent: (Any?) -> Unit) {
    var finished: Boolean = true
        private set
    var stageIndex: Int = -1
        private set
    private var request: SwitchRequest? = null
    private var route: ChunkRequest = ChunkRequest.PUBLIC_STABLE
    private var startedAt: Long = 0L

    @Synchronized
    fun startSwitch(request: SwitchRequest, route: ChunkRequest, startedAt: Long) {
        this.request = request
        this.route = route
        this.startedAt = startedAt
        stageIndex = -1
        finished = false
    }

    fun reportStage(step: SwitchStep, atMs: Long, hostMs: Number? = null) = markStage(step, atMs, hostMs)

    fun markStage(step: SwitchStep, atMs: Long, hostMs: Number? = null) {
        val event = synchronized(this) {
            val current = request
            if (finished || current == null || step.ordinal <= stageIndex) return
            stageIndex = step.ordinal
            if (step == SwitchStep.UI_COMMITTED) finished = true
            SourceSwitchEvent(current, route, step, null, atMs - startedAt, hostMs)
        }
        onEvent(event)
    }

    fun failStage(timestamp: Long, reason: KeyInitContinuation) {
        val event = synchronized(this) {
            val current = request
            if (finished || current == null) return
            finished = true
            SourceSwitchEvent(current, route, null, reason, timestamp - startedAt, null)
        }
        onEvent(event)
    }

    companion object {
        fun reportStage(tracker: SourceSwitchTracker, step: SwitchStep, atMs: Long) = tracker.markStage(step, atMs)
    }
}
