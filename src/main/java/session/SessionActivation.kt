package session

import app.session.KernelChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/** A target that RemoteCoroutine kind 0 activates; [id] is shown as busy meanwhile. */
data class ActivationTarget(val id: String)

/** The activation ended with [status] ("ready", "outside-screen", "blocked", "activation-failed", …). */
data class ActivationFinished(val status: Any?)

/** The activation did not end within its time. */
object ActivationTimedOut

/** Runs a suspend block with a time limit; the timed-out result is [ActivationTimedOut]. */
class SessionTimeout {
    suspend fun run(millis: Long, task: suspend () -> Any?): Any = withTimeoutOrNull(millis) { task() } ?: ActivationTimedOut

    companion object {
        val shared = SessionTimeout()
    }
}

/** What a kernel session offers; guess: "recovery" in [features] allows a network recovery. */
data class SessionCapabilities(val features: Set<String>) {
    companion object {
        fun supportsRecovery(capabilities: SessionCapabilities): Boolean = "recovery" in capabilities.features
    }
}

/** A session's kernel channel and what it offers; [lock] guards the channel's replacement and closing. */
class KernelSession(var channel: KernelChannel?, private val features: Set<String>) {
    val lock = Mutex()

    /** Why the session closed; null while open. */
    @Volatile
    var closeReason: String? = null
        private set

    fun capabilities(): SessionCapabilities = SessionCapabilities(features)

    fun close(reason: String) {
        closeReason = reason
        channel = null
    }
}

/** Steps of a network recovery that the recovery log keeps. */
enum class RecoveryEvent { RECOVERY_STARTED, RECOVERY_SUCCEEDED, RECOVERY_FAILED }

/** The recovery steps of this run, oldest first. */
class RecoveryLog {
    private val events = mutableListOf<RecoveryEvent>()

    @Synchronized
    fun record(event: RecoveryEvent) {
        events += event
    }

    @Synchronized
    fun events(): List<RecoveryEvent> = events.toList()
}
