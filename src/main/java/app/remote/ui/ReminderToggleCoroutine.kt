/*
 * Implements the settings switch for reminders as a coroutine on the view model. The public entry
 * records the account session, increments a request counter and launches a private worker with a
 * check for whether the request is still current. The worker marks the UI busy, then
 * authenticates. For enabling, it uploads an encryption registration and completes registration.
 * For disabling, it unregisters push and turns it off remotely. The check is passed to each
 * guarded step, and only a request that is still current writes results to the UI.
 */
package app.remote.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.account.AccountSession
import kotlinx.coroutines.launch
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.REMINDER_PERMISSION_SETTINGS_MESSAGE
import com.obdavan.remote.controller.reminder.ReminderCrypto
import com.obdavan.remote.controller.reminder.ReminderNotice
import com.obdavan.remote.controller.reminder.ReminderPreferencePolicy
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import com.obdavan.remote.controller.reminder.ReminderRegistrationOrigin
import com.obdavan.remote.controller.reminder.ReminderRegistrationStage
import com.obdavan.remote.controller.reminder.reminderRegistrationStep
import com.obdavan.remote.controller.reminder.requireCurrentReminderRegistration
import reminderFailureMessage
import java.util.concurrent.CancellationException

/**
 * action is the check that the request is still current, and it is handed to every guarded step.
 * register chooses between registering and tearing down, and enabled picks the preference and
 * notice that are shown.
 */
private suspend fun ControllerViewModel.individualActionCoroutine(
    request: AccountSession,
    requestId: Long,
    action: suspend () -> Boolean,
    enabled: Boolean,
    register: Boolean,
    backgroundAvailable: Boolean
) {
    // Keeps the shown preferences so that a failure before any local write can restore them.
    val previous = uiState.value.reminderPreferences
    val optimistic = if (enabled) ReminderPreferencePolicy.enabled else ReminderPreferencePolicy.disabled
    var changed = false
    uiState.value = uiState.value.copy(reminderBusy = true)
    // Disabling stops the watch job and shows the off state at once, before any network step.
    // Enabling changes the shown preference only after success.
    if (!register) {
        cancelWatchJob()
        uiState.value = uiState.value.copy(reminderPreferences = optimistic)
    }
    try {
        runCatching {
            requireCurrentReminderRegistration(action)
            if (!register) {
                reminderInboxStore.saveExplicitChoice(request.accountId, optimistic)
                // Marks that the off choice is stored locally, so a later failure keeps the
                // optimistic state instead of rolling back.
                changed = true
                // A failing local push shutdown is tolerated; only cancellation propagates.
                runCatching { ReminderPushRuntime.disable(getApplication<Application>()) }
                    .exceptionOrNull()?.let { if (it is CancellationException) throw it }
            }
            val client = reminderRegistrationStep(action, ReminderRegistrationStage.AUTHENTICATION) {
                identityStore.authenticate(request, null)
            }.client
            if (register) {
                val identity = reminderInboxStore.identity(request.accountId)
                val registration = ReminderCrypto.registration(identity, deviceIdentityStore.publicIdentity().deviceId)
                reminderRegistrationStep(action, ReminderRegistrationStage.ENCRYPTION) { client.putDeviceEncryption(registration) }
                completeReminderRegistration(client, request, action)
            } else {
                // A failing remote unregistration is tolerated; only cancellation propagates.
                runCatching { client.unregisterPush() }
                    .exceptionOrNull()?.let { if (it is CancellationException) throw it }
                // Checked again because the remote call suspends, and a newer request may have
                // started meanwhile.
                requireCurrentReminderRegistration(action)
                reminderInboxStore.savePushToken(request.accountId, null)
                client.setPushEnabled(false)
            }
            requireCurrentReminderRegistration(action)
            // When enabling, the choice is stored only after registration completes, so a failed
            // enable leaves the previous preferences.
            if (register) {
                reminderInboxStore.saveExplicitChoice(request.accountId, optimistic)
            }
            optimistic
        }.onSuccess { saved ->
            if (action()) {
                // Example: enabled with the runtime configured gives BACKGROUND_ENABLED. Enabled
                // without it gives the permission settings message. Disabled gives
                // SYSTEM_DISABLED.
                val notice = if (enabled && backgroundAvailable) ReminderNotice.BACKGROUND_ENABLED
                else if (enabled) REMINDER_PERMISSION_SETTINGS_MESSAGE else ReminderNotice.SYSTEM_DISABLED
                uiState.value = uiState.value.copy(reminderPreferences = saved, reminderBusy = false, reminderMessage = notice)
                if (register) refreshState() else cancelWatchJob()
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (action()) {
                ReminderPushRuntime.recordRegistrationFailure(ReminderRegistrationOrigin.FOREGROUND_ENABLE, error)
                // When disabling fails after the local save, the user sees a fixed notice instead
                // of the raw error text.
                uiState.value = uiState.value.copy(
                    reminderPreferences = if (changed) optimistic else previous,
                    reminderBusy = false,
                    reminderMessage = if (!register && changed) {
                        if (enabled) REMINDER_PERMISSION_SETTINGS_MESSAGE else ReminderNotice.LOCAL_DISABLED_RETRY
                    } else reminderFailureMessage(error.message)
                )
            }
        }
    } finally {
        // Only the latest request for the active session clears the pending flag.
        if (isActiveSession(request) && reminderRequestId == requestId) {
            uiState.value = uiState.value.copy(reminderBusy = false)
        }
    }
}

/**
 * The settings' reminder switch: turning it on registers this phone with the reminder relay (encryption key, push
 * token, delivery) and schedules the background sync; turning it off stops the sync and tears the registration down.
 * A newer change, or a change of account session, makes an older one stop.
 */
fun ControllerViewModel.setRemindersEnabled(enabled: Boolean) {
    // Without a current account session, the switch does nothing.
    val request = currentAccountSession() ?: return
    // Incrementing before launch makes the check of any older running request false. For example,
    // turning on (id 5) then off (id 6) stops request 5 from writing results.
    val requestId = ++reminderRequestId
    viewModelScope.launch {
        individualActionCoroutine(
            request,
            requestId,
            { isActiveSession(request) && reminderRequestId == requestId },
            enabled,
            register = enabled,
            backgroundAvailable = ReminderPushRuntime.configured(),
        )
    }
}
