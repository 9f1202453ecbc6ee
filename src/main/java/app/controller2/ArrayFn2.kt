package app.controller2

import app.session.ConnectionFailureState
import app.session.SessionPhase

/**
 * The connect handshake's onReady callback of RemoteSessionController.sendOffer (kind 14, the only kind its
 * callers use): a reused peer's control channel is already open, and the KEY phase reports it to [onState] as
 * OBSERVED (a guess: no caller shows which stage report the kind makes).
 */
internal class ArrayFn2(
    private val kind: Int,
    private val onState: (SessionPhase, ConnectionFailureState) -> Unit,
) : () -> Unit {
    init {
        require(kind == 14) { "unknown callback kind $kind" }
    }

    override fun invoke() {
        onState(SessionPhase.KEY, ConnectionFailureState.OBSERVED)
    }
}
