package app.network

import app.remote.ui.ElapsedRealtimeProvider
import app.retry.AttemptCounter
import java.io.IOException
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The LAN recovery rule: transient failures are retried within the ticket's deadline and attempts. */
class LanChannelRecoveryTest {
    private fun TestScope.policy() = RecoveryController(clock = ElapsedRealtimeProvider { testScheduler.currentTime })

    @Test
    fun transientFailureIsRetriedAndOtherFailuresEndRecovery() = runTest {
        val policy = policy()
        val attempts = AttemptCounter()
        var calls = 0
        val recovered = LanChannelRequestCoroutine().awaitRecovery(
            policy, policy.issueTicket("acct", "host", "src"), attempts, {}, { true },
        ) { if (++calls == 1) throw IOException("reset") }
        assertTrue(recovered)
        assertEquals(2, attempts.count)

        val refused = runCatching {
            LanChannelRequestCoroutine().awaitRecovery(
                policy, policy.issueTicket("acct", "other", "src"), AttemptCounter(), {}, { true },
            ) { throw IllegalStateException("denied") }
        }
        assertEquals("denied", refused.exceptionOrNull()?.message)
    }

    @Test
    fun connectionThatNeverTurnsReadyGivesUpAtTheDeadline() = runTest {
        val policy = policy()
        val attempts = AttemptCounter()
        val recovered = LanChannelRequestCoroutine().awaitRecovery(
            policy, policy.issueTicket("acct", "host", "src"), attempts, {}, { false },
        ) { error("never runs") }
        assertFalse(recovered)
        assertEquals(0, attempts.count)
        assertEquals(30_000L, testScheduler.currentTime)
    }
}
