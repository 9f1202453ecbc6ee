/*
 * Runs a registration callback at most once per instance and suspends callers until it reports a
 * device id. The first await starts it under the lock, and every await then reads the shared
 * deferred with its own timeout.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class ReminderRegistrationReadiness {
    private var started = false
    private val ready = CompletableDeferred<String>()
    private val lock = Any()

    suspend fun await(
        timeoutMillis: Long = 15_000L,
        startRegistration: (Callback) -> Unit
    ): String {
        // Throws if the caller is already cancelled, before registration can be started.
        currentCoroutineContext().ensureActive()
        // Registration is started only once; later callers wait on the same result.
        synchronized(lock) {
            if (!started) {
                started = true
                try {
                    startRegistration(object : Callback {
                        override fun succeeded(deviceId: String) {
                            ready.complete(deviceId)
                        }

                        // Ignored, so the deferred stays open and waiters keep suspending until a
                        // success or their own timeout.
                        override fun temporarilyFailed() = Unit
                    })
                } catch (e: Exception) {
                    ready.completeExceptionally(
                        ReminderRegistrationFailure(ReminderRegistrationStage.PROVIDER)
                    )
                }
            }
        }
        // A timeout fails only this caller. Registration is not restarted, so a later await waits
        // on the same pending result again.
        return withTimeoutOrNull(timeoutMillis) { ready.await() }
            ?: throw ReminderRegistrationFailure(ReminderRegistrationStage.PROVIDER_TIMEOUT)
    }

    interface Callback {
        fun succeeded(deviceId: String)
        fun temporarilyFailed()
    }
}
