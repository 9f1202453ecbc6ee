/*
 * Holds either a connect run or a capture-source switch, chosen by kind. Each secondary
 * constructor fills only the fields its path uses and leaves the rest null, and the matching run
 * method unwraps them with !!. The connect path marks the session's PERMIT phase, waits for the
 * pending permit and hands off to StartSessionContinuation inside a child coroutine scope. The
 * switch path checks the current permit and returns early when the source is already active.
 * Otherwise it runs SwitchCoroutine and writes the new source, the recent-source list and the
 * source epoch into the session's media state.
 */
package app.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import remote.session.RemoteSession
import remote.session.PublicSourceSwitchResult as SourceSwitchResult

/**
 * Kind 0 waits for the session permit and then runs the offer/answer handshake;
 * kind 1 switches the active capture source.
 */
internal class SourceSwitchContinuation private constructor(
        private val kind: Int,
        private val controller: SessionController,
        private val session: ConnectionSession?,
        private val onState: ((SessionPhase, ConnectionFailureState) -> Unit)?,
        private val useRelay: Boolean,
        private val profile: RemoteMediaProfile?,
        private val remoteSession: RemoteSession?,
        private val source: RemoteCaptureSource?,
        private val addToRecent: Boolean,
) {

        /**
         * Kind 0 constructor, and runConnect later requires profile to be non-null.
         */
        constructor(session: ConnectionSession, onState: (SessionPhase, ConnectionFailureState) -> Unit, controller: SessionController, useRelay: Boolean, profile: RemoteMediaProfile) :
                this(0, controller, session, onState, useRelay, profile, null, null, false)

        constructor(controller: SessionController, remoteSession: RemoteSession, source: RemoteCaptureSource, addToRecent: Boolean) :
                this(1, controller, null, null, false, null, remoteSession, source, addToRecent)

        /**
         * PERMIT STARTED is reported before suspending on pendingPermit, and READY only after it
         * completes, so READY is never reported if the await throws.
         */
        suspend fun runConnect(): Unit {
            val session = session!!
            val onState = onState!!
            session.phase = SessionPhase.PERMIT
            onState(SessionPhase.PERMIT, ConnectionFailureState.STARTED)
            val permit = session.pendingPermit.await()
            onState(SessionPhase.PERMIT, ConnectionFailureState.READY)
            // coroutineScope keeps runConnect suspended until run and any child launched in that
            // scope have finished.
            coroutineScope { StartSessionContinuation(session, onState, controller, permit, useRelay, profile!!).run(this) }
            return Unit
        }

        suspend fun runSwitch(): SourceSwitchResult {
            val session = remoteSession!!
            val source = source!!
            val permit = controller.currentPermit() ?: error("连接已中断，请重试")
            // Refuses an inactive permit, and also a switch while another switch on this session
            // is still running.
            check(Permit.isActive(permit) && !session.running)
            val sourceId = source.id
            // Already on this source and nothing has gone stale: nothing to do.
            if (sourceId == session.captureSource?.id && !controller.requireMediaSource().sessionState.value.sourceSelectionPending && session.mediaState.value.connected) return SourceSwitchResult(sourceId, null, null, null, null, null)

            // running acts as a per-session guard, and the finally clears it on success and on
            // failure, so a failed switch does not block the next one.
            session.running = true
            try {
                val connection = controller.requireMediaSource()
                // minusKey(Job) takes the media source's context elements but not its Job, so the
                // switch stays a child of the caller and is cancelled with the caller.
                withContext(connection.scope.coroutineContext.minusKey(Job)) { SwitchCoroutine(connection, permit, source.id, addToRecent)(this) }
                // Checked again after the suspension, so if the permit was replaced or deactivated
                // meanwhile, the new source is not recorded.
                check(controller.currentPermit() === permit && Permit.isActive(permit))
                session.captureSource = source
                val value = session.mediaState.value
                // With addToRecent the chosen source moves to the end, e.g. [a, b, c] switched to
                // b gives [a, c, b]; without it the list is kept as is.
                val recentSources = if (addToRecent) value.publicSources.filter { it.id != source.id } + source else value.publicSources
                val sourceEpoch = controller.requireMediaSource().sessionState.value.sourceEpoch
                session.mediaState.value = value.copy(source = source, publicSources = recentSources, sourceEpoch = sourceEpoch, awaitingSourceSelection = false, error = null)
                return SourceSwitchResult(source.id, null, null, "native-source-sei-v1", null, null)
            } finally {
                session.running = false
            }
        }

        /**
         * Any kind other than 0 runs the switch, so this returns Unit for a connect and a
         * SourceSwitchResult otherwise.
         */
        suspend operator fun invoke(): Any? = when (kind) {
            0 -> runConnect()
            else -> runSwitch()
        }
    }
