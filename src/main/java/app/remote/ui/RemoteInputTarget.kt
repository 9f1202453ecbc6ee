package app.remote.ui

/**
 * Where remote input goes: the session [permit] (a kernel app.session.Permit or the LAN session) and the id of the input binding that the host gave it. Text, keys
 * and images that were started for one target are sent only while it still [matches] the controller's current
 * target, so input of an ended or replaced session is dropped.
 */
data class RemoteInputTarget(
    val permit: Any,
    val inputBinding: String,
) {
    /** The session that the target belongs to (PendingInput.targetKey). */
    val key: Any get() = permit

    /** The binding id (PendingInput.targetId). */
    val id: String get() = inputBinding

    /** Whether [current] is this same target: the same session permit and input binding. */
    fun matches(current: RemoteInputTarget?): Boolean =
        current != null && current.permit === permit && current.inputBinding == inputBinding
}
