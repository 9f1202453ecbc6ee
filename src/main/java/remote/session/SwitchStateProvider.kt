/*
 * Runs one of several source-switch steps against the owning session, chosen by kind when the
 * object is invoked.
 */
package remote.session

import java.io.File

class SwitchStateProvider(
    private val kind: Int,
    private val owner: RemoteSession
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            // A null session returns null. A missing handle throws with a message, while an id
            // mismatch or unusable handle throws IllegalStateException without one. Only the
            // source epoch is returned.
            0 -> owner.session?.let { s ->
                val h = s.getActiveHandle()
                    ?: error("\u8fde\u63a5\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u8bd5")
                check(owner.sessionId == h.sessionId && h.isUsable())
                Triple(s, h, s.requireMediaSource().sessionStateFlow.value.sourceEpoch)
            }
            1 -> owner.context.filesDir?.let { File(it, "diagnostics/kernel-first-frame-v1.json") }
            2 -> owner.session?.let { s ->
                val h = s.getActiveHandle()
                    ?: error("\u8fde\u63a5\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u8bd5")
                check(owner.sessionId == h.sessionId && h.isUsable()) {
                    "\u8fde\u63a5\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u8bd5"
                }
                // Throws IllegalArgumentException while the session is running or has no capture
                // source. Unlike kind 0, this branch returns the whole state value.
                require(!owner.running && owner.captureSource != null)
                Triple(s, h, s.requireMediaSource().sessionStateFlow.value)
            }
            else -> {
                // Any kind other than 0, 1 or 2, for example 3 or -1, ends the session and returns
                // Unit.
                owner.endSession(
                    "LAN SOURCE SWITCH UNCERTAIN",
                    "\u6765\u6e90\u5207\u6362\u72b6\u6001\u65e0\u6cd5\u786e\u8ba4"
                )
                Unit
            }
        }
    }
}
