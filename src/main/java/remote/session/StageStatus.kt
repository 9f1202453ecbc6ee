package remote.session

/** How a connect step ended: reached, or failed (which ends the run). */
enum class StageStatus {
    REACHED,
    FAILED,
}
