package app.session

import app.account.SessionPlanLimits
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * The current lease of a permit: its local deadline (unix ms), the last accepted LeaseRenew
 * sequence and the lease's expiry as the host signed it.
 */
data class Lease(val deadlineMs: Long, val sequence: Long, val expiresAt: Instant)

/**
 * A session permit, built by [SessionValidator.parseSessionReady] from a signed SessionReady.
 * [binding] ties every later message to this session; [capabilities] are the granted
 * capabilities; the lease runs until [Lease.deadlineMs] and is replaced on each renewal.
 */
class Permit(
    val binding: KernelBinding,
    val capabilities: Set<String>,
    deadline: Long,
    val grantId: String,
    expiresAt: Instant,
    val sessionId: String,
    val accountId: String,
    val hostDeviceId: String,
    val hostServiceDelegation: JsonObject?,
    val hostPublicKey: String,
    val plan: SessionPlanLimits?,
    val label: String,
    val tunables: SessionTunables,
    val preview: RelayAllowance?,
) {
    @Volatile
    var lease: Lease = Lease(deadline, 0L, expiresAt)

    @JvmField
    val grants: Set<String> = capabilities

    /** Whether the lease still runs at [nowMs] (unix ms). */
    fun isActiveAt(nowMs: Long): Boolean = nowMs < lease.deadlineMs

    /** Whether the lease still runs now. */
    fun isUsable(): Boolean = isActiveAt(System.currentTimeMillis())

    /** The callers use this as the permit's "still live" check, the same as [isUsable]. */
    val isExpired: Boolean get() = isUsable()

    companion object {
        @JvmStatic
        fun isActive(permit: Permit?): Boolean = permit != null && permit.isUsable()

        @JvmStatic
        fun isExpired(permit: Permit?): Boolean = isActive(permit)

        @JvmStatic
        fun isValid(permit: Permit?): Boolean = isActive(permit)

        @JvmStatic
        fun isLive(permit: Permit?): Boolean = isActive(permit)
    }
}

/** Other parts name the permit by these. */
typealias SessionPermit = Permit
typealias KernelPermit = Permit
