package remote.session

/**
 * One connect run: the steps it expects in order, the index of the last step passed, and the
 * time and outcome of each step recorded so far.
 */
data class ConnectProgress(
    val steps: List<ConnectionStage>,
    val startedAtMs: Long,
    val index: Int = -1,
    val finished: Boolean = false,
    val reachedAtMs: Map<ConnectionStage, Long> = emptyMap(),
    val failure: RemoteSourceErrorCode? = null,
) {
    fun hasReached(step: ConnectionStage): Boolean = reachedAtMs.containsKey(step)

    /**
     * Records [step] with [status] at [atMs]. A failure, or reaching the last expected step,
     * finishes the run; a finished run is returned unchanged.
     */
    fun advance(step: ConnectionStage, status: StageStatus, atMs: Long, failure: RemoteSourceErrorCode?): ConnectProgress {
        if (finished) return this
        val stepIndex = steps.indexOf(step)
        return when (status) {
            StageStatus.FAILED -> copy(finished = true, failure = failure ?: RemoteSourceErrorCode.UNKNOWN)
            StageStatus.REACHED -> copy(
                index = maxOf(index, stepIndex),
                finished = stepIndex == steps.lastIndex,
                reachedAtMs = reachedAtMs + (step to atMs),
            )
        }
    }
}

/** Holds the current connect run; callers read and replace it while holding this object's lock. */
class ConnectTimeline {
    var progress: ConnectProgress? = null
        private set

    fun update(next: ConnectProgress?) {
        progress = next
    }
}
