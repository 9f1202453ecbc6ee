/*
 * Suspends until one session completion signal finishes, chosen by an integer type code; any code
 * outside 0 to 5 waits on answerReady.
 */
package remote.session

internal class ChannelAwaitCoroutine(private val type: Int, private val channelState: RemoteSession) {
    suspend fun await() {
        when (type) {
            0 -> channelState.ackState.join()
            1 -> channelState.answerDeferred.join()
            2 -> channelState.cancelSignal.join()
            3 -> channelState.pendingSource.join()
            4 -> channelState.cancelSignal.join()
            5 -> channelState.pendingSource.join()
            else -> channelState.answerReady.join()
        }
    }
}
