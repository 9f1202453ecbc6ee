/*
 * Wraps a capture-source operation so that it runs only while the authorized connection, the video
 * track and the selected source with its epoch are unchanged. The staleness test runs both before
 * and after the suspend call. A failing test throws IllegalStateException through check, and the
 * operation's result is then discarded.
 */
package remote.session

import lan.ControllerState
import lan.ControllerLanSession as DeviceConnection
import remote.session.RemoteSession

internal class CaptureSourceValidationJob(
    private val operation: suspend (RemoteSession, DeviceConnection, String, Long) -> Any?,
    private val controllerState: ControllerState,
    private val connection: DeviceConnection,
    private val sourceId: String,
    private val sequence: Long,
    private val controller: RemoteSession
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        check(isStillCurrent(connection, controllerState, controller, sourceId, sequence))
        // The operation gets the session from controllerState, while the staleness checks read the
        // controller passed in at construction.
        val result = operation(controllerState.remoteSession(), connection, sourceId, sequence)
        // The state can change during the suspend call, so the result is returned only if it still
        // applies.
        check(isStillCurrent(connection, controllerState, controller, sourceId, sequence))
        return result
    }

    companion object {
        // The connection and the selected capture source must still be the ones this job started with.
        fun isStillCurrent(
            connection: DeviceConnection,
            controllerState: ControllerState,
            controller: RemoteSession,
            sourceId: String,
            sequence: Long
        ): Boolean {
            val state = controller.state.value
            return DeviceConnection.isAuthorizedSession(connection) &&
                controllerState.currentConnection() === connection &&
                state.videoTrack != null &&
                state.source?.id == sourceId &&
                state.sourceEpoch == sequence
        }
    }
}
