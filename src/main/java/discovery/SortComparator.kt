/*
 * Orders items by kind: kinds 0 and 2 compare map entries by string key, 1 compares checkpoints by
 * deviceId, 3 puts window capture sources first, and any other kind compares terminal tabs by
 * position.
 */
package discovery

import app.account.AccountDirectoryDeviceCheckpoint
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import app.terminal.TerminalTab

class SortComparator(
    val kind: Int
) : Comparator<Any?> {

    /**
     * Each element is cast to the kind's type, so a mismatched element throws ClassCastException;
     * kind 3 returns 0 for two non-window sources.
     */
    override fun compare(p1: Any?, p2: Any?): Int {
        when (kind) {
            0 -> return compareValues((p1 as Map.Entry<*, *>).key as String, (p2 as Map.Entry<*, *>).key as String)
            1 -> return compareValues((p1 as AccountDirectoryDeviceCheckpoint).deviceId, (p2 as AccountDirectoryDeviceCheckpoint).deviceId)
            2 -> return compareValues((p1 as Map.Entry<*, *>).key as String, (p2 as Map.Entry<*, *>).key as String)
            // Window sources sort before all others.
            3 -> return compareValues(
                if ((p1 as RemoteCaptureSource).sourceKind == "window") 0 else 1,
                if ((p2 as RemoteCaptureSource).sourceKind == "window") 0 else 1
            )
            else -> return compareValues((p1 as TerminalTab).position, (p2 as TerminalTab).position)
        }
    }
}
