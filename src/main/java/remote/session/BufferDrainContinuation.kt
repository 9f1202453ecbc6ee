/*
 * Loops every 5 ms while more than 256 KiB is buffered, asking RemoteSession to drop a pending
 * frame each pass, and throws once the channel is no longer OPEN.
 */
package remote.session

import kotlinx.coroutines.delay
import org.webrtc.DataChannel

/** 等待 DataChannel 缓冲水位回落。 */
internal suspend fun DataChannel.waitForBufferDrained(owner: RemoteSession, channelId: Int) {
    while (bufferedAmount() > 256 * 1024L) {
        RemoteSession.dropPendingFrame(channelId, owner)
        if (state() != DataChannel.State.OPEN) throw IllegalArgumentException("公网文件通道已断开")
        delay(5)
    }
}
