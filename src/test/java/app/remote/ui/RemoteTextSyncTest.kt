package app.remote.ui

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The text editor's sync when the host refuses a commit (RemoteImeRefusedException) or it did not go out (RemoteImeNotSentException). */
@OptIn(ExperimentalCoroutinesApi::class)
class RemoteTextSyncTest {
    private val scope = TestScope(StandardTestDispatcher())
    private val consumed = mutableListOf<String>()

    private fun engine(commit: suspend (String) -> Boolean) = SyncEngine(
        scope, { true }, SyncTransport { _, _, _, _ -> "unsupported" }, commit, { consumed += it; true }, {}, CompletableDeferred(true),
    )

    @Test
    fun aRefusedCommitPausesWithItsNoticeAndKeepsTheText() {
        val sync = engine { throw RemoteImeRefusedException() }
        assertTrue(sync.onInput("你好", null, false))
        scope.advanceUntilIdle()
        assertEquals(SyncEngine.COMMIT_REFUSED_STATE, sync.state.value.notice)
        assertTrue(sync.state.value.suspended)
        // The text stays on the phone for a later try; nothing counts as typed on the host.
        assertEquals("你好", sync.buffer)
        assertTrue(consumed.isEmpty())
    }

    @Test
    fun aCommitThatDidNotGoOutIsSentAgainUntilTheHostHasIt() {
        val attempts = mutableListOf<String>()
        val sync = engine { text -> attempts += text; if (attempts.size < 3) throw RemoteImeNotSentException() else true }
        assertTrue(sync.onInput("hello", null, false))
        scope.advanceUntilIdle()
        assertEquals(listOf("hello", "hello", "hello"), attempts)
        assertEquals(listOf("hello"), consumed)
        assertFalse(sync.state.value.suspended)
        assertEquals(null, sync.state.value.notice)
    }
}
