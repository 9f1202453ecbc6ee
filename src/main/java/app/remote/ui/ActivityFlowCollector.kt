/*
 * Collects window layout changes for the activity into an EventEmitter. Kind 0 collects directly
 * and suspends while the flow runs. Any other kind wraps a kind-0 collector in repeatOnLifecycle,
 * so collection starts each time the activity reaches STARTED and is cancelled when it drops below
 * that state.
 */
package app.remote.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.WindowInfoTracker
import com.obdavan.remote.controller.MainActivity

class ActivityFlowCollector(
    private val kind: Int,
    private val activity: MainActivity,
    private val flow: WindowInfoTracker
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                // The library's flow registers its callback on the main thread.
                flow.windowLayoutInfo(activity)
                    .collect(
                        EventEmitter(
                            0,
                            activity
                        )
                    )
            }

            else -> {
                activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    ActivityFlowCollector(0, activity, flow).run()
                }
            }
        }
    }
}
