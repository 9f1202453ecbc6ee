package app.remote.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.remote.display.FlowHolder
import com.obdavan.remote.controller.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Kind 0 collects updates once, and any other kind reruns kind 0 each time the activity is
 * started.
 */
class ActivityFlowCollector(
    private val kind: Int,
    private val activity: MainActivity,
    private val flow: FlowHolder
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                // flowOn makes the producer run on the main thread.
                callbackFlow { flow.produceUpdates(activity, this) }
                    .flowOn(Dispatchers.Main)
                    .collect(
                        EventEmitter(
                            0,
                            activity
                        )
                    )
            }

            else -> {
                // Collection is cancelled when the activity stops and restarts on the next start.
                activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    ActivityFlowCollector(0, activity, flow).run()
                }
            }
        }
    }
}
