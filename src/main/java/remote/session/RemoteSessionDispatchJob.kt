/*
 * Forwards its four arguments to one of two RemoteSession accept methods, so it can serve as the
 * operation of a CaptureSourceValidationJob.
 */
package remote.session

import lan.ControllerLanSession as DeviceConnection
import remote.session.RemoteSession

internal class RemoteSessionDispatchJob(
    private val type: Int // 0 calls acceptIdentityNow, any other value acceptWindowListNow
) : suspend (RemoteSession, DeviceConnection, String, Long) -> Any? {

    override suspend fun invoke(
        session: RemoteSession,
        connection: DeviceConnection,
        sourceId: String,
        sequence: Long
    ): Any? {
        return when (type) {
            0 -> session.acceptIdentityNow(connection, sourceId, sequence)
            else -> session.acceptWindowListNow(connection, sourceId, sequence)
        }
    }
}
