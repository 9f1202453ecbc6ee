/*
 * Drives the power screen through its phases. startCheck asks the host which actions are
 * available, sendAndAwait(action, delayMs) runs prepare and then commit, and
 * handleResponse(action, operationId) asks for the status when an outcome was unclear. Every step
 * writes a new PreparePowerUiState into stateFlow, which is also exposed as state, so observers
 * see each phase change. activeRequest stays set from a send until the host gives a clear answer,
 * and startCheck will not run while it is set or while a request is in progress. resetOrCancel and
 * cancelIfActive return finished or pending phases to a resting phase and cancel the availability
 * job if it is running.
 */
package app.power

import com.obdavan.remote.controller.R
import app.remote.ui.LabelProvider
import app.remote.ui.RemotePowerParser
import app.remote.ui.RemotePowerResult
import app.remote.ui.ResourceString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class PreparePowerController(val scope: CoroutineScope, val repository: PowerHandler) {
    val delayPolicy: () -> Long = { 0L }
    val clock: () -> Long = System::currentTimeMillis
    val stateFlow = MutableStateFlow(PreparePowerUiState())
    val state: MutableStateFlow<PreparePowerUiState> = stateFlow
    var activeRequest: Pair<String, String>? = null
    var pendingJob: Job? = null

    /**
     * Closes the given handler on the IO dispatcher; a null handler does nothing.
     */
    suspend fun sendAndAwait(handler: PowerHandler?) {
        if (handler != null) {
            withContext(Dispatchers.IO) {
                handler.close()
            }
        }
    }

    /**
     * Runs the confirmed [action]: power.prepare, then after [delayMs] power.commit with the prepare
     * token; the host's answer settles the phase. activeRequest holds (operationId, action) until an
     * answer clears it, so an unclear outcome can be queried with the status request.
     */
    suspend fun sendAndAwait(action: String, delayMs: Long) {
        val operationId = UUID.randomUUID().toString()
        activeRequest = Pair(operationId, action)
        setPhase(PreparePhase.PREPARING, null)
        // runCatching keeps a failed prepare or commit from escaping, so handleResponse can turn
        // the failure into a phase. If prepare answers anything other than "prepared", that answer
        // is passed on and commit is never sent.
        val result = runCatching {
            val prepared = send("power.prepare", operationId, action, null)
            if (prepared.state != "prepared") return@runCatching prepared
            delay(delayMs)
            setPhase(PreparePhase.SENDING, null)
            send("power.commit", operationId, action, prepared.token)
        }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        handleResponse(result)
    }

    /** Asks the host how the operation [operationId] for [action] ended (power.status). */
    suspend fun handleResponse(action: String, operationId: String) {
        val result = runCatching { send("power.status", operationId, action, null) }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        handleResponse(result)
    }

    private suspend fun send(type: String, operationId: String, action: String, token: String?): RemotePowerResult =
        RemotePowerParser.parseResult(
            repository.dispatch(PowerRequests.buildRequest(type, operationId, action, token)),
            operationId,
            action,
        )

    /**
     * Settles the phase from a response. "accepted" gives ACCEPTED. "rejected" or "cancelled"
     * gives NOT_EXECUTED with the message for the reason. A PowerNotExecutedException also gives
     * NOT_EXECUTED. Everything else, including other states and any other failure, gives UNKNOWN
     * with the default message.
     */
    fun handleResponse(result: Result<RemotePowerResult>) {
        val response = result.getOrNull()
        if (response != null && response.state == "accepted") {
            activeRequest = null
            setPhase(PreparePhase.ACCEPTED, null)
            return
        }
        if (response != null && response.state in setOf("rejected", "cancelled")) {
            activeRequest = null
            setPhase(
                PreparePhase.NOT_EXECUTED,
                PowerRequests.failureMessage(response.reason)
            )
            return
        }
        if (result.exceptionOrNull() is PowerNotExecutedException) {
            activeRequest = null
            setPhase(
                PreparePhase.NOT_EXECUTED,
                ResourceString(R.string.power_failure_state_changed)
            )
            return
        }
        // activeRequest stays set here, so the operation can still be queried with status, and
        // startCheck stays blocked.
        setPhase(
            PreparePhase.UNKNOWN,
            PowerRequests.defaultMessage
        )
    }

    fun setPhase(phase: PreparePhase, message: LabelProvider?) {
        stateFlow.value = stateFlow.value.copy(phase = phase, message = message)
    }

    /**
     * CHECKING cancels the job and starts over from a fresh state. CONFIRM only reverts to
     * AVAILABLE. ACCEPTED and NOT_EXECUTED keep the known actions and go to AVAILABLE, or to IDLE
     * if the set is empty. Other phases are left as they are.
     */
    fun resetOrCancel() {
        stateFlow.value.let { value ->
            when (value.phase) {
                PreparePhase.CHECKING -> {
                    pendingJob?.cancel()
                    PreparePowerUiState()
                        .also { stateFlow.value = it }
                }
                PreparePhase.CONFIRM -> {
                    revertConfirm()
                }
                PreparePhase.ACCEPTED,
                PreparePhase.NOT_EXECUTED -> {
                    pendingJob?.cancel()
                    value.copy(
                        phase = if (value.actions.isEmpty()) PreparePhase.IDLE else PreparePhase.AVAILABLE,
                        action = null,
                        message = null
                    )
                        .also { stateFlow.value = it }
                }
                else -> {}
            }
        }
    }

    fun revertConfirm() {
        stateFlow.value.let { value ->
            value.takeIf {
                it.phase == PreparePhase.CONFIRM
            }?.let {
                value.copy(
                    phase = PreparePhase.AVAILABLE,
                    action = null
                )
                    .also { stateFlow.value = it }
            }
        }
    }

    fun cancelIfActive() {
        stateFlow.value.apply {
            if (phase in setOf(PreparePhase.CHECKING, PreparePhase.CONFIRM, PreparePhase.ACCEPTED, PreparePhase.NOT_EXECUTED)) {
                resetOrCancel()
            }
        }
    }

    fun startCheck() {
        stateFlow.value.apply {
            ((activeRequest == null) && (phase !in setOf(
                PreparePhase.CHECKING,
                PreparePhase.CONNECTING,
                PreparePhase.PREPARING,
                PreparePhase.SENDING,
                PreparePhase.QUERYING,
                PreparePhase.CONFIRM
            ))).also { if (!it) return }
        }
        // Starting from a fresh state clears the earlier actions and message while the check runs.
        PreparePowerUiState(PreparePhase.CHECKING)
            .also { stateFlow.value = it }
        pendingJob = scope.launch {
            val actions = try {
                repository.requestPowerActions(PowerRequests.buildAvailabilityRequest())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                stateFlow.value = stateFlow.value.copy(
                    phase = PreparePhase.IDLE,
                    actions = emptySet(),
                    message = ResourceString(R.string.power_failure_state_changed)
                )
                return@launch
            }
            stateFlow.value = stateFlow.value.copy(
                phase = if (actions.isEmpty()) PreparePhase.IDLE else PreparePhase.AVAILABLE,
                actions = actions
            )
        }
    }
}
