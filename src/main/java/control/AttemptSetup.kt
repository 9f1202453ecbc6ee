package control

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import device.RemoteTarget
import remote.session.RemoteSession

/** What one kernel connect attempt was started with. */
class AttemptSetup(
    val session: RemoteSession,
    val requestId: Long?,
    val target: RemoteTarget,
    val source: RemoteCaptureSource,
    val withCapture: Boolean,
)
