package lan

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.network.LanChannelRequestCoroutine
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.session.LanSessionClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LanHost

/** Over the LAN: the app's LAN client opens a session with a paired host and sends input through the secure channel. */
@RunWith(RobolectricTestRunner::class)
class LanSessionJobTest {
    private val host = LanHost("device_standin02", "客厅电脑", 0, "239.255.43.126", 0)

    private val phone = PhoneIdentity()

    @After
    fun stop() = host.stop()

    @Test
    fun opensSessionAndSendsInputThroughTheChannel() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val found = probe(host)
        val paired = PairedHostRepository(app)
            .registerHost(found.payload.identity, listOf("visual.view", "input.control"), "account_12345678")

        val session = LanSessionClient(phone).openLanSession(found, paired)
        assertEquals("device_standin02", session.hostDeviceId)
        assertEquals(setOf("visual.view", "input.control"), session.grantedCapabilities.toSet())

        val response = LanChannelRequestCoroutine().sendRequest(
            session.token!!, """{"x":0.5,"y":0.5}""".toByteArray(), 65536,
            "${session.remoteServiceUrl}/v1/remote/input/pointer", "POST", "application/json", 5000, null,
        )
        assertEquals(200, response.status)
    }
}
