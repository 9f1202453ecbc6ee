package app.remote.ui

/**
 * Why a text sync send failed (LanDiscoveryContinuation kind 2 reports TRANSPORT_FAILURE through SyncEngine.fail).
 * The one value its caller names; it stops the sync as [SyncReason.LANE_UNAVAILABLE] does (a guess).
 */
enum class SyncFailure(val reason: SyncReason) {
    TRANSPORT_FAILURE(SyncReason.LANE_UNAVAILABLE),
}
