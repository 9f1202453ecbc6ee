package app.controller2

import app.session.ConnectionFailureState
import app.session.SessionPhase

/**
 * The connect handshake's onConnected callback of RemoteSessionController.sendOffer (kind 16, the only kind its
 * callers use): the session's peer is set up, its politeness known or null, and the OFFER phase reports it to
 * [onState] as OBSERVED (a guess: no caller shows which stage report the kind makes).
 */
internal class ArrayFn(
    private val kind: Int,
    private val onState: (SessionPhase, ConnectionFailureState) -> Unit,
) : (Boolean?) -> Unit {
    init {
        require(kind == 16) { "unknown callback kind $kind" }
    }

    override fun invoke(polite: Boolean?) {
        onState(SessionPhase.OFFER, ConnectionFailureState.OBSERVED)
    }
}
