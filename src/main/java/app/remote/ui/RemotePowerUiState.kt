package app.remote.ui

/**
 * The remote host's power flow as the controller shows it. [phase] names the step ("idle", "status-authorize",
 * "authorize", "confirm", "preparing", "sending", "unknown", "done", "error"); [action] is the power action
 * ("shutdown" or another) for the PC [pcId], started only when [availableActions] offers it; [notice] is the
 * text that a "done", "unknown" or "error" phase shows.
 */
data class RemotePowerUiState(
    val phase: String = "idle",
    val action: String? = null,
    val hostName: String? = null,
    val pcId: String? = null,
    val availableActions: Set<String> = emptySet(),
    val notice: ActionItem? = null,
) {
    /** The power status row reads the notice under this name. */
    val message: ActionItem? get() = notice
}
