package app.remote.ui

import remote.session.EvlaBexGrantLease
import remote.session.RemoteSession

/** Renews [grant] over the session's control channel (kind 14); run under the session's command queue. */
internal class GrantRenewalStep(
    private val session: RemoteSession,
    private val grant: EvlaBexGrantLease,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val kind: Int,
) {
    suspend fun run() {
        if (kind == 14) session.renewLease(grant)
    }
}
