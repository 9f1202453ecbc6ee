package app.session

/** Limits that a debug quality trace reports by how far its session got. */
internal object RelayLimits {
    /**
     * The start source that a debug trace reports, by the furthest [SessionPhase] ordinal its session reached
     * ([SessionQualityTrace.attempts]). A guess: only a session that reached ANSWER has a first frame to report.
     */
    val byAttempts: Map<Int, StartSource> = mapOf(SessionPhase.ANSWER.ordinal to StartSource.FIRST_FRAME)
}
