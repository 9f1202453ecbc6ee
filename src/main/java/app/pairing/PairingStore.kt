package app.pairing

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.trust.PairedHost

/** The paired (trusted) hosts of this controller. */
interface PairingStore {
    suspend fun loadHosts(): List<PairedHost>

    suspend fun findHost(deviceId: String): PairedHost?

    suspend fun registerHost(
        device: DeviceIdentityPublic,
        allowedCapabilities: List<String>,
        accountId: String,
    ): PairedHost

    suspend fun updateHost(
        deviceId: String,
        requiredTrustState: Boolean,
        update: (PairedHost) -> PairedHost,
    ): PairedHost
}
