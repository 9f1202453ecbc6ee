/*
 * Wraps a controller view model, a LAN session and a capture source, so that invoking the object
 * with a query and its source sends them as a capture for that source.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import lan.ControllerLanSession

private class CaptureSendContinuation(
    private val viewModel: ControllerViewModel,
    private val connection: ControllerLanSession,
    private val captureSource: RemoteCaptureSource,
) {
    suspend operator fun invoke(query: String, source: String) {
        viewModel.remoteSession.sendCapture(connection, captureSource.id, query, source, false)
    }
}
