/*
 * Registers reminders in a fixed order: authenticate, check the encryption registration, then
 * check the directory entry, each through reminderRegistrationStep with the coordinator and its
 * stage, and finally call registerReminders.
 */
package app.remote.ui

import app.account.AccountSession
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderCrypto
import com.obdavan.remote.controller.reminder.ReminderRegistrationStage
import com.obdavan.remote.controller.reminder.reminderRegistrationStep

internal suspend fun reminderRegistrationCoroutine(
    viewModel: ControllerViewModel,
    request: AccountSession,
    coordinator: RegistrationCoordinator,
) {
    // Authentication runs once; its client is reused by both later
    // stages.
    val authenticated = reminderRegistrationStep(
        requireCurrent = coordinator,
        stage = ReminderRegistrationStage.AUTHENTICATION,
    ) { viewModel.authenticatedPublicSignalClient(request) }
    val encryption =
        viewModel.reminderInboxStore.identity(request.accountId)
    val deviceId = viewModel.settingsStore.currentDeviceIdentity().deviceId
    // The desired registration comes from the account's inbox identity and the current device id;
    // this one value is checked in both later stages.
    val desired = ReminderCrypto.registration(encryption, deviceId)
    reminderRegistrationStep(coordinator, ReminderRegistrationStage.ENCRYPTION) {
        authenticated.checkEncryptionRegistration(desired)
    }
    reminderRegistrationStep(coordinator, ReminderRegistrationStage.DIRECTORY) {
        authenticated.checkEncryptionDirectory(desired)
    }
    // Reached only if every earlier step returned normally; the same coordinator is passed on.
    viewModel.registerReminders(authenticated.client, request, coordinator)
}
