package transport

import app.session.ConnectStage
import app.session.StageTimeoutException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StageTimeoutTest {
    @Test
    fun timeoutReportsTheStageCurrentWhenItFires() {
        var stage = ConnectStage.CHANNEL
        val failure = runCatching {
            runBlocking {
                withStageTimeout(50L, { stage }) {
                    stage = ConnectStage.TRANSPORT
                    awaitCancellation()
                }
            }
        }.exceptionOrNull()
        val timeout = failure as StageTimeoutException
        assertEquals(ConnectStage.TRANSPORT, timeout.stage)
        assertEquals(ClientConnectionState.TIMEOUT, timeout.state)
    }
}
