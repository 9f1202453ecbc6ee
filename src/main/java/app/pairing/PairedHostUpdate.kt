/*
 * Builds the function passed to PairedHostRepository.updateHost that stamps a host as seen or
 * connected for the account owning it.
 */
package app.pairing

import app.account.CryptoCodec
import com.obdavan.remote.controller.trust.PairedHost
import java.time.Instant

// Mode 0 stamps lastSeenAt; any other mode also requires a trusted host and stamps lastConnectedAt.
class PairedHostUpdate(
    private val accountId: String,
    private val timestamp: Instant,
    private val mode: Int,
) : (PairedHost) -> PairedHost {
    /**
     * The owner check runs first, so another account's host fails with account-mismatch even when
     * revoked; a host without an owner never matches.
     */
    override fun invoke(current: PairedHost): PairedHost =
        when (mode) {
            0 -> {
                (current.ownerAccountId == accountId) || throw IllegalArgumentException("paired-host-account-mismatch")
                current.copy(lastSeenAt = CryptoCodec.formatInstant(timestamp))
            }
            else -> {
                (current.ownerAccountId == accountId) || throw IllegalArgumentException("paired-host-account-mismatch")
                (current.trustState == "trusted") || throw IllegalArgumentException("paired-host-revoked")
                current.copy(lastConnectedAt = CryptoCodec.formatInstant(timestamp))
            }
        }
}
