package app.remote.ui

import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.trust.PairedHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerPairedHostTest {
    @Test
    fun onlyAPairedHostLoadsAndADroppedOneStopsLoading() = runBlocking {
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
        val host = PairedHost(
            deviceId = "pc-1", displayName = "PC", platform = "windows", publicKeySpkiBase64 = "",
            publicKeyFingerprintSha256 = "", trustState = "trusted", allowedTransports = listOf("lan"),
            grantedCapabilities = emptyList(), pairedAt = "2026-01-01T00:00:00Z",
        )
        assertNull(vm.loadPairedHost("pc-1"))
        vm.pairedHosts["pc-1"] = host
        assertSame(host, vm.loadPairedHost("pc-1"))
        // An account refresh that no longer authorizes the host clears the map (RemoteControllerTask).
        vm.pairedHosts.clear()
        assertNull(vm.loadPairedHost("pc-1"))
    }
}
