package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderCrypto
import com.obdavan.remote.controller.reminder.ReminderRegistrationStage
import com.obdavan.remote.controller.reminder.reminderRegistrationStep

internal suspend fun reminderRegistrationCoroutine(
    viewModel: ControllerViewModel,
    request: AccountSession,
    coordinator: RegistrationCoordinator,
) {
    // Authentication runs once; its client, node path and credential are reused by both later
    // stages.
    val authenticated = reminderRegistrationStep(
        coordinator = coordinator,
        stage = ReminderRegistrationStage.AUTHENTICATION,
    ) { viewModel.authenticatedPublicSignalClient(request) }
    val encryption =
        viewModel.reminderInboxStore.identity(request.accountId)
    val deviceId = viewModel.settingsStore.currentDeviceIdentity().deviceId
    // Built once, so the encryption and directory stages send the same registration value.
    val desired = ReminderCrypto.registration(encryption, deviceId)
    reminderRegistrationStep(coordinator, ReminderRegistrationStage.ENCRYPTION) {
        authenticated.client.registerReminderEncryption(
            signedPathFor(authenticated.nodeId),
            desired,
            authenticated.credential,
        )
    }
    reminderRegistrationStep(coordinator, ReminderRegistrationStage.DIRECTORY) {
        authenticated.client.resolveReminderRecipient(
            signedPathFor(authenticated.nodeId),
            desired,
            authenticated.credential,
        )
    }
    // Called after both staged requests complete, reusing the authenticated client and the same
    // coordinator.
    viewModel.registerReminders(authenticated.client, request, coordinator)
}
