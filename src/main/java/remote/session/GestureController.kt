package remote.session

import kotlinx.coroutines.Job

/**
 * The pointer-hold controller: it runs one held press at a time ([activeHold], see holdContinuation) on [session],
 * while the media id that was current when the hold began is still current. A press bound to the session goes
 * through its pointer-button command (onPress, releaseHold); [inputSender] posts an unbound press straight to the
 * LAN host. Moves go through the session's pointer command, and a long still hold keeps the host's input lease
 * alive with the keyboard heartbeat. Not to be confused with app.session.GestureController (the Opus parser).
 */
internal class GestureController(
    private val session: RemoteSession,
    private val errorSink: (Throwable) -> Unit,
) {
    val inputSender = LanPointerSender(session)

    /** The hold in progress, and the job that runs it; holdContinuation clears both when its hold ends. */
    @Volatile var activeHold: Hold? = null
    @Volatile var activeHoldState: Job? = null

    fun currentMid(): String? = session.activeMid

    suspend fun onPress(x: Any?, y: Any?) {
        val hold = activeHold ?: return
        session.sendPointerButton(hold.button, "down", x as Double, y as Double, false)
    }

    suspend fun onMove(x: Any?, y: Any?) = session.movePointer(x as Double, y as Double)

    suspend fun onKeepAlive() = session.sendKeyboardHeartbeat()

    fun onError(error: Throwable) = errorSink(error)

    /** Lifts the held [button] where the hold last was. */
    suspend fun releaseHold(button: String, hold: Hold) {
        val (x, y) = hold.latest
        session.sendPointerButton(button, "up", x as Double, y as Double, false)
    }

    /** Posts a pointer button to the LAN host's input path, without the session's control channel. */
    class LanPointerSender(private val session: RemoteSession) {
        suspend fun send(button: String, action: String, x: Any?, y: Any?) =
            session.pointerButtonBlock(button, action, x as Double, y as Double)()
    }
}
