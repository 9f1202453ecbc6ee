package discovery

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.test.core.app.ApplicationProvider
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LanHost

/** The app's LAN discovery finds a host on this machine (the LAN host stand-in) with its id and name. */
@RunWith(RobolectricTestRunner::class)
class LanDiscoveryJobTest {
    private val host = LanHost("device_standin01", "书房电脑", 43126, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    @Test
    fun discoversTheHostWithItsIdAndName() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The broadcast fallback probes the broadcast address of each LAN address: give the device this machine's.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lan = LinkProperties()
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
            .forEach { lan.addLinkAddress(LinkAddress(it, 24)) }
        shadowOf(manager).setLinkProperties(manager.activeNetwork, lan)

        val found = CompletableDeferred<DiscoveredHost>()
        val discovery = launch { LanDiscovery(app).discover(onFound = { found.complete(it) }, onLog = {}) }
        val discovered = withTimeout(20_000) { found.await() }
        discovery.cancelAndJoin()

        assertEquals("device_standin01", discovered.payload.identity.deviceId)
        assertEquals("书房电脑", discovered.payload.identity.displayName)
        assertEquals(host.httpPort(), discovered.payload.connection.remotePort)
    }
}
