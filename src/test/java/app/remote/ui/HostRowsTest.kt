package app.remote.ui

import app.account.AccountDeviceDirectory
import app.account.AccountDeviceDirectoryEntry
import app.account.AccountDevicePresence
import app.account.AccountSelection
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.discovery.LanDiscoveryAnnouncement
import com.obdavan.remote.controller.discovery.LanDiscoveryConnection
import com.obdavan.remote.controller.discovery.LanDiscoveryPairing
import com.obdavan.remote.controller.discovery.LanDiscoveryPayload
import com.obdavan.remote.controller.discovery.RemoteControlDiscovery
import com.obdavan.remote.controller.discovery.RemoteHostCapabilities
import com.obdavan.remote.controller.trust.PairedHost
import discovery.DiscoveredHost
import org.junit.Assert.assertEquals
import org.junit.Test

class HostRowsTest {
    private val at = "2026-01-01T00:00:00.000Z"

    private fun entry(id: String, key: String) = AccountDeviceDirectoryEntry(
        id, "PC $id", "windows", "1.0.38", listOf("host"), "ed25519", "spki-$key", key, at, at, null,
        AccountDevicePresence(AccountSelection.UNKNOWN, at, null),
    )

    private fun heard(id: String, key: String) = DiscoveredHost(
        "10.0.0.2",
        LanDiscoveryAnnouncement(
            LanDiscoveryPayload(
                1, "arc-lan-discovery",
                DeviceIdentityPublic(1, id, "LAN $id", "linux", "1", listOf("host"), "ed25519", "spki-$key", key, at, at),
                RemoteControlDiscovery(5, "webrtc", RemoteHostCapabilities(true, false, true, true, false, true, false, false, false, true)),
                LanDiscoveryConnection("lan-paired", 43127), LanDiscoveryPairing(false, true, false), "n", at, at,
            ),
            "ed25519", "",
        ),
    )

    private fun paired(id: String, key: String) = PairedHost(
        deviceId = id, displayName = "paired $id", platform = "windows", publicKeySpkiBase64 = "spki-$key",
        publicKeyFingerprintSha256 = key, trustState = "trusted", allowedTransports = listOf("lan"),
        grantedCapabilities = listOf("visual.view"), pairedAt = at,
    )

    /**
     * A directory host heard under its own key is one row; one announced under another key is not heard (and not
     * listed twice); pairing counts only under the host's key; a paired host heard nowhere is listed; the live host
     * comes first.
     */
    @Test
    fun accountLanAndPairedHostsMergeByIdAndKey() {
        val rows = HostRows.build(
            AccountDeviceDirectory(1, "account_12345678", 1L, at, listOf(entry("A", "a"), entry("B", "b"))),
            mapOf("A" to heard("A", "a"), "B" to heard("B", "x"), "C" to heard("C", "c")),
            emptyMap(),
            listOf(paired("A", "a"), paired("B", "b"), paired("C", "z"), paired("D", "d")),
            "D",
            null,
        )
        assertEquals(listOf("D", "A", "B", "C"), rows.map { it.deviceId })
        val (d, a, b, c) = rows
        assertEquals(listOf(true, true, "10.0.0.2"), listOf(a.accountOwned, a.connectionReady, a.address))
        assertEquals(listOf(true, true, false, null), listOf(b.accountOwned, b.trusted, b.connectionReady, b.address))
        assertEquals(listOf(false, false, false), listOf(c.accountOwned, c.trusted, c.connectionReady))
        assertEquals(listOf(true, false, true), listOf(d.trusted, d.connectionReady, d.sessionReady))
    }
}
