package app.remote.ui

import app.account.AccountDeviceDirectory
import app.account.AccountSelection
import app.account.DeviceDirectoryParser
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.trust.PairedHost
import discovery.DiscoveredHost

/**
 * The main list's rows (ControllerUiState.devices): the account's hosts (the directory's host entries that are not
 * revoked), then the LAN hosts that discovery heard and the directory does not hold (DeviceFilter kind 0; a LAN host
 * that announces a directory host's id under another key is left out), then the paired hosts that neither lists; the
 * live session's host comes first (SortComparator kind 1). A host is trusted while a pairing record ([paired]) holds
 * its key, and connectable on the LAN once it is trusted and heard there.
 */
internal object HostRows {
    fun build(
        directory: AccountDeviceDirectory?,
        lanHosts: Map<String, DiscoveredHost>,
        lastSeen: Map<String, Long>,
        paired: List<PairedHost>,
        liveHostId: String?,
        busyHostId: String?,
    ): List<DiscoveredDeviceUi> {
        val entries = directory?.devices.orEmpty().filter { "host" in it.roles && it.revokedAt == null }
        val accountIds = entries.map { it.deviceId }.toSet()
        val trusted = paired.filter { it.trustState == "trusted" }.associateBy { it.deviceId }

        fun row(id: String, name: String, platform: String, fingerprint: String, host: DiscoveredHost?, account: Boolean, online: Boolean): DiscoveredDeviceUi {
            val pairing = trusted[id]?.takeIf { it.publicKeyFingerprintSha256 == fingerprint }
            val capabilities = host?.payload?.remoteControl?.capabilities
            return DiscoveredDeviceUi(
                deviceId = id, displayName = name, nativeDisplayName = host?.payload?.identity?.displayName ?: name, alias = null,
                platform = platform, address = host?.address, remotePort = host?.payload?.connection?.remotePort,
                pairingPort = host?.payload?.connection?.pairingPort, pairingAvailable = host?.payload?.pairing?.available == true,
                trusted = pairing != null, connectionReady = pairing != null && host != null,
                publicConnectionReady = account && online, publicConnectionAllowed = account, publicRelayConsentAvailable = false,
                sessionReady = id == liveHostId, busy = id == busyHostId, fingerprint = fingerprint,
                capabilities = pairing?.grantedCapabilities.orEmpty(), lastSeenEpochMillis = lastSeen[id] ?: 0L,
                presence = DevicePresenceUi(if (host != null) RouteType.LAN else RouteType.PUBLIC, if (host != null) "局域网" else "互联网", host?.address.orEmpty()),
                physicalKeyboardAvailable = capabilities?.physicalKeyboard == true, inputMethodAvailable = capabilities?.inputMethod == true,
                accountOwned = account, accountAuthorizationAvailable = account,
            )
        }

        val accountRows = entries.map { entry ->
            // The directory host is heard on the LAN only under its own key.
            val host = lanHosts[entry.deviceId]?.takeIf {
                val identity = it.payload.identity
                ControllerViewModel.containsIdentity(listOf(entry), identity.deviceId, identity.publicKeyFingerprintSha256, identity.publicKeySpkiBase64)
            }
            val online = DeviceDirectoryParser.resolvePresenceStatus(entry.presence) == AccountSelection.ONLINE
            row(entry.deviceId, entry.displayName, entry.platform, entry.publicKeyFingerprintSha256, host, true, online)
        }
        val lanOnly = DeviceFilter(0, ArrayList<Any?>(entries))
        val lanRows = lanHosts.entries.filter { lanOnly(it) == true && it.key !in accountIds }.map { (id, host) ->
            val identity = host.payload.identity
            row(id, identity.displayName, identity.platform, identity.publicKeyFingerprintSha256, host, false, false)
        }
        val pairedRows = trusted.values.filter { it.deviceId !in accountIds && it.deviceId !in lanHosts }.map {
            row(it.deviceId, it.displayName, it.platform, it.publicKeyFingerprintSha256, null, false, false)
        }
        return (accountRows + lanRows + pairedRows).sortedWith(SortComparator(1))
    }
}
