package app.remote.ui

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The lane's reply statuses as the remote IME's sync engine reads them. */
class SyncEngineTest {
    private fun send(text: String, replies: List<String>): Triple<List<Pair<String, Long>>, List<SyncReason>, SyncEngine> {
        val calls = mutableListOf<Pair<String, Long>>()
        val reasons = mutableListOf<SyncReason>()
        lateinit var engine: SyncEngine
        runBlocking {
            val lane = object : SyncTransport {
                override suspend fun sendText(id: String, seq: Long, text: String, final: Boolean): String {
                    calls += id to seq
                    return replies[calls.size - 1]
                }
            }
            engine = SyncEngine(this, { true }, lane, { true }, { true }, { reasons += it }, CompletableDeferred(true))
            engine.onInput(text, null, true)
        }
        return Triple(calls, reasons, engine)
    }

    @Test
    fun notSentIsRetriedUnderTheSameIdAndSequence() {
        val (calls, reasons, _) = send("ab", listOf("not-sent", "applied"))
        assertEquals(2, calls.size)
        assertEquals(calls[0], calls[1])
        assertEquals(1L, calls[0].second)
        assertTrue(reasons.isEmpty())
    }

    @Test
    fun staleReplyPausesSyncing() {
        val (calls, reasons, engine) = send("ab", listOf("stale"))
        assertEquals(1, calls.size)
        assertEquals(listOf(SyncReason.REMOTE_STALE), reasons)
        assertTrue(engine.state.value.suspended)
        assertEquals(SyncEngine.PAUSED_STATE, engine.state.value.notice)
    }
}
