package remote.signaling

import app.evlabex.EvlaBexController
import app.remote.ui.ControllerTaskLambda
import signaling.CandidatesEnd
import signaling.SignalEvents

/** The public signalling client of a negotiation (EvlaBexController). */
internal typealias SignalingClient = EvlaBexController

/**
 * Receives the host's half-trickle signals of [sessionId] and hands each one to [task] (ControllerTaskLambda kind 3),
 * until the end of candidates.
 */
internal suspend fun SignalingClient.call(sessionId: String, task: ControllerTaskLambda) =
    receiveHalfTrickle(sessionId) { envelope, _ ->
        val event = SignalEvents.parse(openSignal(sessionId, envelope))
        task.run(event)
        event === CandidatesEnd
    }
