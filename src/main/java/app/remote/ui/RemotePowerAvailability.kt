/*
 * Value holder pairing an optional unavailability reason with a set of remote actions; equality
 * and hashing cover both fields, and DEFAULT has no reason and no actions.
 */
package app.remote.ui

class RemotePowerAvailability(
    val unavailableReason: String?,
    val actions: Set<DiscoveryRemoteAction>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemotePowerAvailability) return false
        if (actions != other.actions) return false
        if (unavailableReason != other.unavailableReason) return false
        return true
    }

    override fun hashCode(): Int = actions.hashCode() * 31 + (unavailableReason?.hashCode() ?: 0)

    override fun toString(): String =
        "RemotePowerAvailability(actions=$actions, unavailableReason=$unavailableReason)"

    companion object {
        val DEFAULT = RemotePowerAvailability(null, emptySet())
    }
}
