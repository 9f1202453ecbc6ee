/*
 * Tracks a single current recovery ticket and runs bounded reconnection attempts for it.
 * issueTicket replaces the current ticket, so awaitRecovery publishes pending state only while its
 * ticket is still the newest. It retries through Throttle under the ticket's budget until the
 * deadline.
 */
package app.network

import app.budget.Budget
import app.remote.ui.ElapsedRealtimeProvider
import app.throttle.Throttle
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Emite tickets de recuperación por cuenta y host: una nueva pérdida del
 * mismo host conserva origen, plazo y presupuesto. La espera termina al
 * recuperarse o al vencer el plazo.
 */
internal class RecoveryController(
    val clock: ElapsedRealtimeProvider = ElapsedRealtimeProvider.instance,
    private val retryPolicy: suspend (Int) -> Unit = { attempt -> RetryBackoff.await(attempt) },
    private val timeoutMs: Long = 30_000L,
    val maxAttempts: Int = 3,
) {
    private val throttle = Throttle()
    private var currentTicket: RecoveryTicket? = null
    private var ticketCounter = 0L
    private var latestRevision = -1L

    suspend fun sleep(millis: Long) = delay(millis)

    fun issueTicket(accountId: String, hostId: String, sourceId: String): RecoveryTicket {
        // Example: a loss on account a, host h at clock 1,000 gets deadline 31,000. A second loss
        // on the same pair at 5,000 gets revision 2 but keeps deadline 31,000 and the same Budget
        // object, while a loss on another host starts afresh.
        val samePhysicalLoss = currentTicket?.takeIf {
            it.accountId == accountId && it.hostId == hostId
        }
        ticketCounter += 1
        return RecoveryTicket(
            revision = ticketCounter,
            accountId = accountId,
            hostId = hostId,
            sourceId = samePhysicalLoss?.sourceId ?: sourceId,
            deadlineMs = samePhysicalLoss?.deadlineMs ?: (clock() + timeoutMs),
            budget = samePhysicalLoss?.budget ?: Budget(),
        ).also { currentTicket = it }
    }

    // This is an identity comparison, so neither an equal copy of the ticket nor any earlier
    // ticket counts as current.
    fun isCurrent(ticket: RecoveryTicket): Boolean =
        currentTicket === ticket

    suspend fun awaitRecovery(
        ticket: RecoveryTicket,
        publishPending: () -> Unit,
        retrySurface: () -> Any?,
        connectNow: suspend (Int) -> Any?,
    ): RecoveryOutcome {
        val publishIfCurrent = { if (isCurrent(ticket)) publishPending() }
        publishIfCurrent()
        val remainingMs = ticket.deadlineMs - clock()
        // When the deadline has already passed, this returns TIMED_OUT without calling
        // retrySurface or connectNow.
        if (remainingMs <= 0L) return RecoveryOutcome.TIMED_OUT
        val recovered = withTimeoutOrNull(remainingMs) {
            throttle.run(
                state = ticket.budget,
                maxAttempts = maxAttempts,
                clock = clock,
                policy = retryPolicy,
            ) { attempt ->
                if (ticket.budget.retryableAttempt != attempt) return@run Outcome.Cancelled
                retrySurface()
                connectNow(attempt)
            } == Outcome.Value(true)
        } == true
        return if (recovered) RecoveryOutcome.RECOVERED else RecoveryOutcome.TIMED_OUT
    }
}
