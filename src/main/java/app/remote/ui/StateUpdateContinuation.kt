/*
 * Acts as a one-argument callback whose behavior is fixed by the public constructor that built it.
 * The view model constructor makes each call launch a StringUpdateTask in viewModelScope with the
 * stored value, the received string and the stored text. The session constructor makes each call
 * record the received Long as an observed presentation metric, but only while the stream it was
 * created with is still current, active, connected and presenting, and then forwards any sample
 * produced to the session.
 */
package app.remote.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch
import remote.session.RemoteSession
import stream.MetricOrigin
import stream.MetricStage

/**
 * kind 0: launches a [StringUpdateTask] for each received string.
 * kind 1: records an observed presentation value for the current stream of a [RemoteSession].
 */
class StateUpdateContinuation private constructor(
    private val kind: Int,
    private val target: Any,
    private val value: Long,
    private val item: Any?,
) : (Any?) -> Unit {

    /**
     * Kind 0: item holds the text, so invoke must then receive a String.
     */
    constructor(viewModel: ControllerViewModel, value: Long, text: String) : this(0, viewModel, value, text)

    /**
     * Kind 1: item holds the stream handle compared by identity in invoke, which must then receive
     * a Long.
     */
    constructor(session: RemoteSession, handle: Any?, value: Long) : this(1, session, value, handle)

    override fun invoke(argument: Any?) {
        when (kind) {
            0 -> {
                val viewModel = target as ControllerViewModel
                val text = item as String
                val input = argument as String
                // The task runs in viewModelScope, so it is cancelled when the view model is
                // cleared; this callback returns without waiting for it.
                viewModel.viewModelScope.launch(block = StringUpdateTask(viewModel, value, input, text, 0))
            }
            else -> {
                val session = target as RemoteSession
                val observed = argument as Long
                val connection = session.connection
                if (connection != null) {
                    val stream = connection.currentStream()
                    if (stream != null) {
                        val state = session.state.value
                        val handle = item
                        // Only the stream this callback was created for, while it is still the active one.
                        if (handle != null && stream === handle && session.activeStreamId == stream.descriptor.id &&
                            stream.isActive() && state.isConnected && state.isPresenting
                        ) {
                            // Passes the callback argument and the stored value to the tracker,
                            // stamped with elapsedRealtime, a monotonic clock unaffected by
                            // wall-clock changes.
                            val sample = session.metricsTracker.record(
                                MetricStage.PRESENTATION,
                                observed,
                                value,
                                MetricOrigin.OBSERVED,
                                SystemClock.elapsedRealtime(),
                            )
                            // record may return null, and then nothing is reported.
                            if (sample != null) {
                                session.reportSample(sample)
                            }
                        }
                    }
                }
            }
        }
    }
}
