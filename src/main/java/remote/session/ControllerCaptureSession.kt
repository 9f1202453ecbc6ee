package remote.session

import app.session.Permit
import app.session.SessionController

/** A LAN capture session the host granted for one source (RemoteSession.connectLan). */
class ControllerCaptureSession(val captureSessionId: String, val hostDeviceId: String)

/** Asks the platform for a media projection for the session's primary screen; true once capture may start. */
typealias RequestMediaProjection = suspend (SessionController, Permit, String, Long) -> Boolean
