/*
 * Runs the steps of reminder push registration and notification publishing, stopping with an
 * exception as soon as the coroutine is cancelled or the caller's currency test fails.
 * registerReminderPushScoped drives four ordered stages through reminderRegistrationStep, which
 * tags unexpected errors with their stage. reminderRegistrationDiagnosticStage maps any thrown
 * error to a short code. restoreReminderRegistration retries a whole registration with growing
 * delays until it succeeds or the scope stops being current.
 */
package com.obdavan.remote.controller.reminder

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Any Exception from register is reported as false rather than thrown, while Errors still
 * propagate.
 */
internal fun attemptOptionalReminderVendorRegistration(register: () -> Unit): Boolean =
    try {
        register()
        true
    } catch (error: Exception) {
        false
    }

internal suspend fun <T> publishReminderNotificationsScoped(
    requireCurrent: suspend () -> Boolean,
    preferencesProvider: suspend () -> MobileReminderPreferences,
    listProvider: () -> List<T>,
    listTransform: (preferences: MobileReminderPreferences) -> List<T>
): List<T> {
    // The currency check runs before and after each provider call, so a scope that ends midway
    // throws IllegalStateException instead of returning a stale list.
    requireCurrentReminderRegistration(requireCurrent)

    val mobilePreferences = preferencesProvider()

    requireCurrentReminderRegistration(requireCurrent)

    val publicDevices = listProvider()

    requireCurrentReminderRegistration(requireCurrent)

    val mobileDevices = listTransform(mobilePreferences)

    requireCurrentReminderRegistration(requireCurrent)

    // Mobile entries come first, then public ones, and duplicates are kept.
    return mobileDevices + publicDevices
}

internal suspend fun <T> registerReminderPushScoped(
    requireCurrent: suspend () -> Boolean,
    provider: suspend () -> T,
    register: suspend (T) -> Unit,
    delivery: suspend () -> Unit,
    save: suspend (T) -> Unit,
) {
    // The provider's token feeds both the service registration and the local save, and each stage
    // runs only after the earlier ones succeed.
    val token = reminderRegistrationStep(
        requireCurrent = requireCurrent,
        stage = ReminderRegistrationStage.PROVIDER,
        action = provider,
    )
    reminderRegistrationStep(
        requireCurrent = requireCurrent,
        stage = ReminderRegistrationStage.SERVICE,
    ) {
        register(token)
    }
    reminderRegistrationStep(
        requireCurrent = requireCurrent,
        stage = ReminderRegistrationStage.DELIVERY,
        action = delivery,
    )
    reminderRegistrationStep(
        requireCurrent = requireCurrent,
        stage = ReminderRegistrationStage.LOCAL_SAVE,
    ) {
        save(token)
    }
}

internal fun reminderRegistrationDiagnosticStage(error: Throwable): String = when {
    // A tagged stage failure wins; other errors are matched by exact message, and the scope-ended
    // text is the one check() raises in requireCurrentReminderRegistration.
    error is ReminderRegistrationFailure -> error.stage.code
    error.message == "reminder-registration-scope-ended" -> "scope-ended"
    error.message == "reminder-privacy-consent-required" -> "privacy-consent"
    error.message == "reminder-push-not-configured" -> "configuration"
    else -> "unclassified"
}

// Runs one registration stage, wrapping unexpected errors in a failure tagged with that stage.
internal suspend fun <T> reminderRegistrationStep(
    requireCurrent: suspend () -> Boolean,
    stage: ReminderRegistrationStage,
    action: suspend () -> T,
): T {
    requireCurrentReminderRegistration(requireCurrent)

    // Cancellation and already-tagged failures pass through unchanged, so a nested step keeps its
    // inner stage instead of being retagged.
    val result = try {
        action()
    } catch (error: CancellationException) {
        throw error
    } catch (error: ReminderRegistrationFailure) {
        throw error
    } catch (error: Exception) {
        throw ReminderRegistrationFailure(stage)
    }

    // This check sits outside the try, so its IllegalStateException is not wrapped in a stage
    // failure.
    requireCurrentReminderRegistration(requireCurrent)
    return result
}

internal suspend fun requireCurrentReminderRegistration(requireCurrent: suspend () -> Boolean) {
    currentCoroutineContext().ensureActive()
    check(requireCurrent()) { "reminder-registration-scope-ended" }
}

internal suspend fun restoreReminderRegistration(
    requireCurrent: suspend () -> Boolean,
    action: suspend () -> Unit,
    onFailure: (Exception) -> Unit,
    delayFor: suspend (Long) -> Unit = { delay(it) },
): Boolean {
    // Retry delays; the last one is reused once the attempts run past the end.
    val backoffMs = longArrayOf(2_000L, 5_000L, 15_000L, 30_000L)
    var attempt = 0
    while (true) {
        if (!requireCurrent()) {
            return false
        }
        currentCoroutineContext().ensureActive()
        try {
            action()
            // If the scope ended during action, this check throws, the catch then sees
            // requireCurrent false, and the call returns false without calling onFailure.
            requireCurrentReminderRegistration(requireCurrent)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!requireCurrent()) {
                return false
            }
            onFailure(error)
            // Example: five straight failures wait 2000, 5000, 15000, 30000, then 30000 ms,
            // because attempt stops growing at index 3.
            val delayMs = backoffMs[attempt.coerceAtMost(backoffMs.lastIndex)]
            delayFor(delayMs)
            if (attempt < backoffMs.lastIndex) {
                attempt++
            }
        }
    }
}
